package com.jalvelin.ebeam.pen.sdk;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jalvelin.ebeam.pen.sdk.listener.CalibrationResultCallback;
import com.jalvelin.ebeam.pen.sdk.listener.PenEventListener;

/**
 * Runs the calibration handshake off the main thread. It borrows the controller's status handler
 * for the duration and restores the previous one when finished.
 */
class CalibrationThread extends Thread  {
	private PenController controller;
	private PointF[] calibPoints;
	private volatile boolean okReceived;
	
	private static final int CALIBRATION_FINISHED = 1;
	private static final int CALIBRATION_NONE = 0;
	private static final int CALIBRATION_RUNNING = 2;
	
	private int calibrationStatus = CALIBRATION_NONE;
	
	private Handler savedHandler;
	
	private PenEventHandler handler;
	private PenEventListener penListener = new PenEventListener() {
		
		@Override
		public void onPenEvent(int what, int arg1, int arg2, Object obj) {
			// Event 32 counts as the device's acknowledgement, but only while a calibration is
			// running.
			if(getStatus() == CALIBRATION_RUNNING && what == 32) {
				onOkReceived();
			}
		}
	}; 
			
	private CalibrationResultCallback resultCallback;
	
	CalibrationThread(@NonNull PenController penController, @NonNull PointF[] penPoints) {
		controller = penController;
		calibPoints = penPoints;
		okReceived = false;
		resultCallback = null;
				
		// Pen events are delivered on the main thread and set okReceived, which this thread polls.
		handler = new PenEventHandler(Looper.getMainLooper());
		handler.setListener(penListener);
	}
	
	public int getStatus() {
		Log.d("CalibrationThread", "status=" + calibrationStatus);
		return calibrationStatus;
	}
	
	public void setCallback(@Nullable CalibrationResultCallback result) {
		resultCallback = result;
	}

	private void onOkReceived() {
		okReceived = true;
	}
	
	private void startCalibration() {
		okReceived = false;
		calibrationStatus = CALIBRATION_RUNNING;
		
		// route status messages to this thread while calibrating
		savedHandler = controller.getStatusHandler();
		// The previous handler is saved first so finishCalibration can put it back.
		controller.setStatusHandler(handler);
	}

	private void finishCalibration(boolean success) {
		calibrationStatus = CALIBRATION_FINISHED;

		controller.stopCalibrationMode();
		try {
			// Restoring the saved handler waits 200 ms after stopCalibrationMode(). An interrupt only
			// cuts the pause short.
			sleep(200);
		} catch (InterruptedException e) {
		}

		controller.setStatusHandler(savedHandler);
		// The result callbacks run on this worker thread, not the main thread.
		if(resultCallback != null) {
			if(success)
				resultCallback.onCalibrationCompleted();
			else
				resultCallback.onCalibrationFailed();
		}
	}
	
	@Override
	public void run() {
		startCalibration();
		finishCalibration(doCalibrating());
	}
	
	/**
	 * There are four steps, and each waits for an acknowledgement before the next. The first
	 * timeout aborts the rest. calibPoints needs at least four entries: the left points are 0 and
	 * 3, the right points 2 and 1.
	 */
	private boolean doCalibrating() {
		Log.d("CalibrationThread", "doCalibrating(), == start");

		Log.d("CalibrationThread", "doCalibrating(), startCalibMode");
		controller.startCalibrationMode();
		
		if (waitForOk()) {
			Log.d("CalibrationThread", "doCalibrating(), setDeviceDirectData");
			controller.setDisplayMode(1);
			if (waitForOk()) {
				Log.d("CalibrationThread", "doCalibrating(), setCalib1Data");
				controller.setCalibrationLeft(calibPoints[0].x, calibPoints[0].y, calibPoints[3].x, calibPoints[3].y);
				if (waitForOk()) {
					Log.d("CalibrationThread", "doCalibrating(), setCalib2Data");
					controller.setCalibrationRight(calibPoints[2].x, calibPoints[2].y, calibPoints[1].x, calibPoints[1].y);
					if (waitForOk()) {
						Log.d("CalibrationThread", "doCalibrating(), setSPStationCalibrationPoint");
						controller.setCorners(calibPoints);
						Log.d("CalibrationThread", "doCalibrating(), == finish");
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The flag is cleared once an acknowledgement is taken, before the next step's command goes
	 * out, so one that arrives before this call still counts. Polling is every 100 ms until cnt
	 * drops below 0, which is 151 polls or about 15.1 s. An interrupt fails at once.
	 */
	private boolean waitForOk() {
		int cnt = 150;
	    Log.d("CalibrationThread", "waitingForSendingOKMessage entering loop, cnt=" + cnt);
	    while (!okReceived) {
	    	cnt--;
	    	
	    	try {
				sleep(100);
			} catch (InterruptedException e) {
				Log.d("CalibrationThread", "waitingForSendingOKMessage returns false, cnt=" + cnt);
				calibrationStatus = CALIBRATION_NONE;
				return false;
			} 

	    	if (cnt < 0) {
	    		calibrationStatus = CALIBRATION_NONE;
	    		Log.d("CalibrationThread", "waitingForSendingOKMessage returns false, cnt=" + cnt);
	    		return false;
	    	}
	    }
	    okReceived = false;
	    Log.d("CalibrationThread", "waitingForSendingOKMessage returns true, cnt=" + cnt);
	    return true;
	}
}
