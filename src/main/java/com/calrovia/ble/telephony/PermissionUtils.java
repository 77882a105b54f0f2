/*
 * Tells whether the given context holds a permission, by comparing checkSelfPermission's result
 * with PERMISSION_GRANTED.
 */
package com.calrovia.ble.telephony;

import android.content.Context;
import android.content.pm.PackageManager;

class PermissionUtils {

	/**
	 * The context must not be null; a denied permission gives false.
	 */
	static boolean hasPermission(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
