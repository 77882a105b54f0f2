/*
 * Answers and ends phone calls through TelecomManager, but only after first looking up the
 * telephony service binder by reflection on the hidden ServiceManager. When that lookup yields
 * null, both actions give up and return false. Failures go both to the BLE log and to the event
 * reporter through logResult. endCall and the binder lookup also add the exception class name and
 * whether CALL_PHONE is granted. All methods are static and share no state.
 */
package com.calrovia.ble.telephony;

import android.Manifest;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.telecom.TelecomManager;

import com.android.internal.telephony.ITelephony;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;

import java.lang.reflect.Method;

public class TelephonyUtils {


    /**
     * Nothing is caught, so runtime exceptions (a SecurityException without ANSWER_PHONE_CALLS)
     * reach the caller.
     */
    public static boolean answerCall(Context context) {
        // The ITelephony object is not used further; it only checks that the telephony binder
        // could be obtained before TelecomManager is called.
        ITelephony iTelephony = getTelephony(context);
        if (iTelephony == null) {
            return false;
        }
        // ITelephony lost answerRingingCall and endCall; TelecomManager answers and ends calls
        // since API 26 and 28, and catches the RemoteException itself.
        context.getSystemService(TelecomManager.class).acceptRingingCall();
        return true;
    }

    public static boolean endCall(Context context) {
        try {
            ITelephony iTelephony = getTelephony(context);
            if (iTelephony == null) {
                logResult("failed to hang up,is null", false);
                return false;
            }
            // The returned boolean feeds both the log text and the reporter flag, so a false
            // result is logged as well as returned.
            boolean hangup = context.getSystemService(TelecomManager.class).endCall();
            logResult("telephony end call results=" + hangup, hangup);
            return hangup;
        } catch (Exception e) {
            e.printStackTrace();
            String exceptionName = null;
            if (e.getClass() != null) {
                exceptionName = e.getClass().getName();
            }
            boolean permissionFlag = PermissionUtils.hasPermission(context, Manifest.permission.CALL_PHONE);
            logResult("failed to hang up,has exception >>" + exceptionName + "(" + permissionFlag + ")", false);
        }
        return false;
    }

    private static ITelephony getTelephony(Context context) {
        ITelephony iTelephony = null;
        Method getITelephonyMethod = null;
        IBinder iBinder = null;
        try {
            Class<?> c_ServiceManager = Class.forName("android.os.ServiceManager");
            getITelephonyMethod = c_ServiceManager.getMethod("getService", String.class);
            // getService is static, hence the null receiver; a missing class or method throws and
            // lands in the catch below.
            iBinder = (IBinder) getITelephonyMethod.invoke(null, Context.TELEPHONY_SERVICE);
            // Generated AIDL asInterface returns null for a null binder, so an unregistered
            // service yields null without an exception.
            iTelephony = ITelephony.Stub.asInterface(iBinder);
            return iTelephony;
        } catch (Exception e) {
            e.printStackTrace();
            String exceptionName = null;
            if (e.getClass() != null) {
                exceptionName = e.getClass().getName();
            }
            logResult("failed to get ITelephony obj,has exception >>" + exceptionName + buildDebugInfo(context, iBinder, getITelephonyMethod, iTelephony), false);
            // Always null here, since iTelephony is assigned only on the line just before the
            // successful return.
            return iTelephony;
        }
    }

    /**
     * Example: if invoke throws, the method was found but no binder came back, giving
     * {permission=true,IBinder=null,ITelephony=null,} when CALL_PHONE is granted.
     */
    private static String buildDebugInfo(Context context, IBinder iBinder, Method getITelephonyMethod, ITelephony iTelephony) {
        StringBuffer bufferInfo = new StringBuffer();
        bufferInfo.append("{");
        //判断权限是否存在
        boolean permissionFlag = PermissionUtils.hasPermission(context, Manifest.permission.CALL_PHONE);
        bufferInfo.append("permission=" + permissionFlag + ",");
        //为空的对象写入日志，便于查看日志
        if (iBinder == null) {
            bufferInfo.append("IBinder=null,");
        }
        if (getITelephonyMethod == null) {
            bufferInfo.append("Method=null,");
        }
        if (iTelephony == null) {
            bufferInfo.append("ITelephony=null,");
        }
        bufferInfo.append("}");
        return bufferInfo.toString();
    }

    private static void logResult(String result, boolean flag) {
        BleLogger.log(null, result, 1);
        // The flag is true only for a successful hang-up reported by endCall; every other call
        // passes false.
        EventReporter.getInstance().report(null, LogEventType.Warning_Message, flag, result, null);
    }
}
