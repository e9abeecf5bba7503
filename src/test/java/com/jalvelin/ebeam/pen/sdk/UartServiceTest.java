/*
 * Drives UartService directly against PenStationStub: connecting, writing RX, reading TX and RSSI,
 * switching devices and closing, plus checking that calls without a GATT link do nothing. Read
 * data and RSSI reach the test only as local broadcasts. startService collects them in broadcasts
 * after giving the test a fresh LocalBroadcastManager.
 */
package com.jalvelin.ebeam.pen.sdk;

import static com.jalvelin.ebeam.pen.sdk.EBeamSPControllerTest.ADDRESS;
import static com.jalvelin.ebeam.pen.sdk.EBeamSPControllerTest.CORNERS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvelin.ebeam.pen.station.PenStationStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UartServiceTest {
	final List<Intent> broadcasts = new ArrayList<>();

	/**
	 * Resets LocalBroadcastManager first, so the receiver hears only this service; initialize must
	 * succeed before connect.
	 */
	UartService startService() throws Exception {
		EBeamSPControllerTest.newLocalBroadcastManager();
		UartService service = Robolectric.setupService(UartService.class);
		IntentFilter filter = new IntentFilter(UartService.ACTION_DATA_AVAILABLE);
		filter.addAction(UartService.ACTION_GATT_RSSI);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		assertTrue(service.initialize());
		return service;
	}

	@Test
	public void readsWritesAndRssiGoThroughTheGattLink() throws Exception {
		UartService service = startService();
		// connect comes before attach, which takes the newest GATT link to ADDRESS.
		assertTrue(service.connect(ADDRESS));
		PenStationStub station = new PenStationStub(5, 2, CORNERS);
		station.attach(ADDRESS, true);
		// The service list is what attach offered, with UART first.
		assertEquals(UartService.RX_SERVICE_UUID, service.getSupportedGattServices().get(0).getUuid());

		service.writeRXCharacteristic(new byte[] {1, 2, 3});
		// The write reaches the station unchanged, as its first frame.
		assertArrayEquals(new byte[] {1, 2, 3}, station.frames.get(0));

		station.setTxValue(new byte[] {4, 5, 6});
		BluetoothGattCharacteristic tx = service.getSupportedGattServices().get(0).getCharacteristic(UartService.TX_CHAR_UUID);
		service.readCharacteristic(tx);
		// The newest GATT the service opened to ADDRESS.
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		shadowOf(gatt).setRssi(-61);
		gatt.readRemoteRssi();
		// Waits for the read broadcast and the RSSI broadcast, in that order.
		PenStationStub.runUntil(() -> broadcasts.size() == 2, 1000);
		assertArrayEquals(new byte[] {4, 5, 6}, broadcasts.get(0).getByteArrayExtra(UartService.EXTRA_DATA));
		assertEquals(-61, broadcasts.get(1).getIntExtra(UartService.EXTRA_DATA, 0));

		// a connect to another device lets go of this link first
		assertTrue(service.connect("66:77:88:99:AA:BB"));
		// The link to ADDRESS was closed by the connect to the other device.
		assertTrue(shadowOf(gatt).isClosed());
		gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB")).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		// close closes the current link and leaves no service list.
		service.close();
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(service.getSupportedGattServices());
	}

	@Test
	public void withoutAGattCallsDoNothing() throws Exception {
		UartService service = startService();
		// With no GATT yet, write, notification setup, read, disconnect and close all return
		// without effect.
		service.writeRXCharacteristic(new byte[] {1});
		service.enableTXNotification();
		service.readCharacteristic(null);
		service.disconnect();
		service.close();
		PenStationStub.runUntil(() -> false, 50);
		// None of these calls produced a broadcast.
		assertTrue(broadcasts.isEmpty());
		assertNull(service.getSupportedGattServices());
	}
}
