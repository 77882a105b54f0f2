package com.calrovia.ble.connection;

/**
 * Outcome of a connection or pairing attempt.
 */
enum ResultCode {

    /**
     * Default value.
     */
    DEFAULT,

    /**
     * Registration failed.
     */
    REGISTER_FAIL,

    /**
     * Operation completed successfully.
     */
    SUCCESS,

    /**
     * Generic failure.
     */
    FAIL,

    /**
     * Operation timed out.
     */
    TIMEOUT,

    /**
     * User cancelled the connection or operation.
     */
    FAILED_USER_CANCEL,

    /**
     * Bluetooth is turned off.
     */
    FAILED_BLUETOOTH_CLOSE
}
