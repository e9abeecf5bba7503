/*
 * Exercises EBeamSPController end to end, with PenStationStub playing the BLE device and
 * Robolectric the Android host. createSdk gives each test a fresh LocalBroadcastManager, an
 * enabled adapter and a bound UartService, and the After method disconnects. Tests then call
 * connect, and often settle, so the lists hold only what the step under test produced. The
 * listeners record message codes, forwarded datagrams and every pen event as what, x, y, button
 * and pen index. Every wait drives the main looper through PenStationStub.runUntil, because the
 * device's answers are posted there.
 */
package com.jalvelin.ebeam.pen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvelin.ebeam.pen.sdk.listener.CalibrationResultCallback;
import com.jalvelin.ebeam.pen.sdk.listener.PenEventListener;
import com.jalvelin.ebeam.pen.sdk.listener.PenMessageListener;
import com.jalvelin.ebeam.pen.station.PenStationStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EBeamSPControllerTest {
	/**
	 * The one address every test connects to; UartServiceTest reuses it.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Sensor corners the station reports at handshake, also the device side of setCalibrationData;
	 * their centre is (11000, 48000).
	 */
	static final PointF[] CORNERS = {new PointF(2000, 40000), new PointF(20000, 40000), new PointF(20000, 56000),
			new PointF(2000, 56000)};

	/**
	 * connect clears only messages, settle clears all three lists.
	 */
	final List<Integer> messages = new ArrayList<>();
	final List<PenDataClass> datagrams = new ArrayList<>();
	/** what, x, y, right button (1/0), pen index of each pen event, as delivered */
	final List<int[]> events = new ArrayList<>();
	final PenMessageListener messageListener = (what, arg1, arg2, obj) -> {
		messages.add(what);
		if (what == 13)
			datagrams.add((PenDataClass) obj);
	};
	final PenEventListener eventListener = (what, x, y, obj) -> events.add(
			new int[] {what, x, y, ((PenDataClass) obj).bRight ? 1 : 0, ((PenDataClass) obj).penIndex});
	EBeamSPController sdk;
	PenStationStub station;

	@Before
	public void createSdk() throws Exception {
		// Runs before create, so the new controller registers its receivers with the fresh
		// instance.
		newLocalBroadcastManager();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Lets bindService find UartService, as a manifest declaration would.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
				Robolectric.setupService(UartService.class).onBind(null));
		sdk = EBeamSPController.create(app);
		sdk.setPenMessageListener(messageListener);
		sdk.setPenEventListener(eventListener);
		// Idles the looper for 50 ms so the bind completes before any test connects.
		PenStationStub.runUntil(() -> false, 50);
	}

	/** As in a new app process: earlier tests' receivers hear none of this test's broadcasts. */
	static void newLocalBroadcastManager() throws Exception {
		// Clears the static singleton by reflection, so the next getInstance builds a new one.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void disconnect() {
		// Runs after every test, failed ones included.
		sdk.disconnect();
	}

	void connect(int model, String name) {
		// A new station per connection; attach takes the newest GATT link the SDK opened to
		// ADDRESS, so sdk.connect must come first.
		station = new PenStationStub(model, 2, CORNERS);
		// Cleared before connecting, so after the wait messages holds only this connection's
		// codes.
		messages.clear();
		sdk.connect(name, ADDRESS);
		station.attach(ADDRESS, true);
		// The test fails unless message 6 arrives within 5 s.
		assertTrue(PenStationStub.runUntil(() -> messages.contains(6), 5000));
	}

	/** The first packet after connecting makes the SDK send the time; waits for its acknowledgement. */
	void settle() {
		// Zero IR, US and battery values; only the packet's arrival matters here.
		station.sendDatagram(0, 0, 0, 0);
		assertTrue(PenStationStub.runUntil(() -> messages.contains(32), 5000));
		// Drops everything the handshake and the time exchange produced, so each test sees only
		// its own step.
		events.clear();
		datagrams.clear();
		messages.clear();
	}

	@Test
	public void createHandsBackTheListenersAndBindsTheService() {
		assertSame(sdk, EBeamSPController.getInstance());
		assertSame(messageListener, sdk.getPenMessageListener());
		assertSame(eventListener, sdk.getPenEventListener());
		// the bound UartService has initialized the adapter
		assertSame(BluetoothAdapter.getDefaultAdapter(), sdk.getBluetoothAdapter());

		// a new controller replaces this one, which hears nothing of the new one's link
		List<Integer> old = new ArrayList<>();
		// The old controller keeps this listener, and the list must stay empty.
		sdk.setPenMessageListener((what, arg1, arg2, obj) -> old.add(what));
		// Robolectric then does not call onServiceDisconnected when a binding is released.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		sdk = EBeamSPController.create(RuntimeEnvironment.getApplication());
		sdk.setPenMessageListener(messageListener);
		// Gives the new controller's bind time to finish.
		PenStationStub.runUntil(() -> false, 50);
		connect(5, "Station");
		// None of the new controller's connection may reach the old listener.
		assertEquals(Arrays.asList(), old);
	}

	@Test
	public void connectReportsConnectedThenReadyWithTheDevicesModel() {
		connect(3, "Station");
		// Exactly 5 then 6, because connect cleared the list first; getConnectionState reports 5
		// while connected.
		assertEquals(Arrays.asList(5, 6), messages);
		assertEquals(5, sdk.getConnectionState());
		assertTrue(sdk.isPenMode());
		// The model code comes from the station's info packets.
		assertEquals(3, sdk.getModelCode());
	}

	@Test
	public void makerStatusSamplesBecomeDownMoveUpAndHover() {
		connect(5, "Station");
		// Each sample is {raw x, raw y, maker status, button}: 81 is touching, and button 1 is the
		// right button.
		station.sendPen(new int[] {10000, 20000, 81, 1}, new int[] {10300, 20000, 81, 1});
		// the first pen packet sends the time (command 7); the next one comes before its acknowledgement
		station.sendPen(new int[] {10300, 20000, 15, 1}, new int[] {10400, 21000, 15, 1});
		// Waits for the time acknowledgement and all four events: down, move, up and hover.
		assertTrue(PenStationStub.runUntil(() -> messages.contains(32) && events.size() == 4, 5000));
		// frame[2] is the command byte of the last frame the SDK wrote.
		assertEquals(7, station.frames.get(station.frames.size() - 1)[2]);
		// x = rawX, y = 66535 - rawY, then (2 * new + previous) / 3
		assertArrayEquals(new int[] {1, 10000, 46535, 1, 0}, events.get(0));
		// (2 * 10300 + 10000) / 3 = 10200.
		assertArrayEquals(new int[] {2, 10200, 46535, 1, 0}, events.get(1));
		// The first sample at status 15 closes the stroke at (2 * 10300 + 10200) / 3 = 10266.67,
		// kept as 10266; pen index 1 is the second packet's order index.
		assertArrayEquals(new int[] {3, 10266, 46535, 1, 1}, events.get(2));
		// Hover at x (2 * 10400 + 10266) / 3 = 10355; y = 66535 - 21000 = 45535, and (2 * 45535 +
		// 46535) / 3 = 45868.
		assertArrayEquals(new int[] {4, 10355, 45868, 1, 1}, events.get(3));
	}

	/** Sends the samples, two to a packet, and compares the events as what@x and the button. */
	void assertStroke(List<String> expected, int[]... samples) {
		// settle runs first, so events holds only these samples.
		connect(5, "Station");
		settle();
		for (int i = 0; i < samples.length; i += 2)
			station.sendPen(samples[i], samples[i + 1]);
		// Waits only until enough events have arrived; any extra ones present by then still fail
		// the equality below.
		PenStationStub.runUntil(() -> events.size() >= expected.size(), 5000);
		List<String> got = new ArrayList<>();
		for (int[] e : events)
			got.add(e[0] + "@" + e[1] + (e[3] == 1 ? "R" : "L"));
		assertEquals(expected, got);
	}

	@Test
	public void sixthSpeedJumpInARowClosesTheStroke() {
		// A jump of 10000 raw units from the starting point.
		int[] far = {20000, 20000, 81, 0};
		// five jumps are dropped, the sixth ends the stroke where it was, the next one starts anew
		assertStroke(Arrays.asList("1@10000L", "3@10000L", "1@20000L"),
				new int[] {10000, 20000, 81, 0}, far, far, far, far, far, far, far);
	}

	@Test
	public void makerStatusChangeClosesTheStroke() {
		// Status 81 then 82 ends the stroke: down at 10000, a move to (2 * 10100 + 10000) / 3 =
		// 10066 and an up there, then a fresh down at raw 10200 and a move to (2 * 10300 + 10200)
		// / 3 = 10266.
		assertStroke(Arrays.asList("1@10000L", "2@10066L", "3@10066L", "1@10200L", "2@10266L"),
				new int[] {10000, 20000, 81, 0}, new int[] {10100, 20000, 81, 0},
				new int[] {10200, 20000, 82, 0}, new int[] {10300, 20000, 82, 0});
	}

	/**
	 * After the first up comes a move to (2 * 10200 + 10066) / 3 = 10155 and a second up, then the
	 * new down at raw 10300, all carrying the right button.
	 */
	@Test
	public void buttonSwitchClosesTheStroke() {
		// the pen-up shares its PenDataClass with the sample after it, which has the right button
		assertStroke(Arrays.asList("1@10000L", "2@10066L", "3@10066R", "2@10155R", "3@10155R", "1@10300R"),
				new int[] {10000, 20000, 81, 0}, new int[] {10100, 20000, 81, 0},
				new int[] {10200, 20000, 81, 1}, new int[] {10300, 20000, 81, 1});
	}

	@Test
	public void lengthFormatSamplesBecomeAPointBetweenTheSensors() {
		// Model 3 sends two lengths instead of a position, and status 1 for touching.
		connect(3, "Station");
		settle();
		// equal lengths of 2239 + 1141 put the pen midway between the sensors, 1141 * 1141 / 2282 = 570.5
		station.sendPen(new int[] {3380, 3380, 1, 0}, new int[] {3380, 3380, 1, 0});
		// Both samples are the same point, so smoothing leaves the move where the down was: (2 *
		// 3570 + 3570) / 3 = 3570.
		assertTrue(PenStationStub.runUntil(() -> events.size() == 2, 5000));
		assertArrayEquals(new int[] {1, 3570, 1188, 1, 0}, events.get(0));
		assertArrayEquals(new int[] {2, 3570, 1188, 1, 0}, events.get(1));
	}

	@Test
	public void stationDatagramReachesTheMessageListener() {
		connect(5, "Station");
		// Forwarded as message 13 with a PenDataClass in obj.
		station.sendDatagram(120, 340, 0, 1300);
		assertTrue(PenStationStub.runUntil(() -> !datagrams.isEmpty(), 5000));
		PenDataClass data = datagrams.get(0);
		assertEquals(120, data.Pen_Ir);
		// IR and US come back as sent, below the 14-bit mask sendDatagram applies.
		assertEquals(340, data.Pen_Us);
		// (1300 - 1216) / 250 as a percentage
		assertEquals(33f, data.Pen_Station_Battery, 0f);
	}

	@Test
	public void deviceStatusPacketsAndLostLinks() {
		connect(5, "Station");
		settle();
		// Three status codes in a row, then a stroke left open, then power-off.
		station.sendDeviceStatus(0xcf);
		station.sendDeviceStatus(0xdf);
		station.sendDeviceStatus(0xef);
		// a stroke still open when the station powers off
		station.sendPen(new int[] {10000, 20000, 81, 0}, new int[] {10030, 20000, 81, 0});
		// The down and move of the stroke left open.
		assertTrue(PenStationStub.runUntil(() -> events.size() == 2, 5000));
		station.sendPowerOff();
		assertTrue(PenStationStub.runUntil(() -> messages.contains(2), 5000));
		// The whole sequence must match exactly, so a status packet that reported nothing or
		// twice, or any extra code for the open stroke, fails here.
		assertEquals(Arrays.asList(7, 8, 9, 11, 2), messages);
		// State 2 after the link is lost, where a requested disconnect gives 1.
		assertEquals(2, sdk.getConnectionState());

		connect(5, "Station");
		settle();
		// the next connection's stroke starts at its own first point, with nothing at the old one
		station.sendPen(new int[] {15000, 30000, 81, 0}, new int[] {15030, 30000, 81, 0});
		assertTrue(PenStationStub.runUntil(() -> !events.isEmpty(), 5000));
		// Down at raw 15000 and y = 66535 - 30000 = 36535, with no smoothing carried over from the
		// stroke that was cut off.
		assertArrayEquals(new int[] {1, 15000, 36535, 0, 0}, events.get(0));
		// The link goes down without a disconnect request; message 2 follows.
		station.dropLink();
		assertTrue(PenStationStub.runUntil(() -> messages.contains(2), 5000));
		assertEquals(2, sdk.getConnectionState());

		messages.clear();
		sdk.connect("Other", ADDRESS);
		// This station offers only Device Information, and without the UART service the attempt
		// ends with message 1 and state 1.
		new PenStationStub(5, 2, CORNERS).attach(ADDRESS, false);
		assertTrue(PenStationStub.runUntil(() -> messages.contains(1), 5000));
		assertEquals(1, sdk.getConnectionState());
	}

	@Test
	public void disconnectAndConnectAgain() {
		connect(5, "Station");
		messages.clear();
		sdk.disconnect();
		// messagesAfter returns the live list; here only 1 came within the 100 ms.
		assertEquals(Arrays.asList(1), messagesAfter(100));
		assertEquals(1, sdk.getConnectionState());
		// Pen mode ends with the requested disconnect.
		assertFalse(sdk.isPenMode());

		connect(5, "Station");
		assertEquals(5, sdk.getConnectionState());
		// a lost link on the new connection is reported as lost, not as asked for
		messages.clear();
		station.dropLink();
		// 2 for the lost link, not 1, even though the connection before it ended on request.
		assertEquals(Arrays.asList(2), messagesAfter(100));
	}

	List<Integer> messagesAfter(long millis) {
		// The condition never holds, so this always runs the full time.
		PenStationStub.runUntil(() -> false, millis);
		return messages;
	}

	@Test
	public void deviceFacts() {
		connect(5, "EBeam-Station-0042");
		// A long name comes back cut to its first 12 characters.
		assertEquals("EBeam-Statio", sdk.getDeviceName());
		assertEquals(ADDRESS, sdk.getDeviceAddress());
		// Model 5 reports hovering; model 3 below does not.
		assertTrue(sdk.isHoveringAvailable());
		assertTrue(sdk.isBluetoothEnabled());
		// isBluetoothEnabled follows the adapter state at the time of the call.
		shadowOf(sdk.getBluetoothAdapter()).setEnabled(false);
		assertFalse(sdk.isBluetoothEnabled());
		// Disconnects first; connect then builds a new station with model 3.
		sdk.disconnect();
		connect(3, "Short");
		assertEquals("Short", sdk.getDeviceName());
		assertFalse(sdk.isHoveringAvailable());
	}

	@Test
	public void renameSendsTheNameAndTakesItOnceAcknowledged() {
		connect(5, "Station");
		settle();
		// The rename frame is written at once, before any acknowledgement.
		sdk.setDeviceName("Board");
		byte[] frame = station.frames.get(station.frames.size() - 1);
		// checksum, 0x90, command, the name padded to 8 bytes, 0xff 0xff
		byte[] expected = {0, (byte) 0x90, (byte) 129, 'B', 'o', 'a', 'r', 'd', ' ', ' ', ' ', (byte) 0xff, (byte) 0xff};
		// Byte 0 is the low eight bits of the sum of bytes 1 to 10; adding signed bytes gives the
		// same low bits as adding them unsigned.
		int sum = 0;
		for (int i = 1; i <= 10; i++)
			sum += expected[i];
		expected[0] = (byte) sum;
		assertArrayEquals(expected, frame);
		// The old name stays until the station acknowledges.
		assertEquals("Station", sdk.getDeviceName());
		assertTrue(PenStationStub.runUntil(() -> "Board".equals(sdk.getDeviceName()), 5000));
		// The station reads the eight name bytes and trims the padding.
		assertEquals("Board", station.name);
	}

	/**
	 * Records which calibration callback came, with null meaning none yet; volatile because the
	 * callbacks come on the calibration thread while runUntil reads the field on the test thread.
	 */
	static class Result implements CalibrationResultCallback {
		volatile Boolean completed;

		@Override
		public void onCalibrationCompleted() {
			completed = true;
		}

		@Override
		public void onCalibrationFailed() {
			completed = false;
		}
	}

	@Test
	public void calibrationCompletesInBothForms() {
		connect(5, "Station");
		settle();
		Result result = new Result();
		// Two-point form: the rectangle from (10, 20) to (1910, 1060).
		sdk.requestCalibrationChanging(new PointF(10, 20), new PointF(1910, 1060), result);
		assertTrue(PenStationStub.runUntil(() -> result.completed != null, 10000));
		assertTrue(result.completed);
		// The other two corners are filled in clockwise from the top-left.
		PointF[] expected = {new PointF(10, 20), new PointF(1910, 20), new PointF(1910, 1060), new PointF(10, 1060)};
		assertArrayEquals(expected, sdk.getCalibrationPoint());
		assertEquals(new RectF(10, 20, 1910, 1060), sdk.getCalibrationRect());
		// the device got the corners 0 and 3, then 2 and 1
		assertArrayEquals(new PointF[] {expected[0], expected[3], expected[2], expected[1]}, station.calibration);

		Result again = new Result();
		PointF[] quad = {new PointF(0, 0), new PointF(800, 10), new PointF(790, 600), new PointF(5, 610)};
		// Quad form: the four corners are kept as given, not squared into a rectangle.
		sdk.requestCalibrationChanging(quad, again);
		assertTrue(PenStationStub.runUntil(() -> again.completed != null, 10000));
		assertTrue(again.completed);
		assertArrayEquals(quad, sdk.getCalibrationPoint());
	}

	@Test
	public void calibrationFailsWhenTheDeviceNeverAcknowledges() {
		connect(5, "Station");
		settle();
		// The station still records frames but never sends the acknowledgement.
		station.acknowledge = false;
		Result result = new Result();
		sdk.requestCalibrationChanging(new PointF(0, 0), new PointF(100, 100), result);
		// Waits up to 20 s; runUntil returning false would mean neither callback came.
		assertTrue(PenStationStub.runUntil(() -> result.completed != null, 20000));
		assertFalse(result.completed);
	}

	@Test
	public void calibrationDataMapsDeviceCornersToScreenCorners() {
		connect(5, "Station");
		PointF[] screen = {new PointF(0, 0), new PointF(1920, 0), new PointF(1920, 1080), new PointF(0, 1080)};
		// Offset 0 keeps the screen corners at the screen edges.
		sdk.setCalibrationData(screen, 0, CORNERS);
		// outside raw mode x is mirrored across the screen width
		assertPoint(1920, 0, sdk.getCoordinatePosition(2000, 40000, false));
		assertPoint(0, 1080, sdk.getCoordinatePosition(20000, 56000, false));
		// The raw centre of the corners maps to the screen centre.
		assertPoint(960, 540, sdk.getCoordinatePosition(11000, 48000, false));
		// Raw mode leaves x unmirrored, so raw corner 1 lands on screen corner 1.
		assertPoint(1920, 0, sdk.getCoordinatePosition(20000, 40000, true));
		sdk.setProjectiveLevel(3);
		// At projective level 3, the same raw centre lands on (0, 0) in raw mode.
		assertPoint(0, 0, sdk.getCoordinatePosition(11000, 48000, true));
	}

	static void assertPoint(float x, float y, PointF p) {
		// Tolerance of 0.01 on each axis.
		assertEquals(x, p.x, 0.01f);
		assertEquals(y, p.y, 0.01f);
	}
}
