/*
 * The constructor builds CalibrationData and then runs init. Init records the model code and
 * derives the North American locale flag; only with BLE support does it create the Bluetooth
 * controller, bind UartService and register the broadcast receiver. Broadcasts then drive the
 * controller: service discovery starts streaming, data payloads feed onBleData, and a disconnect
 * or missing UART ends the link. Calibration flows through penSettings, whose raw points are
 * pushed into the controller, and mapPoint reads the controller's latest hardware position through
 * the same settings. Most other public methods delegate to the controller, and release undoes the
 * binding and registration that init set up.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Wraps the BLE pen link: owns the PnfPenBluetoothController, binds UartService and routes its
 * local broadcasts. The model code and connection state live in static DeviceCapabilities fields,
 * so every instance shares them.
 */
final class PenController {

	CalibrationData settings = null;
	
	PnfPenBluetoothController connection = null;

	/**
	 * Only level 4, the default, lets setCalibration and mapPoint do any work; at any other level
	 * setCalibration changes nothing and mapPoint returns (0,0).
	 */
	int projectiveLevel = 4;

	/**
	 * Set by disconnect() and cleared by a successful connect(); it decides how the receiver
	 * handles the next GATT disconnect broadcast.
	 */
	boolean disconnectRequested = false;

	Context context;

	public CalibrationData penSettings;

	/**
	 * Each action is tested with its own if, so only the matching branch runs.
	 * ACTION_GATT_CONNECTED and ACTION_GATT_RSSI are in the filter but match no branch. Every
	 * branch skips while connection is null.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A disconnect the app asked for is finished with connection.disconnect(); one that
			// arrives without that request goes to handleDisconnect instead.
			if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
				if (connection != null) {
					if (disconnectRequested) {
						connection.disconnect();
					} else {
						connection.handleDisconnect();
					}
				}
			}

			if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
				if (connection != null) {
					connection.startStreaming();
				}
			}

			if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
				// Null or empty payloads are ignored, and an exception from onBleData is logged
				// rather than thrown out of onReceive.
				final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);

				try {
					if ((txValue != null) && (txValue.length > 0)) {
						if (connection != null)
							connection.onBleData(txValue);
					}
				} catch (Exception e) {
					Log.e("error", "ACTION_DATA_AVAILABLE Exception : " + e);
				}
			}

			// When bluetooth device doesn't have UART, we must disconnect...
			if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
				if (connection != null)
					connection.disconnect();
			}
		}
	};

	/**
	 * Stores the bound service on the controller; this relies on init creating connection before
	 * it calls bindService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {

			connection.uartService = ((UartService.LocalBinder) rawBinder).getService();

			if (!connection.uartService.initialize()) {
			}
		}

		// Losing the service ends the pen link.
		public void onServiceDisconnected(ComponentName classname) {
			if (connection != null)
				connection.disconnect();
		}
	};

	/**
	 * penSettings must exist before init, because init writes its northAmericanLocale flag; the
	 * initial model code is 6.
	 */
	PenController(Context context) {
		this.context = context;
		penSettings = new CalibrationData(this.context);
		init(6);
	}

