package com.calrovia.ble.core;

/**
 * Base of the SDK's managers, which take their constants from ConfigConstants or PushConstants.
 */
public abstract class BaseManager {
}
