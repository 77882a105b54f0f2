/*
 * The units a blood glucose value can be given in.
 */
package com.calrovia.ble.bean.constant;

public enum BloodGlucoseMeasureUnit {
	KG_PER_L,
	MOL_PER_L
}
