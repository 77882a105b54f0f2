package com.calrovia.ble.message.notify;

import com.calrovia.ble.bean.AppMessage;

import java.util.Arrays;

public class PhoneMessage {

    private static int idCounter = 0;
    // 手机消息id
    private int id = ++idCounter;
    // 消息时间
    private long time;
    // 本类型未读消息数
    private int unreadCount;

    // 消息实体类
    private AppMessage appMessage;
    // 消息数据
    private byte[] msgData;

    public PhoneMessage(AppMessage appMessage, int count) {
        time = System.currentTimeMillis();
        this.appMessage = appMessage;
        this.unreadCount = count;
    }

    public PhoneMessage(AppMessage appMessage, int count, long time) {
        this.time = time;
        this.appMessage = appMessage;
        this.unreadCount = count;
    }

    public int getId() {
        return id;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public AppMessage getAppMessage() {
        return appMessage;
    }

    public byte[] getMsgData() {
        return msgData;
    }

    public void setMsgData(byte[] msgData) {
        this.msgData = msgData;
    }

    @Override
    public String toString() {
        return "PhoneMessage [id=" + id + ", time=" + time + ", unreadCount=" + unreadCount + ", appMsg=" + appMessage + ", msgData=" + Arrays.toString(msgData) + "]";
    }


}
