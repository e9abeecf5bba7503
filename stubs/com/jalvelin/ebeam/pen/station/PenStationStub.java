/*
 * A stand-in for the pen station hardware, for running the SDK under Robolectric (which plays the
 * Android host and provides the Bluetooth objects). It plays the device's side of the BLE link:
 * its packets are laid out as the SDK's own PnfPenBluetoothController and PNFParsePenPacket read
 * them, and it answers the frames that the SDK writes. Nothing in it comes from any maker.
 */
package com.jalvelin.ebeam.pen.station;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.jalvelin.ebeam.pen.sdk.UartService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class PenStationStub {
	/** Every frame the SDK wrote to RX, in order. */
	public final List<byte[]> frames = new ArrayList<>();
	/** The name and the calibration points the SDK last sent (commands 129, 131 and 132). */
	public String name;
	public final PointF[] calibration = new PointF[4];
	/** A station that does not acknowledge commands, to show a device that never answers. */
	public boolean acknowledge = true;

	private final int modelCode;
	private final int hwPosition;
	private final PointF[] corners;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BluetoothGatt gatt;
	private BluetoothGattCallback sdkCallback;
	private BluetoothGattCharacteristic tx;
	private int packetIndex;

	/**
	 * @param corners the four sensor corners the device reports, clockwise from the top-left
	 */
	public PenStationStub(int modelCode, int hwPosition, PointF... corners) {
		this.modelCode = modelCode;
		this.hwPosition = hwPosition;
		this.corners = corners;
	}

	/**
	 * Takes the device's side of the link that the SDK opened to this address and brings it up.
	 * Without the UART service the device offers only a Device Information service.
	 */
	public void attach(String address, boolean withUart) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		if (withUart) {
			BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			uart.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
					BluetoothGattCharacteristic.PERMISSION_READ);
			tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			uart.addCharacteristic(tx);
			shadowGatt.addDiscoverableService(uart);
			shadowGatt.allowCharacteristicNotification(tx);
		} else {
			shadowGatt.addDiscoverableService(new BluetoothGattService(UartService.DIS_UUID,
					BluetoothGattService.SERVICE_TYPE_PRIMARY));
		}
		sdkCallback = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new Relay());
		gatt.connect(); // Robolectric brings this link up and tells its callback
	}

	/** The link goes down, as when the station is out of range. */
	public void dropLink() {
		gatt.disconnect(); // Robolectric takes this link down and tells its callback
	}

	/** The remote side of a read: TX holds the given value when the SDK reads it. */
	public void setTxValue(byte[] value) {
		tx.setValue(value);
	}

	/**
	 * One pen packet with two samples, each {x, y, status, button}. Station model (5): x and y are
	 * the raw position, status the maker status (81 to 92 touching, 15 hovering), button 1 for the
	 * right button. Other models: x and y are the two measured lengths, status 1 touching.
	 */
	public void sendPen(int[] first, int[] second) {
		byte[] packet = packet();
		putSample(packet, 1, first);
		putSample(packet, 7, second);
		packet[13] = (byte) packetIndex++;
		send(packet);
	}

	private void putSample(byte[] packet, int at, int[] sample) {
		putShort(packet, at, sample[0]);
		putShort(packet, at + 2, sample[1]);
		if (modelCode == 5) {
			packet[at + 4] = (byte) sample[3];
			packet[at + 5] = (byte) sample[2];
		} else {
			packet[at + 4] = (byte) (sample[2] & 1);
		}
	}

	/**
	 * A station datagram: the IR and US values, then the two raw battery readings (bytes 7-8 and
	 * 9-10).
	 */
	public void sendDatagram(int ir, int us, int battery1, int battery2) {
		byte[] packet = packet();
		putShort(packet, 1, ir & 0x3fff);
		packet[2] |= (byte) 0xc0;
		putShort(packet, 3, us & 0x3fff);
		putShort(packet, 7, battery1);
		putShort(packet, 9, battery2);
		send(packet);
	}

	public void sendPowerOff() {
		sendDeviceStatus(0xff);
	}

	/** A status packet: 0xcf, 0xdf or 0xef. */
	public void sendDeviceStatus(int code) {
		byte[] packet = packet();
		packet[2] = 0x7f;
		packet[3] = (byte) code;
		send(packet);
	}

	/**
	 * Runs the main looper, letting time pass as it does for the device and the SDK's timers,
	 * until done holds or the time is up. Returns done's last answer.
	 */
	public static boolean runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return done.getAsBoolean();
			}
		}
		return done.getAsBoolean();
	}

	private void sendInfo() {
		byte[] info = packet();
		info[2] = 0x7f;
		info[3] = (byte) modelCode;
		send(info);
		byte[] position = packet();
		position[1] = 1;
		position[2] = 0x7f;
		position[3] = (byte) modelCode;
		position[5] = (byte) hwPosition;
		send(position);
		send(points(2, corners[0], corners[3]));
		send(points(3, corners[2], corners[1]));
	}

	private byte[] points(int part, PointF a, PointF b) {
		byte[] packet = packet();
		packet[1] = (byte) part;
		packet[2] = 0x7f;
		packet[3] = (byte) modelCode;
		putShort(packet, 5, (int) a.x);
		putShort(packet, 7, (int) a.y);
		putShort(packet, 9, (int) b.x);
		putShort(packet, 11, (int) b.y);
		return packet;
	}

	private void onFrame(byte[] frame) {
		frames.add(frame);
		int command = frame[2] & 0xff;
		if (command == 0) {
			// the SDK has all four info parts: a datagram completes the handshake
			later(() -> sendDatagram(0, 0, 0, 0));
			return;
		}
		if (command == 129)
			name = new String(frame, 3, 8).trim();
		if (command == 131 || command == 132) {
			int first = command == 131 ? 0 : 2;
			calibration[first] = new PointF(getShort(frame, 3), getShort(frame, 5));
			calibration[first + 1] = new PointF(getShort(frame, 7), getShort(frame, 9));
		}
		if (acknowledge) {
			later(() -> {
				byte[] ack = packet();
				ack[2] = 0x7f;
				ack[3] = (byte) 0xaf;
				send(ack);
			});
		}
	}

	private void later(Runnable r) {
		mainHandler.postDelayed(r, 30);
	}

	private static byte[] packet() {
		byte[] packet = new byte[16];
		packet[14] = (byte) 0xff;
		packet[15] = (byte) 0xff;
		return packet;
	}

	private static void putShort(byte[] packet, int at, int value) {
		packet[at] = (byte) value;
		packet[at + 1] = (byte) (value >> 8);
	}

	private static int getShort(byte[] frame, int at) {
		return (frame[at] & 0xff) | (frame[at + 1] & 0xff) << 8;
	}

	private synchronized void send(byte[] packet) {
		tx.setValue(packet);
		sdkCallback.onCharacteristicChanged(gatt, tx);
	}

	/** Hands every GATT event on to the SDK and sees what the SDK writes. */
	private class Relay extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			sdkCallback.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			sdkCallback.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			sdkCallback.onDescriptorWrite(g, descriptor, status);
			// notifications are on: the device reports itself
			later(PenStationStub.this::sendInfo);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			sdkCallback.onCharacteristicWrite(g, c, status);
			onFrame(c.getValue().clone());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			sdkCallback.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			sdkCallback.onReadRemoteRssi(g, rssi, status);
		}
	}
}
