package com.jalvelin.ebeam.pen.sdk.listener;

/**
 * Receives the result of a calibration request, on the calibration thread.
 */
public interface CalibrationResultCallback {
	void onCalibrationCompleted();

	void onCalibrationFailed();
}
