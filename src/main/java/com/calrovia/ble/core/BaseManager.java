package com.calrovia.ble.core;

import com.calrovia.ble.core.base.BleBaseManager;

/**
 * Base of the SDK's managers, which take their constants from ConfigConstants or PushConstants.
 */
public abstract class BaseManager extends BleBaseManager {
}
