package com.calrovia.ble.protocol.worker.pairing;

/**
 * How a bind or unbind of an ActionReporter ended; DEFAULT until it has.
 */
enum PairingResult {
	DEFAULT,
	SUCCESS,
	FAIL,
	REGISTER_FAIL,
	FAILED_USER_CANCEL,
	FAILED_BLUETOOTH_CLOSE,
	TIMEOUT
}
