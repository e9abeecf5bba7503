package com.jalvelin.ebeam.pen.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bluetooth UART Service Layer
 *
 * This service handle all the communication between the Android system and
 * BLE Module.  It provides method to check for supported services, enable
 * notifications on the TX Characteristic and also  write data to the RX 
 * Characteristic
 *
 */
public class UartService extends Service {
    private final static String TAG = "UartService";

    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothGatt bluetoothGatt;
    private String deviceAddress;  

    // Code to manage Service lifecycle.
    @Override
    public boolean onUnbind(Intent intent) {
        // Releasing the GATT on unbind also clears deviceAddress, so the next connect() opens a
        // fresh connection instead of reusing a closed one.
        close();
        return super.onUnbind(intent);
    } 
    
    /**
     * Hands out this service instance directly, so it only works for clients bound in the same
     * process.
     */
    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    public final static String 
                            ACTION_GATT_CONNECTED = "com.pnf.bt.lib.nrfUART.ACTION_GATT_CONNECTED",
                            ACTION_GATT_DISCONNECTED = "com.pnf.bt.lib.nrfUART.ACTION_GATT_DISCONNECTED",
                            ACTION_GATT_SERVICES_DISCOVERED = "com.pnf.bt.lib.nrfUART.ACTION_GATT_SERVICES_DISCOVERED",
                            ACTION_GATT_RSSI = "com.nordicsemi.nrfUART.ACTION_GATT_RSSI",
                            ACTION_DATA_AVAILABLE = "com.pnf.bt.lib.nrfUART.ACTION_DATA_AVAILABLE",
                            EXTRA_DATA = "com.pnf.bt.lib.nrfUART.EXTRA_DATA",
                            DEVICE_DOES_NOT_SUPPORT_UART = "com.pnf.bt.lib.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * CCCD is the standard Client Characteristic Configuration descriptor. In the UART service
     * this side writes RX_CHAR_UUID and receives notifications on TX_CHAR_UUID.
     */
    public static final UUID    TX_POWER_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb"),
                                TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb"),
                                CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                                FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"),
                                DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                                RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
                                RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                                TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    TimerTask timerTask = null;
    Timer     timer     = null;

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered, callbacks will be set.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is ignored. Connecting and disconnecting states are not
            // broadcast at all.
            if (newState == BluetoothProfile.STATE_CONNECTED) { // Device connected
                broadcastAction(ACTION_GATT_CONNECTED);
                // Discovery starts as soon as the link is up. RX/TX lookups in
                // enableTXNotification and writeRXCharacteristic only find the service after
                // ACTION_GATT_SERVICES_DISCOVERED.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // Device disconnected
                broadcastAction(ACTION_GATT_DISCONNECTED);
            }
        }
        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so listeners get no signal either way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // All services have been discovered, we can start receiving and transmitting now.
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
            }
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // TX notifications arrive here with no status, so they are always forwarded.
            broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
        }
        
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastRssi(ACTION_GATT_RSSI, rssi);
            }
        }
    };
    
    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only a TX characteristic value is attached. Reads of any other characteristic produce an
     * intent with no EXTRA_DATA.
     */
    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    /**
     * Broadcast rssi
     * @param action
     * @param rssi
     */
    private void broadcastRssi(String action, int rssi) {
        Intent intent = new Intent(action);
        // EXTRA_DATA holds an int here but a byte[] in data broadcasts, so receivers must check
        // the action before reading it.
        intent.putExtra(EXTRA_DATA, rssi);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
    * Initializes a reference to the local Bluetooth adapter.
    * @return Return true if the initialization is successful.
    */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }

        // The adapter is fetched again on every call. Classic discovery is cancelled because it
        // slows down connection attempts.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        
        mBluetoothAdapter.cancelDiscovery();
        return true;
    }

    /**
     * Connect to the BLE Device specified by the given address. This gets
     * called as result of the scan.
     *
     * @param address - the address of the device
     * @return Return true if the connection is initiated successfully. The
     *         connection result is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }

        // Previously connected device? Try re-connecting.
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            if (bluetoothGatt.connect()) {
                return true;
            }
            return false;
        }
        
        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // A link to another device is let go first, so its GATT client does not stay registered.
        close();
        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        // Returning true only means the attempt started. The outcome arrives later in
        // onConnectionStateChange.
        deviceAddress = address;
        return true;
    }

    /**
     * The GATT object is kept, so connect() with the same address can reconnect. close() is what
     * releases it.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.disconnect();
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }
    

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.readCharacteristic(characteristic);
    }
    
    /**
     * Enable TXNotification
     */
    public void enableTXNotification() {
        if (bluetoothGatt == null) {
            return;
        }
        BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            logError("Rx service not found!");
            broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            logError("Tx charateristic not found!");
            broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        bluetoothGatt.setCharacteristicNotification(TxChar,true);
        
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Sends the whole array as one characteristic write. It is a silent no-op without a GATT and
     * broadcasts DEVICE_DOES_NOT_SUPPORT_UART if the service or characteristic is missing.
     */
    public void writeRXCharacteristic(byte[] value) {
        if (bluetoothGatt == null) {
            return;
        }
        BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);
        logError("mBluetoothGatt null"+ bluetoothGatt);
        if (RxService == null) {
            logError("Rx service not found!");
            broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            logError("Rx charateristic not found!");
            broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        RxChar.setValue(value);
        bluetoothGatt.writeCharacteristic(RxChar);
    }
    
    private void logError(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> 
        getSupportedGattServices() {
        // Returns null rather than an empty list when there is no GATT.
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    private final IBinder binder = new LocalBinder();
  

}
