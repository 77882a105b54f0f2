package com.calrovia.ble.protocol;

/**
 * The pairing and upload engine that steps through OperatingDirective and WorkingState. Its timer
 * tasks and handler call back into it; a device protocol implements the steps.
 */
public abstract class ProtocolWorker {

	/** Set once the device answered the characteristic operation in progress. */
	boolean hasCharacteristicResponse;

	abstract void handleOperationTimeout();

	abstract void handleWorkingStep(int step);
}
