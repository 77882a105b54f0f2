/*
 * Declares twelve package-visible final int instance fields, valued from 1 to 17 with gaps, for
 * subclasses of this abstract BaseHandler subclass.
 */
package com.calrovia.ble.callback2;

import com.calrovia.ble.callback.BaseHandler;

public abstract class DataTypeConstants extends BaseHandler
{
    final int DATA_TYPE_1 = 1;
    final int DATA_TYPE_2 = 2;
    final int DATA_TYPE_3 = 3;
    final int DATA_TYPE_4 = 4;
    final int DATA_TYPE_5 = 5;
    final int DATA_TYPE_7 = 7;
    final int DATA_TYPE_12 = 12;
    final int DATA_TYPE_13 = 13;
    final int DATA_TYPE_14 = 14;
    final int DATA_TYPE_15 = 15;
    final int DATA_TYPE_16 = 16;
    final int DATA_TYPE_17 = 17;


}
