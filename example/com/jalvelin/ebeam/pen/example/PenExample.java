/*
 * Walks the SDK through one whole session with PenStationStub playing the device under
 * Robolectric: bind the UART service, connect, finish the handshake, draw a stroke, rename,
 * calibrate, map a point and disconnect, printing each message and pen event on the way. Both
 * listeners record only the what codes, in messages and events. Each later step blocks in
 * PenStationStub.runUntil until one of those lists, or calibrated, shows its answer, because the
 * station replies through delayed posts on the main looper that run only while runUntil idles it.
 * A wait that times out does not stop the run; the next step goes on regardless.
 */
package com.jalvelin.ebeam.pen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.PointF;

import com.jalvelin.ebeam.pen.sdk.EBeamSPController;
import com.jalvelin.ebeam.pen.sdk.PenDataClass;
import com.jalvelin.ebeam.pen.sdk.UartService;
import com.jalvelin.ebeam.pen.sdk.listener.CalibrationResultCallback;
import com.jalvelin.ebeam.pen.sdk.listener.PenEventListener;
import com.jalvelin.ebeam.pen.sdk.listener.PenMessageListener;
import com.jalvelin.ebeam.pen.station.PenStationStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's part: drives the SDK against the pen-station stand-in and prints what it gets.
 * Run with: mvn -B test -Dtest=PenExample
 */
@RunWith(RobolectricTestRunner.class)
public class PenExample {
	/**
	 * Message codes in arrival order; the waits below look for 6, 32 and 1 in it.
	 */
	private final List<Integer> messages = new ArrayList<>();
	/**
	 * Pen event codes in arrival order; the stroke step waits for hover (4) here.
	 */
	private final List<Integer> events = new ArrayList<>();
	/**
	 * Set by the calibration callback and polled by the calibration step.
	 */
	private boolean calibrated;

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// what the app's manifest does: declare UartService
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
				Robolectric.setupService(UartService.class).onBind(null));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the phone's Bluetooth is on
		// Created after the adapter is enabled and UartService is registered for binding above.
		final EBeamSPController sdk = EBeamSPController.create(app);
		sdk.setPenMessageListener(new PenMessageListener() {
			@Override
			public void onPenMessage(int what, int arg1, int arg2, Object obj) {
				messages.add(what);
				// Message 13 carries a PenDataClass in obj; every other code is printed with the
				// connection state at the moment it arrives.
				if (what == 13) {
					PenDataClass d = (PenDataClass) obj;
					System.out.println("message 13: ir " + d.Pen_Ir + ", us " + d.Pen_Us + ", station battery "
							+ d.Pen_Station_Battery + ", pen battery " + d.Pen_Battery);
				} else {
					System.out.println("message " + what + ", state " + sdk.getConnectionState());
				}
			}
		});
		sdk.setPenEventListener(new PenEventListener() {
			@Override
			public void onPenEvent(int what, int x, int y, Object obj) {
				// The cast relies on each pen event bringing the PenDataClass of its sample.
				PenDataClass d = (PenDataClass) obj;
				events.add(what);
				System.out.println("pen event " + what + " at (" + x + ", " + y + "), right button " + d.bRight
						+ ", pen " + d.penIndex);
			}
		});
		PenStationStub.runUntil(() -> false, 100); // the service binds

		// Raw sensor corners, clockwise from the top-left; they are reused for setCalibrationData
		// below, so raw (11000, 48000) sits midway between them.
		PointF[] deviceCorners = {new PointF(2000, 40000), new PointF(20000, 40000), new PointF(20000, 56000),
				new PointF(2000, 56000)};
		// Model code 5 selects the raw-position sample layout in sendPen, and
		// EBeamSPControllerTest shows this model reports hovering as available.
		PenStationStub station = new PenStationStub(5, 2, deviceCorners);
		// connect must come before attach, since attach takes the newest GATT link the SDK opened
		// to this address.
		sdk.connect("EBeam-Station-0042", "00:11:22:33:44:55");
		station.attach("00:11:22:33:44:55", true);
		// 5 and then 6 are the codes EBeamSPControllerTest expects once connected and ready.
		PenStationStub.runUntil(() -> messages.contains(6), 5000);
		System.out.println("connected: state " + sdk.getConnectionState() + ", pen mode " + sdk.isPenMode()
				+ ", model " + sdk.getModelCode() + ", name " + sdk.getDeviceName() + ", address "
				+ sdk.getDeviceAddress() + ", hovering " + sdk.isHoveringAvailable() + ", bluetooth "
				+ sdk.isBluetoothEnabled());

		// IR 120, US 340, first battery reading 0 and second 1300; the message 13 printout shows
		// them back, the station battery as 33.
		station.sendDatagram(120, 340, 0, 1300);
		// the first packet makes the SDK send the time; the station acknowledges it (message 32)
		PenStationStub.runUntil(() -> messages.contains(32), 5000);

		// a stroke from raw (10000, 20000) to the right, then the pen lifts and hovers
		station.sendPen(new int[] {10000, 20000, 81, 0}, new int[] {10030, 20000, 81, 0});
		// 10090 is the first sample at maker status 15, so the stroke ends there with an up, as in
		// EBeamSPControllerTest.
		station.sendPen(new int[] {10060, 20000, 81, 0}, new int[] {10090, 20000, 15, 0});
		// These hover samples bring event 4, which the wait below looks for.
		station.sendPen(new int[] {10100, 20000, 15, 0}, new int[] {10110, 20000, 15, 0});
		PenStationStub.runUntil(() -> events.contains(4), 5000);

		// The SDK takes the new name only once the station acknowledges the rename, so
		// getDeviceName is polled until it matches.
		sdk.setDeviceName("Board-7");
		PenStationStub.runUntil(() -> "Board-7".equals(sdk.getDeviceName()), 5000);
		System.out.println("renamed: " + sdk.getDeviceName() + " (station has " + station.name + ")");

		// Two-point form: (0, 0) and (1920, 1080) span the rectangle, and the result comes to the
		// callback on the calibration thread while runUntil polls calibrated.
		sdk.requestCalibrationChanging(new PointF(0, 0), new PointF(1920, 1080), new CalibrationResultCallback() {
			@Override
			public void onCalibrationCompleted() {
				calibrated = true;
				System.out.println("onCalibrationCompleted");
			}

			@Override
			public void onCalibrationFailed() {
				System.out.println("onCalibrationFailed");
			}
		});
		PenStationStub.runUntil(() -> calibrated, 10000);
		// station.calibration holds the corners the SDK sent with commands 131 and 132.
		System.out.println("calibration points " + Arrays.toString(sdk.getCalibrationPoint()) + ", rect "
				+ sdk.getCalibrationRect() + ", station got " + Arrays.toString(station.calibration));

		PointF[] screen = {new PointF(0, 0), new PointF(1920, 0), new PointF(1920, 1080), new PointF(0, 1080)};
		// Offset 0 keeps the screen corners at the screen edges; the device side is the station's
		// own sensor corners.
		sdk.setCalibrationData(screen, 0, deviceCorners);
		// false asks for the non-raw mapping; EBeamSPControllerTest shows that this raw centre
		// lands at (960, 540).
		System.out.println("pen (11000, 48000) maps to " + sdk.getCoordinatePosition(11000, 48000, false));

		sdk.disconnect();
		// A requested disconnect ends with message 1, where a lost link gives 2.
		PenStationStub.runUntil(() -> messages.contains(1), 5000);
		System.out.println("disconnected: state " + sdk.getConnectionState());
	}
}
