/*
 * Tests the byte handling of PnfPenBluetoothController: onBleData cutting the incoming stream into
 * 16-byte packets, and handlePacket taking the device info and then routing ordered pen packets to
 * the parsers. The packets are built by hand in the station's layout. The controller is driven
 * without a connection by setting its fields directly.
 */
package com.jalvelin.ebeam.pen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PnfPenBluetoothControllerTest {

	@Test
	public void bleDataIsQueuedInSixteenBytePacketsAndTheRestKept() {
		PnfPenBluetoothController controller = new PnfPenBluetoothController(RuntimeEnvironment.getApplication());
		// The buffers must exist before onBleData is called.
		controller.initBuffers();
		byte[] stream = new byte[32];
		for (int i = 0; i < stream.length; i++)
			stream[i] = (byte) i;
		// 20 bytes make one packet, and the last 4 wait for more.
		controller.onBleData(Arrays.copyOfRange(stream, 0, 20));
		assertEquals(1, controller.queuedPackets.size());
		assertArrayEquals(Arrays.copyOfRange(stream, 0, 16), controller.queuedPackets.get(0).data);
		// The 12 new bytes complete the second packet, bytes 16 to 31.
		controller.onBleData(Arrays.copyOfRange(stream, 20, 32));
		assertEquals(2, controller.queuedPackets.size());
		assertArrayEquals(Arrays.copyOfRange(stream, 16, 32), controller.queuedPackets.get(1).data);
		controller.releaseResources();
	}

	/** A part of the device's info: its model code, then bytes 5 and 6. */
	static byte[] infoPacket(int part, int modelCode, int byte5, int byte6) {
		byte[] packet = new byte[16];
		packet[1] = (byte) part;
		packet[2] = 0x7f;
		packet[3] = (byte) modelCode;
		packet[5] = (byte) byte5;
		packet[6] = (byte) byte6;
		// The last two bytes are 0xff, as in every station packet.
		packet[14] = packet[15] = (byte) 0xff;
		return packet;
	}

	/** Two samples at x and x + 300, maker status 81, with the packet's order index. */
	static byte[] penPacket(int x, int index) {
		byte[] packet = new byte[16];
		// Two passes: the sample at byte 1 gets x and the one at byte 7 gets x + 300; y and the
		// button stay 0.
		for (int at = 1; at <= 7; at += 6, x += 300) {
			packet[at] = (byte) x;
			packet[at + 1] = (byte) (x >> 8);
			packet[at + 5] = 81;
		}
		packet[13] = (byte) index;
		return packet;
	}

	@Test
	public void orderedPacketsWrapAtTheDevicesIndexLimitAndStrokesSmoothFromTheLastPoint() {
		PnfPenBluetoothController controller = new PnfPenBluetoothController(RuntimeEnvironment.getApplication());
		List<Integer> xs = new ArrayList<>();
		controller.tertiaryParser.setDataListener(new PNFParsePenPacket.OnDataListener() {
			@Override
			public void onResultPenEvent(int statusPen, int x, int y, PenDataClass penData) {
				xs.add(x);
			}

			@Override
			public void onResultPenRmdErrorEvent() {
			}
		});
		controller.uartService = Robolectric.setupService(UartService.class);
		controller.initBuffers();
		// Info part 0 gives model code 3.
		controller.handlePacket(infoPacket(0, 3, 0, 0));
		// the device counts its packets up to 254
		controller.handlePacket(infoPacket(1, 3, 2, 254));
		// Set by hand, as no handshake runs here.
		controller.handshakeDone = true;
		// A static flag; the finally resets it so it does not leak into other tests.
		DeviceCapabilities.checkPenIndex = true;
		try {
			// the first goes to the secondary parser, the ones in order after it to the tertiary
			controller.handlePacket(penPacket(400, 253));
			controller.handlePacket(penPacket(1000, 254));
			// Index 0 follows 254, so this packet still counts as in order.
			controller.handlePacket(penPacket(1600, 0));
			// xs starts at 1000; 1300 gives (2600 + 1000) / 3 = 1200, 1600 gives (3200 + 1200) / 3
			// = 1466, and so on, until 2500 gives (5000 + 2051) / 3 = 2350.
			controller.handlePacket(penPacket(2200, 1));
		} finally {
			DeviceCapabilities.checkPenIndex = false;
			controller.releaseResources();
		}
		// (2 * x + the last smoothed x) / 3
		assertEquals(Arrays.asList(1000, 1200, 1466, 1755, 2051, 2350), xs);
	}
}
