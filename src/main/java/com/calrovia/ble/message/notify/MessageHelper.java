package com.calrovia.ble.message.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calrovia.ble.bean.AppMessage;
import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageHelper {


    public static MessageType getMessageType(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return MessageType.UNKNOWN;
        }
        if ("com.tencent.mm".equalsIgnoreCase(packageName)) {
            return MessageType.WECHAT;
        }
        if ("jp.naver.line.android".equalsIgnoreCase(packageName)) {
            return MessageType.LINE;
        }
        if ("com.google.android.gm".equalsIgnoreCase(packageName)) {
            return MessageType.GMAIL;
        }
        if ("com.whatsapp".equalsIgnoreCase(packageName)) {
            return MessageType.WHATSAPP;
        }
        if("ble_module_v1.5.6 formal-1 20190918".contains("formal")){

            if ("com.sewellness.android".equalsIgnoreCase(packageName)) {
                return MessageType.SE_WELLNESS;
            }
            if ("com.kakao.talk".equalsIgnoreCase(packageName)) {
                return MessageType.KAKAO;
            }
            if ("com.tencent.mobileqq".equalsIgnoreCase(packageName)) {
                return MessageType.QQ;
            }
            if ("com.facebook.katana".equalsIgnoreCase(packageName)) {
                return MessageType.FACEBOOK;
            }
            if ("com.twitter.android".equalsIgnoreCase(packageName)) {
                return MessageType.TWITTER;
            }
            if ("cn.com.tianruihealth".equalsIgnoreCase(packageName)) {
                return MessageType.TIANRUIHEALTH;
            }
            if ("com.whatsapp".equalsIgnoreCase(packageName)) {
                return MessageType.WHATSAPP;
            }
            if ("tw.com.wgh3h".equalsIgnoreCase(packageName)) {
                return MessageType.WOWGOHEALTH;
            }
            if ("tw.com.wgh3h_SEE".equalsIgnoreCase(packageName)) {
                return MessageType.ICARE;
            }
            if("com.instagram.android".equalsIgnoreCase(packageName)){
                return MessageType.INSTAGRAM;
            }
            return MessageType.OTHER;
        } else{
            return MessageType.OTHER;
        }
    }

    public static AppMessage parseAppMessage(byte[] value) {
        int appId = MessageHelper.getAppId(value);
        boolean b = MessageHelper.isValid(value);
        AppMessage appMessage = new AppMessage();
        appMessage.setAppId(appId);
        appMessage.setWriteSuccess(b);
        return appMessage;
    }

    /**
     * 从收件箱里面读取未读短信
     *
     * @param context 上下文
     * @return 未读短信的数量
     */
    public static int getUnreadSmsCount(Context context) {
        int count = 1;
        Cursor csr = context.getContentResolver().query(
                Uri.parse("content://sms"),
                null,
                "type = 1 and read = 0",
                null, null);
        if (csr != null) {
            count = csr.getCount();
            csr.close();
        }
        return count;
    }

    /**
     * 将通知栏title中以[数字条]打头的数字解析出来 作为该类型通知的数量 title：[3条]我是标题
     *
     * @return 通知数量,默认为1
     */
    public static int parseUnreadCount(String title) {
        int count = 1;
        Pattern p = Pattern.compile("\\[\\d+\u6761\\]");
        Matcher matcher = p.matcher(title);
        if (matcher.find()) {
            String filtered = matcher.group();
            int index = title.indexOf(filtered);
            if (index == 0) {
                count = Integer.parseInt(filtered.substring(
                        filtered.indexOf("[") + 1, filtered.indexOf("条]")));
            }
        }
        return count;
    }

    /**
     * 构造发送数据包
     *
     * @param message
     * @return
     */
    static byte[] buildPacket(PhoneMessage message) {
        if (message == null || message.getAppMessage() == null || message.getAppMessage().getType() == null) {
            return null;
        }
        AppMessage appMsg = message.getAppMessage();
        byte[] aBuff = null;
        String title = appMsg.getTitle();
        switch (appMsg.getType()) {
            case WECHAT:
                aBuff = ByteFormatter.shortToBytes((short) appMsg.getType().getValue());
                title = MessageHelper.extractSender(appMsg.getContent(), appMsg.getTitle()); // 微信的联系人名字
                break;

            case OTHER:
                aBuff = ByteFormatter.shortToBytes((short) appMsg.getAppId());
                break;
            default:
                aBuff = ByteFormatter.shortToBytes((short) appMsg.getType().getValue());
                break;
        }
        int bLengthOfContent = 4;
        byte msgCount = (byte) (message.getUnreadCount() & 0x0ff);
        byte[] msgIdBuff = ByteFormatter.intToBytes(message.getId());

        byte[] nBuff = ByteFormatter.truncate(title, 32).getBytes();
        byte[] lNbuff = ByteFormatter.shortToBytes((short) nBuff.length);
        // 固定部分13字节(含2字节校验码) + 标题内容
        int allLength_1 = 13 + nBuff.length;
        byte[] allBuff_1 = new byte[allLength_1];
        int totalIndex_1 = 0;
        allBuff_1[totalIndex_1++] = (byte) bLengthOfContent;
        allBuff_1[totalIndex_1++] = 0x00;
        System.arraycopy(aBuff, 0, allBuff_1, totalIndex_1, aBuff.length); // 应用ID
        totalIndex_1 += aBuff.length;
        allBuff_1[totalIndex_1++] = msgCount; // 未读消息个数
        System.arraycopy(msgIdBuff, 0, allBuff_1, totalIndex_1, msgIdBuff.length); // 消息id
        totalIndex_1 += msgIdBuff.length;
        System.arraycopy(lNbuff, 0, allBuff_1, totalIndex_1, lNbuff.length); // 标题长度
        totalIndex_1 += lNbuff.length;
        System.arraycopy(nBuff, 0, allBuff_1, totalIndex_1, nBuff.length); // 标题内容
        totalIndex_1 += nBuff.length;

        int sum = 0;
        for (int i = 0; i < totalIndex_1; i++) {
            sum += (allBuff_1[i] & 0x0ff);
        }

        byte[] lBuff = ByteFormatter.shortToBytes((short) sum);
        System.arraycopy(lBuff, 0, allBuff_1, totalIndex_1, lBuff.length); // 校验码
        totalIndex_1 += lBuff.length;
        return allBuff_1;
    }

    public static String extractSender(String line, String def) {
        line = stripCountPrefix(line);
        int index = line.indexOf(":");
        String sender = def;
        if (index != -1) {
            sender = line.substring(0, index);
        }
        return sender;
    }

    public static String stripSenderPrefix(String line, String def) {
        line = stripCountPrefix(line);
        String sender = extractSender(line, def);
        int index = line.indexOf(sender + ":");
        if (index == 0) {
            line = line.substring((sender + ":").length());
        } else if (index == -1) {
            line = " " + line;
        }

        return line;
    }

    public static String stripCountPrefix(String line) {
        Pattern p = Pattern.compile("^\\[\\d+\u6761\\]");
        Matcher matcher = p.matcher(line);
        if (matcher.find()) {
            line = line.substring(matcher.group().length());
        }
        return line;
    }

    public static byte[] encodeMessage(PhoneMessage msg) {
        byte[] msgBytes = buildPacket(msg);
        return MessageHelper.toChunks(msgBytes);
    }

    static byte[] toChunks(byte[] msgBytes) {
        List<byte[]> chunks = new ArrayList<byte[]>();
        byte[] prefixBytes = { (byte) (msgBytes.length & 0x0ff) };
        int chunkLength = 20; // 每个chunk 20字节
        int chunkSerial = 0;
        int cursor = 0;
        while (cursor < msgBytes.length) {
            int index = 0;
            byte[] chunk = new byte[chunkLength];
            chunkSerial += 1;
            chunk[index++] = (byte) (chunkSerial & 0x0ff);
            if (cursor == 0) {
                System.arraycopy(prefixBytes, 0, chunk, index, prefixBytes.length);
                index += prefixBytes.length;
            }
            int count = Math.min(msgBytes.length - cursor, chunkLength - index);
            System.arraycopy(msgBytes, cursor, chunk, index, count);
            cursor += (chunkLength - index);
            chunks.add(chunk);
        }
        byte[] result = new byte[chunkLength * chunks.size()];
        for (int i = 0; i < chunks.size(); i++) {
            System.arraycopy(chunks.get(i), 0, result, i * chunkLength, chunkLength);
        }
        return result;
    }

    public static boolean isValid(byte[] data) {
        boolean validFlags = false;
        if (data[8] == 0x01 || data[8] == 0x04) {
            validFlags = true;
        }
        return validFlags && checkChecksum(data);
    }

    public static int getAppId(byte[] data) {
        byte[] bytesAppId = new byte[4];
        System.arraycopy(data, 4, bytesAppId, 0, bytesAppId.length);
        int appId = ByteFormatter.bytesToInt(bytesAppId);
        return appId;
    }

    private static boolean checkChecksum(byte[] data) {
        boolean b = false;
        try {
            int total = 0;
            int length = (data[1] & 0x0ff);
            for (int i = 2; i < length; i++) {
                int value = (data[i] & 0x0ff);
                total += value;
            }
            int cValue = (data[length] & 0x0ff) << 8;
            int cValue2 = (data[length + 1] & 0x0ff);
            int cValue3 = cValue + cValue2;
            b = cValue3 == total;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }
    public  static int computeChecksum(byte[] data) {
        int total = 0;
        for (int i = 0; i < data.length; i++) {
            int value = (data[i] & 0x0ff);
            total += value;
        }
        return total;
    }


    // 从Notification中解析AppMessage
    @SuppressLint("NewApi")
    public static AppMessage fromNotification(Context context, String packageName, Notification notification) {
        try {
            if (notification == null) {
                Log.d("LS-BLE", "failed to parse status bar notification,is null.." + notification);
                return null;
            }
            Bundle extra = notification.extras;

            if (extra == null) {
                Log.d("LS-BLE", "failed to parse notification extras,is null.." + extra);
                return null;
            }
            if (notification.tickerText == null) {
                Log.d("LS-BLE", "failed to parse notification tickerText,is null.." + notification.tickerText);
                return null;
            }
            AppMessage message = new AppMessage();
            message.setPackageName(packageName);
            String title = extra.getString(Notification.EXTRA_TITLE);
            CharSequence text = extra.getCharSequence(Notification.EXTRA_TEXT);
            String content = "";
            if (TextUtils.isEmpty(title)) {
                // 通知中title为空时，消息不显示
                return null;
            }
            if (!TextUtils.isEmpty(text)) {
                content = "" + text;
            }
            message.setContent(content);
            message.setTitle(title);
            message.setType(getMessageType(context, message.getPackageName()));
            return message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
