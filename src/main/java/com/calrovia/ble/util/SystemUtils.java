package com.calrovia.ble.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.calrovia.ble.bean.constant.PhoneBrand;

/**
 * What the SDK logs and checks about the phone and the app running it.
 */
public class SystemUtils {

	/**
	 * The importance of the app's process (ActivityManager.RunningAppProcessInfo, 100 in the
	 * foreground, higher in the background); 0 when it cannot be told.
	 */
	public static int getStatus(Context context) {
		if (context == null) {
			return 0;
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null || manager.getRunningAppProcesses() == null) {
			return 0;
		}
		for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
			if (info.pid == Process.myPid()) {
				return info.importance;
			}
		}
		return 0;
	}

	/** SAMSUNG on a Samsung phone (Build.MANUFACTURER), else UNKNOWN. */
	public static PhoneBrand getPhoneBrand() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) ? PhoneBrand.SAMSUNG : PhoneBrand.UNKNOWN;
	}
}