	/**
	 * Sets the model code even without BLE support. When BLE is unsupported, connection is left as
	 * it was and nothing is bound or registered.
	 */
	void init(int modelCode) {

		setModelCode(modelCode);

		// Compares only the country part of the current locale. For en_CA the country is "CA", so
		// the flag becomes true and is passed to setIgnoreEvents; for en_GB it is false.
		if (context.getResources().getConfiguration().locale.getCountry().equals("US")
				|| context.getResources().getConfiguration().locale.getCountry().equals("CA")) {
			penSettings.northAmericanLocale = true;
		} else {
			penSettings.northAmericanLocale = false;
		}

		if (DeviceCapabilities.isBleSupported()) {
			connection = new PnfPenBluetoothController(context);
			if (connection != null) {
				connection.setIgnoreEvents(penSettings.northAmericanLocale);
			}

			Intent bindIntent = new Intent(context, UartService.class);
			// BIND_AUTO_CREATE starts the service if needed. The binder arrives later in
			// onServiceConnected, so uartService is not yet set when init returns.
			context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

			// Only broadcasts sent through LocalBroadcastManager reach this receiver; release
			// unregisters it.
			LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
					buildActionFilter());
		}
	}

	/**
	 * Unbinds UartService and unregisters the receiver, for a controller that is being replaced.
	 */
	void release() {
		if (DeviceCapabilities.isBleSupported()) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
			try {
				context.unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				// Android has already unbound a destroyed activity's services.
			}
		}
	}

	/**
	 * Covers every action the receiver tests, plus the connected and RSSI actions.
	 */
	private static IntentFilter buildActionFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(UartService.ACTION_GATT_RSSI);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
		return intentFilter;
	}

	/**
	 * Ignored while the shared state is 4 or 5. On success the state becomes 4 and any earlier
	 * disconnect request is cleared; on failure the controller is told to disconnect.
	 */
	public void connect(String deviceName, String address) {

		if (isBusy())
			return;

		if (connection != null) {
			if (connection.connect(deviceName, address)) {
				DeviceCapabilities.connectionState = 4;
				disconnectRequested = false;
			} else {
				connection.disconnect();
			}
		}

	}

	/**
	 * Acts only while the state is 4 or 5. The flag is set before disconnecting so that the
	 * resulting GATT disconnect broadcast is routed to connection.disconnect().
	 */
	public void disconnect() {
		if (isBusy()) {
			if (connection != null) {
				disconnectRequested = true;
				connection.disconnect();
			}
		}
	}

	public void setProjectiveLevel(int projectiveLevel) {
		this.projectiveLevel = projectiveLevel;
	}

	public BluetoothAdapter getAdapter() {
		if (DeviceCapabilities.isBleSupported())
			return connection.getBluetoothAdapter();
		return null;
	}

	public int getModelCode() {
		return DeviceCapabilities.penModelCode;
	}

	public void setModelCode(int modelCode) {
		DeviceCapabilities.penModelCode = modelCode;
	}

	/**
	 * Long names are cut to their first 12 characters, so a 15-character name comes back as its
	 * first 12.
	 */
	public String getDeviceName() {
		if (connection.connectedName.length() > 12) {
			return connection.connectedName.substring(0, 12);
		} else {
			return connection.connectedName;
		}
	}

	public String getDeviceAddress() {
		return connection.connectedAddress;
	}

	/**
	 * Sensor point 0 gives left and top and point 2 gives right and bottom, matching the argument
	 * order of RectF.
	 */
	public RectF getBounds() {
		return new RectF(connection.sensorPoints[0].x, connection.sensorPoints[0].y,
				connection.sensorPoints[2].x, connection.sensorPoints[2].y);
	}

	/**
	 * Returns new PointF copies, so callers cannot change sensorPoints through the result.
	 */
	public PointF[] getCorners() {
		PointF[] quad = new PointF[4];
		// Copy sensor points
		quad[0] = new PointF(connection.sensorPoints[0].x, connection.sensorPoints[0].y);
		quad[1] = new PointF(connection.sensorPoints[1].x, connection.sensorPoints[1].y);
		quad[2] = new PointF(connection.sensorPoints[2].x, connection.sensorPoints[2].y);
		quad[3] = new PointF(connection.sensorPoints[3].x, connection.sensorPoints[3].y);

		return quad;
	}

	/**
	 * Any length other than 4 returns false and leaves sensorPoints untouched. Otherwise each
	 * corner is copied, so later changes to the caller's points have no effect here.
	 */
	public boolean setCorners(PointF[] corners) {
		boolean ret = false;

		if (corners.length == 4) {
			// Copy sensor points
			connection.sensorPoints[0] = new PointF(corners[0].x, corners[0].y);
			connection.sensorPoints[1] = new PointF(corners[1].x, corners[1].y);
			connection.sensorPoints[2] = new PointF(corners[2].x, corners[2].y);
			connection.sensorPoints[3] = new PointF(corners[3].x, corners[3].y);
			ret = true;
		}

		return ret;
	}

	/**
	 * Each handler setter also clears connection.sendFlag, and each is ignored without BLE support
	 * or a controller.
	 */
	public void setEventHandler(Handler h) {
		if (DeviceCapabilities.isBleSupported() && connection != null) {
			connection.penEventHandler = h;
			connection.sendFlag = false;
		}
	}

    public void setDatagramHandler(Handler h) {
        if (DeviceCapabilities.isBleSupported() && connection != null) {
            connection.datagramHandler = h;
            connection.sendFlag = false;
        }
    }

	public void setStatusHandler(Handler h) {
		if (DeviceCapabilities.isBleSupported() && connection != null) {
			connection.statusHandler = h;
			connection.sendFlag = false;
		}
	}

	public Handler getStatusHandler() {
		if (connection != null) {
			return connection.statusHandler;
		} else {
			return null;
		}
	}

	/**
	 * True only when the shared state is exactly 5; state 4 counts as busy but not connected.
	 */
	public boolean isConnected() {
		return (getConnectionState() == 5);
	}

	public int getConnectionState() {
		return DeviceCapabilities.connectionState;
	}

	/**
	 * Reports true when BLE is unsupported, because there is no controller to ask.
	 */
	public boolean isBluetoothEnabled() {
		boolean ret = true;

		if (DeviceCapabilities.isBleSupported()) {
			ret = connection.isBluetoothEnabled();
		}

		return ret;
	}

	/**
	 * The offset is passed straight to CalibrationData, and the rawPoints it computes are then
	 * copied into the controller when one exists.
	 */
	public void setCalibration(PointF[] screenPoints, int offset, PointF[] devicePoints) {

		// Only level 4, the default, computes a transform. At other levels nothing is changed.
		if (projectiveLevel == 4) {
			penSettings.setCalibration(screenPoints, offset, devicePoints);
			if (DeviceCapabilities.isBleSupported() && connection != null) {
				connection.copyPoints(penSettings.rawPoints);
			}
		}
	}

	public PointF mapPoint(float x, float y, boolean isRawMode) {

		// A new PointF is (0,0), which is what callers get when no branch below assigns position.
		PointF position = new PointF();

		// Returns (0,0) unless the level is 4 and BLE is supported. Pen-tip hardware maps from
		// hwPosition with the raw-mode flag; other hardware maps from hwPositionOther.
		if (projectiveLevel == 4) {
			if (DeviceCapabilities.hasPenTip()) {
				if (DeviceCapabilities.isBleSupported()) {
					position = penSettings.transformPoint(x, y, connection.hwPosition, isRawMode);
				}
			} else {
				if (DeviceCapabilities.isBleSupported()) {
					position = penSettings.transformPointRotated(x, y, connection.hwPositionOther);
				}
			}
		}

		return position;
	}

	/**
	 * This method and the pass-throughs below forward to the controller only with BLE support and
	 * otherwise do nothing.
	 */
	public void startCalibrationMode() {
		if (DeviceCapabilities.isBleSupported()) {
			connection.startCalibrationMode();
		}
	}

	public void stopCalibrationMode() {
		if (DeviceCapabilities.isBleSupported()) {
			connection.stopCalibrationMode();
		}
	}

	public void setDisplayMode(int displayMode) {
		if (DeviceCapabilities.isBleSupported()) {
			connection.setDisplayMode(displayMode);
		}
	}

	public void setCalibrationLeft(float left1X, float left1Y, float left2X, float left2Y) {
		if (DeviceCapabilities.isBleSupported()) {
			connection.setCalibrationLeft(left1X, left1Y, left2X, left2Y);
		}
	}

	public void setCalibrationRight(float right1X, float right1Y, float right2X, float right2Y) {
		if (DeviceCapabilities.isBleSupported()) {
			connection.setCalibrationRight(right1X, right1Y, right2X, right2Y);
		}
	}

	public void setDeviceName(String name) {
		if (DeviceCapabilities.isBleSupported()) {
			connection.setDeviceName(name);
		}
	}

	/**
	 * States 4 and 5 both count as busy, which blocks connect() and lets disconnect() act.
	 */
	public boolean isBusy() {
		int state = getConnectionState();
		return ((state == 4) || (state == 5));
	}

}
