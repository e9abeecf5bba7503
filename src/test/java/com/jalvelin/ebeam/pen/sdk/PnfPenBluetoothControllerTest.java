package com.jalvelin.ebeam.pen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PnfPenBluetoothControllerTest {

	@Test
	public void bleDataIsQueuedInSixteenBytePacketsAndTheRestKept() {
		PnfPenBluetoothController controller = new PnfPenBluetoothController(RuntimeEnvironment.getApplication());
		controller.initBuffers();
		byte[] stream = new byte[32];
		for (int i = 0; i < stream.length; i++)
			stream[i] = (byte) i;
		controller.onBleData(Arrays.copyOfRange(stream, 0, 20));
		assertEquals(1, controller.queuedPackets.size());
		assertArrayEquals(Arrays.copyOfRange(stream, 0, 16), controller.queuedPackets.get(0).data);
		controller.onBleData(Arrays.copyOfRange(stream, 20, 32));
		assertEquals(2, controller.queuedPackets.size());
		assertArrayEquals(Arrays.copyOfRange(stream, 16, 32), controller.queuedPackets.get(1).data);
		controller.releaseResources();
	}
}
