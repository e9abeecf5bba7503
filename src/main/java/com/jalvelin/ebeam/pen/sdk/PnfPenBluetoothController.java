/*
 * Turns the raw byte stream from a Bluetooth LE pen receiver into pen events, pen and battery
 * data, and status messages for the app's Handlers, and sends command frames back over the UART
 * service. onBleData cuts incoming bytes into 16-byte packets and adds them to queuedPackets. A 10
 * ms timer posts to packetHandler, which takes one packet per tick and routes it to handlePacket
 * or handleDiPacket by the marker bytes. Setup packets fill the device info and sensor points
 * until the four received flags are set and a data packet completes the handshake. Commands go
 * through setDiState, which only sends once diReady is set by the info packet.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
class PnfPenBluetoothController {
	/**
	 * Records decoded from a state-1 listing, sorted by diComparator; stays null until
	 * resetDiState first runs, so that must happen before handleDiPacket adds to it.
	 */
	ArrayList<DiResult> diResults;
	final String logTag = "PNFBluetoothDevic";

	/**
	 * Sent as the single payload byte of the state-130 command built in setDiState.
	 */
	int displayMode = 2;

	// 캘리브레이션
	PointF[] calibrationPoints = new PointF[4];

	// 장치 이름
	String deviceName = "DemoPen";

	// 정보
	int hwCode = 0, langCode = 0, penInfo1 = 0, penInfo2 = 0, btCode = 0, hwVersion = 0;

	// 좌표
	int hwPosition = 2;
	/**
	 * Corner points used for station models; setup packets 2 and 3 overwrite them, and both
	 * disconnect paths restore these defaults.
	 */
	PointF[] topSensorPoints = new PointF[] { new PointF(1450, 44100), new PointF(20620, 44100), new PointF(20620, 56150), new PointF(1450, 56150) };
	int hwPositionOther = 1;
	/**
	 * Corner points used for non-station models, filled by setup packets 2 and 3 as indexes 0, 3
	 * and then 2, 1.
	 */
	PointF[] sensorPoints = new PointF[] { new PointF(1737, 541), new PointF(5445, 541), new PointF(5445, 4818), new PointF(1737, 4818) };
	/**
	 * Entries stay null until setup packets or copyPoints fill them; setup packets copy each
	 * received point in here as a new object.
	 */
	PointF[] adjustedPoints = new PointF[4];
	float adjust_val_l = 0.0f, adjust_val_r = 0.0f;
	/**
	 * Squared distance paired with sensor_dist_double, which is twice the base distance (785
	 * squared is 616225 and 2 × 785 is 1570); the info packet replaces both for non-station
	 * models.
	 */
	float sensor_dist = 616225.0f;
	float sensor_dist_double = 1570.0f;

	/**
	 * The four setup flags gate the handshake check, DI packet detection and the sequence counter
	 * in handlePacket; all four must be true before any of these go further.
	 */
	public boolean infoReceived = false;
	public boolean hwPositionReceived = false;
	public boolean leftPointsReceived = false;
	public boolean rightPointsReceived = false;
	public boolean handshakeDone = false;

	/**
	 * Modulus for the pen index adjustment in packet kind 7, where an order of 30 or 60 within
	 * each period acts as a marker.
	 */
	public int packetPeriod = 100;
	/**
	 * Wrap size for the pen packet order byte, read as an unsigned value from the setup packet;
	 * gap maths adds it when the order wraps past zero.
	 */
	int maxQueuePenIndex = 254;

	UartService uartService = null;
	BluetoothDevice bluetoothDevice = null;

	/**
	 * Holds bytes that don't yet fill a whole 16-byte packet; it is also the lock object for
	 * onBleData.
	 */
	ByteArrayOutputStream inputBuffer = null;
	/**
	 * Synchronized list, so its add in onBleData and packetHandler's synchronized block on it
	 * share the same lock.
	 */
	public List<BlePacket> queuedPackets = null;
	public List<BlePacket> secondaryQueue = null;
	/**
	 * Collects data records between the DI start and end replies; only filled while diPending is
	 * true.
	 */
	public List<BlePacket> diPackets = null;

	TimerTask readTask = null;
	Timer readTimer = null;
	/**
	 * Milliseconds between timer ticks; each tick takes at most one queued packet.
	 */
	int timerPeriod = 10;

	/**
	 * startStreaming sets it to 3, so the first complete setup packet after streaming starts makes
	 * it 4 and sends a frame at once.
	 */
	int sequenceCounter = 0;
	int pendingCount = 0;
	final int timeoutTicks = 30;

	Timer retryTimer = null;
	TimerTask retryTask = null;

	public Handler penEventHandler = null;
	public Handler datagramHandler = null;
	public Handler statusHandler = null;
	public Handler diHandler = null;

	public boolean ignoreEvents = false;

	boolean wantStart = false;
	boolean sendFlag = false;

	String connectedName, connectedAddress;
	byte hwMode1, hwMode2;

	/**
	 * Set to false by a disconnect packet; packetHandler checks it after each packet and then runs
	 * handleDisconnect.
	 */
	boolean connected = true;
	/**
	 * Set only by the info setup packet; until then setDiState returns without writing anything.
	 */
	boolean diReady = false;

	short irValue = 0, usValue = 0;
	int penPressure = 0;

	public boolean connectionEnabled = true;

	boolean unusedFlag = false;

	/**
	 * Used when index checking is off; the other two parsers serve the index-checked path,
	 * tertiary for in-order packets and secondary for the first packet and resync traffic.
	 */
	PNFParsePenPacket primaryParser = new PNFParsePenPacket();
	PNFParsePenPacket secondaryParser = new PNFParsePenPacket();
	PNFParsePenPacket tertiaryParser = new PNFParsePenPacket();

	/**
	 * Order byte of the last accepted pen packet; -1 means none yet, so the next packet is taken
	 * without a gap check.
	 */
	int lastIndex = -1;
	int newIndex = 0;
	int prevIndex = 0;

	/**
	 * True while packets that arrive after a resend request are routed to secondaryParser;
	 * syncCounter counts them against syncGap.
	 */
	public boolean syncing = false;

	public int syncGap = 0, syncCounter = 0;

	boolean halfPeriodFlag = false;

	int di_state, stationBattery, penBattery, reserved1, reserved2;
	/**
	 * firstPacket makes the first data packet after a reset send the state-7 timestamp command;
	 * diPending is true between the DI start and end replies.
	 */
	boolean firstPacket = true, diPending;
	public boolean diBusy;
	int unusedCount = 0;

	byte[] unusedBuffer = null;
	/**
	 * Last state passed to setDiState, kept even when the command is skipped.
	 */
	int requestedDiState = 0;
	/**
	 * While set, sendPenEvent drops events up to and including the next event 3.
	 */
	boolean skipNext = false;

	/**
	 * Only stores the flag; nothing in this class reads it.
	 */
	public void setIgnoreEvents(boolean ignoreEvents) {
		this.ignoreEvents = ignoreEvents;
	}

	PnfPenBluetoothController(Context ctx) {
		// All three parsers forward their results to the same two methods, so pen events reach
		// penEventHandler no matter which parser took the packet.
		primaryParser.setDataListener(new PNFParsePenPacket.OnDataListener() {
			@Override
			public void onResultPenEvent(int event, int coordX, int coordY, PenDataClass penData) {
				sendPenEvent(event, coordX, coordY, penData);
			}

			@Override
			public void onResultPenRmdErrorEvent() {
				// A parser error is reported as status 41 through statusHandler.
				sendStatus(41);
			}
		});

		secondaryParser.setDataListener(new PNFParsePenPacket.OnDataListener() {
			@Override
			public void onResultPenEvent(int event, int coordX, int coordY, PenDataClass penData) {
				sendPenEvent(event, coordX, coordY, penData);
			}

			@Override
			public void onResultPenRmdErrorEvent() {
				sendStatus(41);
			}
		});

		tertiaryParser.setDataListener(new PNFParsePenPacket.OnDataListener() {
			@Override
			public void onResultPenEvent(int event, int coordX, int coordY, PenDataClass penData) {
				sendPenEvent(event, coordX, coordY, penData);
			}

			@Override
			public void onResultPenRmdErrorEvent() {
				sendStatus(41);
			}
		});
	}

	/**
	 * Undoes initBuffers: clears the setup flags, closes and drops the input buffer, drops the
	 * three packet lists and stops the read timer. Afterwards onBleData and packetHandler return
	 * early because their fields are null.
	 */
	public void releaseResources() {
		this.infoReceived = false;
		this.hwPositionReceived = false;
		this.leftPointsReceived = false;
		this.rightPointsReceived = false;
		this.handshakeDone = false;

		try {
			if(this.inputBuffer != null) {
				this.inputBuffer.close();
				this.inputBuffer = null;
			}
		} catch (IOException error) {
			error.printStackTrace();
		}

		if(this.queuedPackets != null) {
			this.queuedPackets.clear();
			this.queuedPackets = null;
		}

		if(this.secondaryQueue != null) {
			this.secondaryQueue.clear();
			this.secondaryQueue = null;
		}

		if(this.diPackets != null) {
			this.diPackets.clear();
			this.diPackets = null;
		}

		if(this.readTask != null) {
			this.readTask.cancel();
			this.readTask = null;
		}

		if(this.readTimer != null) {
			this.readTimer.cancel();
			this.readTimer = null;
		}
	}

	/**
	 * Creates each buffer only when it is missing and always empties it, so repeated calls reuse
	 * the lists. The read timer is created only if none exists, which keeps the ticks from being
	 * scheduled twice.
	 */
	public void initBuffers() {
		this.infoReceived = false;
		this.hwPositionReceived = false;
		this.leftPointsReceived = false;
		this.rightPointsReceived = false;
		this.handshakeDone = false;

		if(this.inputBuffer == null)
			this.inputBuffer = new ByteArrayOutputStream();

		if(this.queuedPackets == null)
			this.queuedPackets = Collections.synchronizedList(new ArrayList<BlePacket>());
		this.queuedPackets.clear();

		if(this.secondaryQueue == null)
			this.secondaryQueue = Collections.synchronizedList(new ArrayList<BlePacket>());
		this.secondaryQueue.clear();

		if(this.diPackets == null)
			this.diPackets = Collections.synchronizedList(new ArrayList<BlePacket>());
		this.diPackets.clear();

		if(this.readTimer == null) {
			this.readTimer = new Timer();
			this.readTask = new TimerTask() {
				@Override
				public void run() {
					// The timer runs on its own thread, so it only posts a message; packet
					// handling itself runs on packetHandler's looper thread.
					PnfPenBluetoothController.this.packetHandler.sendEmptyMessage(0);
				}
			};
			// A delay of 0 means the first tick fires at once, then every timerPeriod ms.
			this.readTimer.schedule(readTask, 0, timerPeriod);
		}
	}

	/**
	 * Handles one queued packet per message: peek, dispatch by type, then remove. The packet stays
	 * at the head until handling finishes. Type 0 packets, which lack the 0xff 0xff trailer, are
	 * removed without handling.
	 */
	Handler packetHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(PnfPenBluetoothController.this.queuedPackets == null)
				return;

			synchronized(PnfPenBluetoothController.this.queuedPackets) {
				if(PnfPenBluetoothController.this.queuedPackets.size() <= 0) {
					return;
				}

				// The timer posts on every tick even when the queue is empty; those messages
				// return above.
				PnfPenBluetoothController.this.pendingCount = 0;
				BlePacket data = peekPacket();
				int type = detectPacketType(data.data);
				switch(type) {
					case 1:
						PnfPenBluetoothController.this.handlePacket(data.data);
						break;

					case 2:
						PnfPenBluetoothController.this.handleDiPacket(data.data);
						break;
				}

				// Removal comes after handling, so the packet that just marked the link as lost is
				// still consumed before handleDisconnect tears down the state.
				PnfPenBluetoothController.this.removeFirstPacket();
				if(!PnfPenBluetoothController.this.connected)
					PnfPenBluetoothController.this.handleDisconnect();
			}
		}
	};

	/**
	 * Empty or missing queue is a no-op.
	 */
	public void removeFirstPacket() {
		if(this.queuedPackets == null)
			return;

		if(this.queuedPackets.size() > 0)
			this.queuedPackets.remove(0);
	}

	/**
	 * Returns null when the queue is missing or empty; packetHandler checks the size first, so it
	 * never gets null here.
	 */
	BlePacket peekPacket() {
		if(this.queuedPackets == null)
			return null;

		BlePacket packet = null;
		if(this.queuedPackets.size() > 0)
			packet = this.queuedPackets.get(0);

		return packet;
	}

	/**
	 * Reports true when there is no service or adapter yet, so callers see "enabled" before the
	 * service is attached.
	 */
	public boolean isBluetoothEnabled() {
		if(this.uartService == null || this.uartService.mBluetoothAdapter == null)
			return true;

		return this.uartService.mBluetoothAdapter.isEnabled();
	}

	public BluetoothAdapter getBluetoothAdapter() {
		if(this.uartService == null || this.uartService.mBluetoothAdapter == null)
			return null;

		return this.uartService.mBluetoothAdapter;
	}

	/**
	 * Cancels the task before the timer; both fields are nulled so a second call is a no-op.
	 */
	void cancelRetry() {
		if(this.retryTask != null) {
			this.retryTask.cancel();
			this.retryTask = null;
		}

		if(this.retryTimer != null) {
			this.retryTimer.cancel();
			this.retryTimer = null;
		}
	}

	/**
	 * uartService must already be set, since there is no null check. The name, address and device
	 * are stored only when the service accepts the connect request.
	 */
	boolean connect(String name, String address) {
		if (this.uartService.connect(address)) {
			this.connectedName = name;
			this.connectedAddress = address;
			this.bluetoothDevice = this.uartService.mBluetoothAdapter.getRemoteDevice(address);
			this.connected = true;
			return true;
		}

		return false;
	}

	/**
	 * Resets to the same state as handleDisconnect, but reports connection state 1 and status 1
	 * instead of 2. The setup flags and parsers are reset so the next connection has to send its
	 * setup packets again.
	 */
	void disconnect() {
		this.connected = false;
		cancelRetry();
		resetDiState();

		this.hwPosition = 2;
		// Fresh arrays, so any caller still holding the old point arrays does not see the reset
		// values.
		this.adjustedPoints = new PointF[] { new PointF(1450, 44100), new PointF(20620, 44100), new PointF(20620, 56150), new PointF(1450, 56150) };
		this.topSensorPoints = new PointF[] { new PointF(1450, 44100), new PointF(20620, 44100), new PointF(20620, 56150), new PointF(1450, 56150) };
		this.hwPositionOther = 1;
		this.sensorPoints = new PointF[] { new PointF(1768, 563), new PointF(5392, 563), new PointF(5392, 5160), new PointF(1768, 5160) };
		this.infoReceived = false;
		this.hwPositionReceived = false;
		this.leftPointsReceived = false;
		this.rightPointsReceived = false;
		this.handshakeDone = false;

		// Defaults sent as the payload of the state-64 command until a station model's info packet
		// replaces them.
		this.hwMode1 = (byte)1;
		this.hwMode2 = (byte)255;

		this.diReady = false;

		this.primaryParser.reset();
		this.secondaryParser.reset();
		this.tertiaryParser.reset();

		DeviceCapabilities.connectionState = 1;
		sendStatus(1);

		if(this.uartService != null)
			this.uartService.close();
	}

	/**
	 * Resets the sequence tracking, enables notifications, then rebuilds the buffers and read
	 * timer. Until initBuffers has created inputBuffer, onBleData drops any incoming bytes.
	 */
	public synchronized void startStreaming() {
		this.sequenceCounter = 3;
		this.lastIndex = -1;

		this.newIndex = 0;
		this.prevIndex = 0;

		this.syncing = false;

		this.syncGap = 0;
		this.syncCounter = 0;

		this.halfPeriodFlag = false;

		this.uartService.enableTXNotification();
		releaseResources();
		initBuffers();

		DeviceCapabilities.connectionState = 5;
		sendStatus(5);
	}

	/**
	 * Before the handshake, a packet counts as the first data packet only if all four setup flags
	 * are set and its marker bytes match: 0xc0 at index 2, 0 or 1 at 11, 0 at 12, and 0xff 0xff at
	 * 14 and 15. Only the start of the buffer is checked.
	 */
	boolean checkHandshake(byte[] data) {
		if(data == null || data.length < 16)
			return false;

		if(!this.infoReceived || !this.hwPositionReceived || !this.leftPointsReceived || !this.rightPointsReceived)
			return false;

		boolean datagramFlag0 = (data[2] == (byte)0xc0) && (data[11] == 0x00) && (data[12] == 0x00) && ((data[14] & 0xff) == 0xff) && ((data[15] & 0xff) == 0xff);
		boolean datagramFlag1 = (data[2] == (byte)0xc0) && (data[11] == 0x01) && (data[12] == 0x00) && ((data[14] & 0xff) == 0xff) && ((data[15] & 0xff) == 0xff);
		boolean isDatagram = datagramFlag0 || datagramFlag1;

		if(isDatagram) {
			// On a match, status 6 is sent and the DI state is reset, which also sets firstPacket
			// so the next data packet sends the timestamp command.
			sendStatus(6);
			resetDiState();
		}

		return isDatagram;
	}

	void writeCharacteristic(byte[] data) {
		this.uartService.writeRXCharacteristic(data);
	}

	/**
	 * Appends the bytes, then splits whole 16-byte packets into the queue and keeps the remainder.
	 * For example 40 buffered bytes give two packets and leave 8 bytes for the next call. Any
	 * failure empties the buffer.
	 */
	void onBleData(byte[] data) {
		try {
			if(this.inputBuffer == null)
				return;

			synchronized(this.inputBuffer) {
				this.inputBuffer.write(data);

				int len = this.inputBuffer.size();
				// More than 160 bytes means the stream has lost alignment, so the whole buffer,
				// new bytes included, is thrown away.
				if(len > 160) {
					this.inputBuffer.reset();
					return;
				}

				byte[] dataRead = this.inputBuffer.toByteArray();
				if(len >= 16) {
					if(!this.handshakeDone) {
						if(checkHandshake(dataRead)) {
							// The matching packet is discarded along with everything else in the
							// buffer, not queued.
							this.handshakeDone = true;
							this.inputBuffer.reset();
						} else {
							int packets = len / 16;
							for(int idx = 0; idx < packets; idx++) {
								byte[] packet = new byte[16];
								System.arraycopy(dataRead, 16 * idx, packet, 0, packet.length);
								this.queuedPackets.add(new BlePacket(packet));
							}

							this.inputBuffer.reset();

							if(len > 16 * packets) {
								byte[] extra = new byte[len - 16 * packets];
								System.arraycopy(dataRead, 16 * packets, extra, 0, extra.length);
								this.inputBuffer.write(extra);
							}
						}
					}
					else {
						int packets = len / 16;
						for(int idx = 0; idx < packets; idx++) {
							byte[] packet = new byte[16];
							System.arraycopy(dataRead, 16 * idx, packet, 0, packet.length);
							this.queuedPackets.add(new BlePacket(packet));
						}

						this.inputBuffer.reset();

						if(len > 16 * packets) {
							byte[] extra = new byte[len - 16 * packets];
							System.arraycopy(dataRead, 16 * packets, extra, 0, extra.length);
							this.inputBuffer.write(extra);
						}
					}
				} else {
					// Fewer than 16 bytes only logs; the bytes stay buffered and are completed by
					// the next call.
					Log.e("error", "setBLEDataRead error1 : " );
				}
			}
		} catch (Exception error) {
			if(this.inputBuffer != null)
				this.inputBuffer.reset();
			Log.e("error", "setBLEDataRead error2 : " + error);
		}
	}

	/**
	 * Returns 0 for packets without the 0xff 0xff trailer, 1 for normal packets and 2 for DI
	 * traffic. DI detection only applies when the model supports it and setup is complete. While a
	 * listing is open, diPending sends every trailer-marked packet to the DI handler. Replies 0xcf
	 * or 0xff count as DI only while a command is busy.
	 */
	int detectPacketType(byte[] data) {
		int type = 0;

		if(((data[14] & 0xff) == 0xff) && ((data[15] & 0xff) == 0xff)) {
			if(DeviceCapabilities.supportsDiAction()) {
				type = 1;

				// Device info must be complete before DI packets are recognised
				if(!this.infoReceived || !this.hwPositionReceived || !this.leftPointsReceived || !this.rightPointsReceived) {
					return type;
				}

				if(this.diPending) {
					type = 2;
					return type;
				}

				boolean isDeviceReply = (data[2] == (byte)0x7f) && (data[8] == 0x00) && (data[9] == 0x00) && (data[10] == 0x00) && (data[11] == 0x00);
				if(isDeviceReply) {
					if(data[3] == (byte)0xcf || data[3] == (byte)0xff) {
						if(this.diBusy)
							type = 2;
					} else if(data[3] == (byte)0x9f || data[3] == (byte)0x8f || data[3] == (byte)0xaf || data[3] == (byte)0xbf)
						type = 2;
				}

			} else
				type = 1;
		}

		return type;
	}

	/**
	 * Dispatches on getPacketKind. Kind 1 carries raw sensor values and batteries, kinds 2, 3, 4
	 * and 6 map to statuses, kind 5 carries the setup data, and kind 7 carries pen coordinates.
	 * The setup kind only occurs before the handshake, and the rest only after.
	 */
	void handlePacket(byte[] data) {
		int packetType = getPacketKind(data);

		switch(packetType) {
			case 1:
				// Builds 14-bit values: the low byte plus the low six bits of the next byte as the
				// high part.
				this.irValue = this.bytesToShort(data[1], (data[2] & 0x3f));
				this.usValue = this.bytesToShort(data[3], (data[4] & 0x3f));

				if(DeviceCapabilities.isStationModel()) {
					this.penPressure = 600;

					// Scales the raw reading into a percentage. For example a raw value of 1341
					// gives (125 / 250) × 100 = 50. Results of 0 or below leave the previous
					// value, and results above 100 are capped.
					int stationBattery = (int)(((this.bytesToShort(data[9], data[10]) - 1216) / 250.0f) * 100);
					if(stationBattery > 0)
						this.stationBattery = stationBattery > 100 ? 100 : stationBattery;
					
					// Taken as a signed byte with no scaling.
					this.penBattery = data[11];
					sendPenDataWithBattery(this.irValue, this.usValue, this.penPressure, this.stationBattery, this.penBattery);

					if(this.firstPacket) {
						this.firstPacket = false;
						setDiState(7);
					}
				} else {
					// Pressure is updated only when bit 7 of byte 6 is set. For example bytes 0x58
					// and 0x82 give (2 << 8) + 0x58 = 600. Otherwise the last value is kept.
					if((data[6] & 0x80) > 0)
						this.penPressure = this.bytesToShort(data[5], (data[6] & 0x7));
					if(DeviceCapabilities.isShortPacketModel()) {
						if(this.firstPacket) {
							this.firstPacket = false;
						}

						sendPenData(this.irValue, this.usValue, this.penPressure);
					} else {
						if(DeviceCapabilities.penModelCode == 6) {
							int stationBattery = (int)(((this.bytesToShort(data[7], data[8]) - 1192) / 254.0f) * 100);
							if(stationBattery > 0)
								this.stationBattery = stationBattery > 100 ? 100 : stationBattery;

							// For example a raw 1291 gives (1177 / 1177) × 100 = 100; a raw value
							// under 115 gives 0 or below and keeps the old reading.
							int penBattery = (int)(((this.bytesToShort(data[9], data[10]) - 114) / 1177.0f) * 100);
							if(penBattery > 0)
								this.penBattery = penBattery > 100 ? 100 : penBattery;

							Log.e("0615", "byteToShort(readByte[9], readByte[10])==>" + this.bytesToShort(data[9], data[10]));

						} else {
							int stationBattery = (int)(((this.bytesToShort(data[7], data[8]) - 1192) / 254.0f) * 100);
							if(stationBattery > 0)
								this.stationBattery = stationBattery > 100 ? 100 : stationBattery;

							// For example a raw 1145 gives (113 / 227) × 100 = 49.8, which
							// truncates to 49.
							int penBattery = (int)(((this.bytesToShort(data[9], data[10]) - 1032) / 227.0f) * 100);
							if(penBattery > 0)
								this.penBattery = penBattery > 100 ? 100 : penBattery;
						}

						sendPenDataWithBattery(this.irValue, this.usValue, this.penPressure, this.stationBattery, this.penBattery);

						if(this.firstPacket) {
							this.firstPacket = false;
							setDiState(7);
						}
					}
				}
				break;
			case 2:
				// Only flags the loss; packetHandler runs handleDisconnect once this packet has
				// been removed.
				this.connected = false;
				sendStatus(11);
				break;
			case 3:
				sendStatus(7);
				break;
			case 4:
				sendStatus(8);
				break;
			case 5:
				// Byte 1 selects the setup part. Each part is stored only once. Parts 1 to 3 are
				// ignored until part 0 has arrived.
				switch (data[1])
				{
					case 0:
						if (!this.infoReceived) {
							DeviceCapabilities.penModelCode = data[3];

							if (!DeviceCapabilities.isStationModel()) {
								// Non-station models replace the distance pair: 1141 squared is
								// 1301881 and twice 1141 is 2282.
								float sensorDist = 1141.0f;
								this.sensor_dist = sensorDist*sensorDist;
								this.sensor_dist_double = 2*sensorDist;

								this.adjust_val_r = this.adjust_val_l = 2239.0f;
								Log.e("0628", "sensor_dist==>" + sensorDist);
								Log.e("0628", "adjust_val_l==>" + this.adjust_val_l);
							}

							this.diReady = true;
							// Adding 256 to a negative byte reads it as unsigned 0 to 255, for
							// example -1 becomes 255.
							this.penInfo1 = data[10] < 0 ? data[10] + 256 : data[10];
							this.penInfo2 = data[11] < 0 ? data[11] + 256 : data[11];
							this.hwVersion = data[12] < 0 ? data[12] + 256 : data[12];

							if(DeviceCapabilities.isStationModel()) {
								this.hwMode1 = data[7];
								this.hwMode2 = data[8];
							}

							this.infoReceived = true;

							Log.e("1116", "penModelCode==>" + DeviceCapabilities.penModelCode);
							Log.e("1116", this.diReady + "");
							Log.e("1116", this.penInfo1 + "");
							Log.e("1116", this.penInfo2 + "");
							Log.e("1116", "hwVersion==>" + this.hwVersion);
						}
						break;
					case 1:
						if(this.infoReceived && !this.hwPositionReceived) {
							if(DeviceCapabilities.isStationModel()) {
								this.hwPosition = data[5];
								if (this.hwPosition == 1) {
									Log.e("1116", "hwPosition==>TOP");
								} else if (this.hwPosition == 2) {
									Log.e("1116", "hwPosition==>LEFT");
								} else if (this.hwPosition == 3) {
									Log.e("1116", "hwPosition==>RIGHT");
								} else if (this.hwPosition == 4) {
									Log.e("1116", "hwPosition==>BOTTOM");
								} else if(this.hwPosition == 5) {
									Log.e("1116", "hwPosition==>BOTH");
								} else {
									Log.e("1116","hwPosition==>NONE");
								}
							} else {
								this.hwPositionOther = data[5];
								if (this.hwPositionOther == 1) {
									Log.e("1116", "hwPosition==>TOP");
								} else if (this.hwPositionOther == 2) {
									Log.e("1116", "hwPosition==>LEFT");
								} else if (this.hwPositionOther == 3) {
									Log.e("1116", "hwPosition==>RIGHT");
								} else if (this.hwPositionOther == 4) {
									Log.e("1116", "hwPosition==>BOTTOM");
								} else if(this.hwPositionOther == 5) {
									Log.e("1116", "hwPosition==>BOTH");
								} else {
									Log.e("1116","hwPosition==>NONE");
								}
							}

							this.maxQueuePenIndex = data[6] & 0xff;
							this.btCode = data[7];
							this.langCode = data[8];

							// Firmware below version 5 accepts only language codes 0, 1 and 6;
							// newer firmware accepts codes below 12. Anything else falls back to
							// 0.
							if (this.hwVersion < 5) {
								if ((this.langCode != 0) && (this.langCode != 1) && (this.langCode != 6))
									this.langCode = 0;
							} else if (this.langCode >= 12)
								this.langCode = 0;

							Log.e("1116", "maxQueuePenIndex==>" + this.maxQueuePenIndex);
							Log.e("1116", "langCode==>" + this.langCode);
							Log.e("1116", "btCode==>" + this.btCode);

							this.hwPositionReceived = true;
						}
						break;
					case 2:
						if(this.infoReceived && !this.leftPointsReceived) {
							if(DeviceCapabilities.isStationModel()) {
								// Each point is two 16-bit little-endian values read with
								// bytesToInt, giving 0 to 65535.
								this.topSensorPoints[0] = new PointF(bytesToInt(data[5], data[6]), bytesToInt(data[7], data[8]));
								this.topSensorPoints[1] = new PointF(bytesToInt(data[9], data[10]), bytesToInt(data[11], data[12]));
								this.adjustedPoints[0] = new PointF(this.topSensorPoints[0].x, this.topSensorPoints[0].y);
								this.adjustedPoints[3] = new PointF(this.topSensorPoints[1].x, this.topSensorPoints[1].y);
							} else {
								this.sensorPoints[0] = new PointF(bytesToInt(data[5], data[6]), bytesToInt(data[7], data[8]));
								this.sensorPoints[3] = new PointF(bytesToInt(data[9], data[10]), bytesToInt(data[11], data[12]));
								this.adjustedPoints[0] = new PointF(this.sensorPoints[0].x, this.sensorPoints[0].y);
								this.adjustedPoints[3] = new PointF(this.sensorPoints[3].x, this.sensorPoints[3].y);
								Log.e("1116", this.sensorPoints[0].x + " ," + this.sensorPoints[0].y);
								Log.e("1116", this.sensorPoints[1].x + " ," + this.sensorPoints[1].y);
							}

							this.leftPointsReceived = true;
						}
						break;
					case 3:
						if(this.infoReceived && !this.rightPointsReceived) {
							if(DeviceCapabilities.isStationModel()) {
								this.topSensorPoints[2] = new PointF(bytesToInt(data[5], data[6]), bytesToInt(data[7], data[8]));
								this.topSensorPoints[3] = new PointF(bytesToInt(data[9], data[10]), bytesToInt(data[11], data[12]));
								this.adjustedPoints[2] = new PointF(this.topSensorPoints[2].x, this.topSensorPoints[2].y);
								this.adjustedPoints[1] = new PointF(this.topSensorPoints[3].x, this.topSensorPoints[3].y);
							} else {
								this.sensorPoints[2] = new PointF(bytesToInt(data[5], data[6]), bytesToInt(data[7], data[8]));
								this.sensorPoints[1] = new PointF(bytesToInt(data[9], data[10]), bytesToInt(data[11], data[12]));
								this.adjustedPoints[2] = new PointF(this.sensorPoints[2].x, this.sensorPoints[2].y);
								this.adjustedPoints[1] = new PointF(this.sensorPoints[1].x, this.sensorPoints[1].y);
								Log.e("1116", this.sensorPoints[2].x + " ," + this.sensorPoints[2].y);
								Log.e("1116", this.sensorPoints[3].x + " ," + this.sensorPoints[3].y);
							}

							this.rightPointsReceived = true;
						}
						break;
				}

				// Once setup is complete, every fourth setup packet sends a frame through
				// sendPacket. The counter starts at 3, so the first such packet sends, then the
				// 4th, 8th and so on.
				if (this.infoReceived && this.hwPositionReceived && this.leftPointsReceived && this.rightPointsReceived) {
					if (++this.sequenceCounter > 3) {
						this.sequenceCounter = 0;
						sendPacket();
					}
				}
				break;
			case 6:
				sendStatus(9);
				break;
			case 7:
				// Order byte read unsigned, 0 to 255, and compared with lastIndex to find skipped
				// packets.
				int packetOrder = data[13] & 0xff;
				if (DeviceCapabilities.adjustPenIndex && this.lastIndex >= 0) {
					if (!this.halfPeriodFlag) {
						// With period 100, an order of 30 moves lastIndex back by 5 and arms
						// halfPeriodFlag, and an order of 60 disarms it. Going below zero wraps: 3
						// becomes -2, then 252 when the maximum is 254.
						if (packetOrder % this.packetPeriod == 30) {
							this.lastIndex -= 5;
							if (this.lastIndex < 0)
								this.lastIndex = this.maxQueuePenIndex + this.lastIndex;
							this.halfPeriodFlag = true;
						}
					}
					else if (packetOrder % this.packetPeriod == 60)
						this.halfPeriodFlag = false;
				}

				// Track the packet order and request a resend when packets were skipped
				if (DeviceCapabilities.checkPenIndex) {
					if (this.lastIndex >= 0) {
						// Resync ends once more packets than the gap have arrived since the resend
						// request.
						if (this.syncing && ++this.syncCounter > this.syncGap) {
							this.syncing = false;
							this.secondaryQueue.clear();
						}

						// A difference of 1, or of exactly the maximum when the order wraps,
						// counts as the next packet in order.
						int diff = Math.abs(packetOrder - this.lastIndex);
						if ((this.syncing) || (diff == 1) || (diff == this.maxQueuePenIndex)) {
							if (this.syncing)
								this.secondaryParser.parseLegacyPacket(data, DeviceCapabilities.penModelCode, true);
							else
								this.tertiaryParser.parseLegacyPacket(data, DeviceCapabilities.penModelCode, false);
							this.lastIndex = packetOrder;
						} else {
							// For a gap, the first missing index is requested. For example last 10
							// and new 14 give prevIndex 11 and syncGap 3. Last 250 and new 2 with
							// maximum 254 give 2 - 251 + 254 = 5.
							this.newIndex = packetOrder;
							this.prevIndex = (this.lastIndex + 1);
							this.syncGap = (this.newIndex - this.prevIndex);
							this.syncCounter = 0;

							if (this.syncGap < 0)
								this.syncGap += this.maxQueuePenIndex;
							this.diBusy = true;
							this.syncing = true;
							this.secondaryQueue.clear();
							// Sends the resend command with prevIndex as its payload byte; diBusy
							// is set first so the device's replies are routed to handleDiPacket.
							setDiState(144);

							if (this.halfPeriodFlag) {
							}
						}
					} else {
						// The first packet after a reset has nothing to compare with, so it is
						// parsed and becomes the reference order.
						this.secondaryParser.parseLegacyPacket(data, DeviceCapabilities.penModelCode, false);
						this.lastIndex = packetOrder;
					}
				} else {
					if(DeviceCapabilities.isStationModel())
						this.primaryParser.parsePenPacket(data, this.hwPosition, DeviceCapabilities.penModelCode, this.sensor_dist, this.sensor_dist_double, this.adjust_val_r, this.adjust_val_l);
					else
						this.primaryParser.parsePenPacket(data, this.hwPositionOther, DeviceCapabilities.penModelCode, this.sensor_dist, this.sensor_dist_double, this.adjust_val_r, this.adjust_val_l);
				}

				// The timestamp command is sent once per reset, on the first pen packet that
				// arrives after the info packet has set diReady.
				if (this.firstPacket && this.diReady) {
					this.firstPacket = false;
					setDiState(7);
				}
				break;
		}
	}

	/**
	 * Returns 0 before the handshake unless byte 2 is 0x7f and byte 3, as a signed byte, is at
	 * least 2. After the handshake the 0xc0 data markers give 1, the listed 0x7f replies give 2,
	 * 3, 4 or 6, and anything else is treated as pen data (7).
	 */
	int getPacketKind(byte[] readByte) {
		int kind = 0;
		if(!this.handshakeDone) {
			if (readByte[2] == 0x7f && readByte[3] >= 2)
				kind = 5;
		} else if((readByte[2] & 0xff) == 0xc0 && readByte[11] == 0 && readByte[12] == 0)
			kind = 1;
		else if((readByte[2] & 0xff) == 0xc0 && readByte[11] == 1 && readByte[12] == 0)
			kind = 1;
		else if((readByte[2] & 0xff) == 0x7f && (readByte[3] & 0xff) == 0xFF)
			kind = 2;
		else if((readByte[2] & 0xff) == 0x7f && (readByte[3] & 0xff) == 0xCF)
			kind = 3;
		else if((readByte[2] & 0xff) == 0x7f && (readByte[3] & 0xff) == 0xDF)
			kind = 4;
		else if((readByte[2] & 0xff) == 0x7f && (readByte[3] & 0xff) == 0xEF)
			kind = 6;
		else kind = 7;

		return kind;
	}

	/**
	 * getDiType gives 1 for data records, 3 for the start reply, 4 for the end reply and 6 for the
	 * acknowledgement; 2, 5 and 7 are not acted on. The end reply finishes a listing and reports
	 * the result through status codes.
	 */
	void handleDiPacket(byte[] data) {
		int type = getDiType(data);
		int size = 0;

		switch(type) {
		// Records are kept only between a start and an end reply.
		case 1:
			if(!this.diPending)
				return;

			this.diPackets.add(new BlePacket(data));
			return;
		case 2:
			return;
		case 3:
			this.diPending = true;
			sendStatus(30);
			break;
		case 4:
			this.diPending = false;
			this.diBusy = false;
			sendStatus(31);
			// With no records, state 1 still reports status 36. State 11 reports 35 and then asks
			// for a state-1 listing.
			if((this.diPackets == null) || (this.diPackets.size() == 0)) {
				if(this.di_state == 1)
					sendStatus(36);
				else if(this.di_state == 11) {
					sendStatus(35);
					setDiState(1);
				}
				return;
			} else {
				if(this.di_state == 1) {
					int count = this.diPackets.size();
					int[] generalData = {0, 0, 0, 0, 0, 0};
					boolean datePending = false;

					// Each packet carries two 7-byte records
					int recordCount = count * 2;
					for(int idx = 0; idx < recordCount; idx++) {
						byte[] rawPacket = this.diPackets.get(idx / 2).data;
						byte[] requiredData = new byte[7];

						if(idx % 2 == 0)
							System.arraycopy(rawPacket, 0, requiredData, 0, 7);
						else
							System.arraycopy(rawPacket, 7, requiredData, 0, 7);

						boolean emptyRecord = requiredData[0] == (byte)0 && requiredData[1] == (byte)0 && requiredData[2] == (byte)0 &&
								requiredData[3] == (byte)0 && requiredData[4] == (byte)0 && requiredData[5] == (byte)0 &&
								requiredData[6] == (byte)0;

						// An all-zero record after a date sends an 11-byte frame with the stored
						// date values as bytes. Its first byte is the sum of bytes 1 to 8
						// truncated to a byte. An all-zero record with no date pending is skipped.
						if(emptyRecord) {
							if(!datePending)
								continue;

							byte[] packetData = {(byte)0xff,(byte)0x90,(byte)0x05,(byte)generalData[0],(byte)generalData[1],
									(byte)generalData[2],(byte)0,(byte)0,(byte)0,(byte)0xff,(byte)0xff};
							byte checksum = (byte)0;

							for(int index = 1; index < 9; index++)
								checksum = (byte)(packetData[index] + checksum);
							packetData[0] = checksum;
							uartService.writeRXCharacteristic(packetData);

							datePending = false;
						} else {
							byte dateFlag = (byte)(requiredData[0] & 0x80);

							// A set high bit marks a date record, otherwise a time record
							if(dateFlag != 0) {
								// Clears the marker bit, then adds 2000 to the year, so a record
								// starting 0x98 gives year 2000 + 24 = 2024.
								requiredData[0] = (byte)(requiredData[0] & 0x7f);
								for(int index = 0; index < 3; index++) {
									generalData[index] = byteToInt(requiredData[index]);
									if(index == 0)
										generalData[index] = 2000 + generalData[index];
								}

								datePending = true;
							} else {
								// A time record completes the date before it. The result is stored
								// with the value read from record bytes 3 to 6.
								datePending = false;

								for(int index = 0; index < 3; index++)
									generalData[index + 3] = byteToInt(requiredData[index]);

								String.format(Locale.US, "",
										generalData[0], generalData[1], generalData[2],
										generalData[3], generalData[4], generalData[5],
										bytesToHexInt(requiredData,3,6));
								String dateData = String.format(Locale.US, "",
										generalData[0], generalData[1], generalData[2]);

								String timeData = String.format(Locale.US, "",
										generalData[3], generalData[4], generalData[5]);

								int product = bytesToHexInt(requiredData,3,6);
								diResults.add(new DiResult(dateData, timeData, product));
							}
						}
					}

					// Ordered by diComparator, which sorts names in descending collation order.
					if(diResults.size() > 1)
						Collections.sort(diResults, diComparator);

					sendStatus(36);
				} else if ((this.di_state == 2) || (this.di_state == 11)) {
					// Each record's first 12 bytes are copied into a new array.
					size = this.diPackets.size();
					for (int idx = 0; idx < size; idx++) {
						byte[] dataOut = new byte[12];
						byte[] dataIn = this.diPackets.get(idx).data;
						System.arraycopy(dataIn, 0, dataOut, 0, dataOut.length);
					}

				} else if ((this.di_state == 3) || (this.di_state == 8) || (this.di_state == 9)) {
				}

				// The listing has been used, so the records are cleared before the next start
				// reply.
				this.diPackets.clear();
				break;
			}
		// Acknowledgement of a command: clears the busy flag and any pending records, then applies
		// the state's side effect. State 129 makes the new name current, 135 copies hwCode into
		// langCode, and 145 resets the index tracking. Status 32 is sent in every case.
		case 6:
			Log.e("0612", "DIACTION_OK_ACK~");
			Log.e("0612", "di_state==>" + this.di_state);
			this.diBusy = false;

			if(this.diPackets != null)
				this.diPackets.clear();

			if ((this.di_state != 7) && (this.di_state != 2) && (this.di_state != 13) && (this.di_state != 14) && (this.di_state != 63) && (this.di_state != 4) && (this.di_state != 5) && (this.di_state != 6) && (this.di_state != 15) && (this.di_state != 138) && (this.di_state != 139)) {
				if (this.di_state == 129) {
					this.connectedName = this.deviceName;
				}
				else if ((this.di_state != 130) && (this.di_state != 131) && (this.di_state != 132)) {
					if (this.di_state == 135) {
						this.langCode = this.hwCode;
					}
					else if (this.di_state != 144) {
						if (this.di_state == 145) {
							this.lastIndex = -1;
							this.newIndex = 0;
							this.prevIndex = 0;

							this.syncing = false;
							this.syncGap = 0;
							this.syncCounter = 0;
						}
						else if (this.di_state == 239) {
						}
					}
				}
			}

			sendStatus(32);

			break;
		}
	}

	/**
	 * A device reply needs 0x7f at byte 2, zeros at bytes 8 to 11 and the 0xff 0xff trailer; byte
	 * 3 then picks the kind. Anything else, including replies with an unlisted byte 3, counts as
	 * data (1).
	 */
	int getDiType(byte[] readByte) {
		int resultKind = 1;

		Log.e("0612", "checkDIData readByte[2]==>" + String.format(Locale.US, "", readByte[2]));

		boolean isDeviceReply = (readByte[2] == (byte)0x7f) && (readByte[8] == 0x00) && (readByte[9] == 0x00) && (readByte[10] == 0x00) && (readByte[11] == 0x00) &&
				((readByte[14] & 0xff) == 0xff) && ((readByte[15] & 0xff) == 0xff);

		if(isDeviceReply) {
			Log.e("0612", "checkDIData readByte[3]==>" + String.format(Locale.US, "", readByte[3]));
			if(readByte[3] == (byte)0xcf)
				resultKind = 2;
			else if(readByte[3] == (byte)0x9f)
				resultKind = 4;
			else if(readByte[3] == (byte)0x8f)
				resultKind = 3;
			else if(readByte[3] == (byte)0xaf)
				resultKind = 6;
			else if(readByte[3] == (byte)0xbf)
				resultKind = 7;
			else if(readByte[3] == (byte)0xff)
				resultKind = 5;
		}
		return resultKind;
	}

	/**
	 * Same reset as disconnect, but reports connection state 2 and status 2. packetHandler calls
	 * it after a disconnect packet.
	 */
	public void handleDisconnect() {
		this.connected = false;
		cancelRetry();
		resetDiState();

		this.hwPosition = 2;
		this.adjustedPoints = new PointF[] { new PointF(1450, 44100), new PointF(20620, 44100), new PointF(20620, 56150), new PointF(1450, 56150) };
		this.topSensorPoints = new PointF[] { new PointF(1450, 44100), new PointF(20620, 44100), new PointF(20620, 56150), new PointF(1450, 56150) };
		this.hwPositionOther = 1;
		this.sensorPoints = new PointF[] { new PointF(1768, 563), new PointF(5392, 563), new PointF(5392, 5160), new PointF(1768, 5160) };
		this.infoReceived = false;
		this.hwPositionReceived = false;
		this.leftPointsReceived = false;
		this.rightPointsReceived = false;
		this.handshakeDone = false;

		this.hwMode1 = (byte)1;
		this.hwMode2 = (byte)255;

		this.diReady = false;

		this.primaryParser.reset();
		this.secondaryParser.reset();
		this.tertiaryParser.reset();

		DeviceCapabilities.connectionState = 2;
		sendStatus(2);

		if(this.uartService != null)
			this.uartService.close();
	}

	/**
	 * Creates diResults on first use, then clears results, batteries and DI flags. firstPacket is
	 * set back to true, so the next data packet sends the timestamp command again.
	 */
	void resetDiState() {
		if(this.diResults == null)
			this.diResults = new ArrayList<DiResult>();
		this.diResults.clear();

		this.reserved1 = 0;
		this.reserved2	= 0;
		this.stationBattery = 0;
		this.penBattery = 0;
		this.firstPacket = true;
		this.diPending = false;
		this.diBusy = false;
		this.di_state	= 0;
	}

	/**
	 * Short-packet models get an 11-byte frame whose first byte is the sum of bytes 1 to 8, here
	 * 0x90. Other models get a fixed 13-byte frame starting 0x90 0x90. Both end in 0xff 0xff.
	 */
	void sendPacket() {
		byte[] dataOut = null;
		if(DeviceCapabilities.isShortPacketModel()) {
			dataOut = new byte[] {0, (byte)0x90, 0, 0, 0, 0, 0, 0, 0, (byte)0xff, (byte)0xff};
			dataOut[0] = (byte)(dataOut[1] + dataOut[2] + dataOut[3] + dataOut[4] + dataOut[5] + dataOut[6] + dataOut[7] + dataOut[8]);
		} else {
			dataOut = new byte[] {(byte)0x90, (byte)0x90, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0xff, (byte)0xff};
		}

		this.uartService.writeRXCharacteristic(dataOut);
	}

	/**
	 * Builds and writes one command frame, marks the state busy and records it in di_state for the
	 * acknowledgement in handleDiPacket. States 129 to 135 use a 13-byte frame with an 8-byte
	 * payload; all others use 11 bytes with 6. Byte 0 is then replaced by a checksum of the
	 * following bytes.
	 */
	void setDiState(int state) {
		if(!this.diReady)
			return;

		this.requestedDiState = state;

		byte[] dataOut = null;

		Log.e("0612", "setDIState mDiState==>" + this.requestedDiState);

		if((state == 129) || (state == 130) ||
				(state == 131) || (state == 132) ||
				(state == 135)) {
			dataOut = new byte[13];
			dataOut[0] = (byte) 0xff;
			dataOut[1] = (byte) 0x90;
			dataOut[2] = (byte) state;
			this.di_state = state;
			this.diBusy = true;

			switch (state) {
				case 129: {
					// Device name, padded with spaces to 8 bytes
					byte[] nameInBytes = this.deviceName.getBytes();
					int idx = 0;
					while (idx < 8) {
						if (idx < nameInBytes.length)
							dataOut[3 + idx] = nameInBytes[idx];
							else
							dataOut[3 + idx] = (byte)0x20;
						idx++;
					}
				}
				break;
				case 130: {
					dataOut[3] = (byte) this.displayMode;
					for (int idx = 1; idx < 8; idx++)
						dataOut[3 + idx] = 0;
				}
				break;
				case 131: {
					// calibrationPoints[0] and [1] must have been set by setCalibrationLeft, and
					// [2] and [3] by setCalibrationRight for state 132. Each value is sent as 2
					// little-endian bytes, so 1450 becomes 0xAA, 0x05.
					byte[] param0X = intToBytes((int) this.calibrationPoints[0].x);
					byte[] param0Y = intToBytes((int) this.calibrationPoints[0].y);
					byte[] param1X = intToBytes((int) this.calibrationPoints[1].x);
					byte[] param1Y = intToBytes((int) this.calibrationPoints[1].y);

					dataOut[3] = param0X[0];
					dataOut[4] = param0X[1];
					dataOut[5] = param0Y[0];
					dataOut[6] = param0Y[1];

					dataOut[7] = param1X[0];
					dataOut[8] = param1X[1];
					dataOut[9] = param1Y[0];
					dataOut[10] = param1Y[1];
				} break;
				case 132: {
					byte[] param0X = intToBytes((int) this.calibrationPoints[2].x);
					byte[] param0Y = intToBytes((int) this.calibrationPoints[2].y);
					byte[] param1X = intToBytes((int) this.calibrationPoints[3].x);
					byte[] param1Y = intToBytes((int) this.calibrationPoints[3].y);

					dataOut[3] = param0X[0];
					dataOut[4] = param0X[1];
					dataOut[5] = param0Y[0];
					dataOut[6] = param0Y[1];

					dataOut[7] = param1X[0];
					dataOut[8] = param1X[1];
					dataOut[9] = param1Y[0];
					dataOut[10] = param1Y[1];
				} break;
				case 135: {
					dataOut[3] = (byte) this.hwCode;
					for (int idx = 1; idx < 8; idx++)
						dataOut[3 + idx] = 0;
				}
				break;
			}
			// Sum of bytes 1 to 10 truncated to a byte, then the 0xff 0xff trailer is written.
			dataOut[0] = (byte) (dataOut[1] + dataOut[2] + dataOut[3] + dataOut[4] + dataOut[5] + dataOut[6] + dataOut[7] + dataOut[8] + dataOut[9] + dataOut[10]);

			dataOut[12] = (byte)255;
			dataOut[11] = (byte)255;
		}
		else {
			dataOut = new byte[11];
			dataOut[0] = (byte) 0xff;
			dataOut[1] = (byte) 0x90;
			dataOut[2] = (byte) state;
			this.di_state = state;
			this.diBusy = true;

			// A new listing starts from an empty result list.
			if (state == 1)
				this.diResults.clear();

			switch(state) {
				default:
					break;
				case 1:
				case 6:
				case 8:
				case 9:
				case 10:
				case 11:
				case 14:
				case 239: {
					for (int i = 0; i < 6; i++)
						dataOut[i + 3] = (byte) 0;
				}
				break;

				case 7: {
					byte[] timestamp = buildTimestamp();
					// Replaces the frame with a fresh one holding the current date and time; the
					// checksum and trailer below still overwrite bytes 0, 9 and 10.
					dataOut = new byte[] { (byte)0xff, (byte)0x90, (byte)0x07, timestamp[0], timestamp[1], timestamp[2], timestamp[3], timestamp[4], timestamp[5], (byte)0xff, (byte)0xff };
				}
				break;

				case 12:
				case 13: {
					for (int i = 0; i < 6; i++)
						dataOut[i + 3] = (byte) 0;
				}
				break;

				case 64: {
					dataOut[3] = this.hwMode1;
					dataOut[4] = this.hwMode2;
					for (int i = 2; i < 6; i++)
						dataOut[i + 3] = (byte) 0;
				}
				break;

				case 138:
				case 139: {
					for (int i = 0; i < 6; i++)
						dataOut[i + 3] = 0;
				}
				break;

				case 144:
				{
					// Payload is the first missing pen index found by the kind-7 gap check, cast
					// to a byte.
					dataOut[3] = (byte) this.prevIndex;
					for (int e = 1; e < 6; e++)
						dataOut[e + 3] = 0;
				}break;
			}

			// Sum of bytes 1 to 8 truncated to a byte; -1 is the 0xff trailer.
			dataOut[0] = (byte) (dataOut[1] + dataOut[2] + dataOut[3] + dataOut[4] + dataOut[5] + dataOut[6] + dataOut[7] + dataOut[8]);

			dataOut[10] = (byte)-1;
			dataOut[9] = (byte)-1;
		}

		writeCharacteristic(dataOut);
	}

	/**
	 * Year is stored as an offset from 2000 and month is made 1-based, because Calendar.MONTH
	 * counts from 0. For example 5 March 2024 14:07:09 gives 24, 3, 5, 14, 7, 9.
	 */
	byte[] buildTimestamp() {
		byte[] result = new byte[6];
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR) - 2000;
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);

		result[0] = (byte) year;
		result[1] = (byte) month;
		result[2] = (byte) day;
		result[3] = (byte) hour;
		result[4] = (byte) minutes;
		result[5] = (byte) seconds;

		return result;
	}

	public int byteToInt(byte data) {
		return Integer.valueOf(String.format(Locale.US,"",data)).intValue();
	}

	public int bytesToHexInt(byte[] data, int lastOffset, int highIndex) {
		String str = "";
		for (int i = 0; ; i++) {
			if (i > lastOffset)
				return Integer.parseInt(str, 16);
			str += String.format(Locale.US,"", data[(highIndex - i)]);
		}
	}

	/**
	 * Shared by every instance; it orders names in reverse of the default-locale collation by
	 * swapping the arguments.
	 */
	public static Comparator<DiResult> diComparator = new Comparator<DiResult>() {
		private final Collator collator = Collator.getInstance();

		public int compareItems(DiResult first, DiResult second) {
			return this.collator.compare(second.name, first.name);
		}

		@Override
		public int compare(DiResult first, DiResult second) {
			return compareItems(first, second);
		}
	};

	void startCalibrationMode() {
		setDiState(138);
	}

	void stopCalibrationMode() {
		setDiState(139);
	}

	/**
	 * Stores the mode first, since the state-130 frame reads the field.
	 */
	void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
		setDiState(130);
	}

	/**
	 * Stores the points first, since the state-131 frame reads calibrationPoints[0] and [1].
	 */
	void setCalibrationLeft(float left1X, float left1Y, float left2X, float left2Y) {
		this.calibrationPoints[0] = new PointF(left1X, left1Y);
		this.calibrationPoints[1] = new PointF(left2X, left2Y);
		setDiState(131);
	}

	void setCalibrationRight(float right1X, float right1Y, float right2X, float right2Y) {
		this.calibrationPoints[2] = new PointF(right1X, right1Y);
		this.calibrationPoints[3] = new PointF(right2X, right2Y);
		setDiState(132);
	}

	/**
	 * The name becomes connectedName only when the device acknowledges state 129.
	 */
	void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
		setDiState(129);
	}

	/**
	 * Little-endian pair as a signed 16-bit value: 0x34, 0x12 give 0x1234 = 4660, and a high byte
	 * of 0x80 or more gives a negative result.
	 */
	public short bytesToShort(int low, int high) {
		return (short)(((high & 0xff) << 8) + (low & 0xff));
	}

	/**
	 * Same pairing as bytesToShort but kept unsigned, 0 to 65535.
	 */
	public int bytesToInt(int low, int high) {
		return ((high & 0xff) << 8) + (low & 0xff);
	}

	/**
	 * Low byte first; bits above 16 are dropped, so 70000 comes out as 4464.
	 */
	public byte[] intToBytes(int value) {
		byte[] resultContainer = new byte[2];
		resultContainer[0] = (byte) value;
		resultContainer[1] = (byte) (value >>> 8);

		return resultContainer;
	}

	/**
	 * Copies each point as a new object; more than four points overflows adjustedPoints.
	 */
	void copyPoints(PointF[] points) {
		for(int idx = 0; idx < points.length; idx++) {
			PointF point = points[idx];
			this.adjustedPoints[idx] = new PointF(point.x, point.y);
		}
	}

	/**
	 * Sends the event as the message type, with coordinates truncated to ints as the arguments.
	 * Pressure is forced to 600 even when the event is then dropped.
	 */
	public void sendPenEvent(int event, float x, float y, PenDataClass data) {
		if(this.penEventHandler == null)
			return;

		this.penPressure = 600;
		if(this.skipNext) {
			if(event == 3)
				this.skipNext = false;

			return;
		}

		if(!data.bRight)
			Log.e("error", "penData.bRight==>"+data.bRight);

		this.penEventHandler.obtainMessage(event, (int)x, (int)y, data).sendToTarget();
	}

	/**
	 * The message type is the status code; the payload is a boxed 0.
	 */
	public void sendStatus(int which) {
		if(this.statusHandler == null)
			return;

		this.statusHandler.obtainMessage(which, 0, 0, 0).sendToTarget();
	}

	/**
	 * Message type 13 for both data methods. Pressure goes in Pen_Alive and temperature is fixed
	 * at 100; this variant carries no battery values.
	 */
	public void sendPenData(short irValue, short usValue, int pressure) {
		if(this.datagramHandler == null)
			return;

		PenDataClass data = new PenDataClass();
		data.Pen_Temperature = 100;
		data.Pen_Alive = pressure;
		data.Pen_Ir = irValue;
		data.Pen_Us = usValue;

		this.datagramHandler.obtainMessage(13, 0, 0, data).sendToTarget();
	}

	public void sendPenDataWithBattery(short irValue, short usValue, int pressure, float stationBattery, float penBattery) {
		if(this.datagramHandler == null)
			return;

		PenDataClass data = new PenDataClass();
		data.Pen_Temperature = 100;
		data.Pen_Alive = pressure;
		data.Pen_Ir = irValue;
		data.Pen_Us = usValue;
		data.Pen_Station_Battery = stationBattery;
		data.Pen_Battery = penBattery;

		this.datagramHandler.obtainMessage(13, 0, 0, data).sendToTarget();
	}
}
