/*
 * Owns the single BluetoothGatt for one Uno and hands itself to clients through LocalBinder.
 * initialize must run first to get the adapter; connect then opens or reuses the GATT link, and
 * the callback reports connection, discovery, reads and notifications as package-local broadcasts.
 * Outgoing frames are written one at a time: writeFrames starts the chain, each successful
 * onCharacteristicWrite sends the next frame, and a failed write, a disconnect or handleTimeout
 * empties the queue. pendingFrames also serves as the lock for writing and writeTarget, because
 * GATT callbacks and commands may run on different threads.
 */
package com.velvotor.delta.unolib.application;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velvotor.delta.unolib.constant.UnoUuids;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * The bound service that holds the GATT connection to one Uno. It writes command frames one at a
 * time and turns GATT callbacks into the ble.action.* broadcasts that BleClient reads.
 */
public class UnoBleService extends Service {

    private final IBinder binder = new LocalBinder();
    /**
     * Frames waiting to be written; this queue is also the monitor that guards writing and
     * writeTarget.
     */
    private final Queue<byte[]> pendingFrames = new ArrayDeque<>();
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private String address;
    /**
     * Characteristic that every queued frame is written to; each writeFrames call replaces it.
     */
    private BluetoothGattCharacteristic writeTarget;
    /**
     * True while a frame write is outstanding, so that new frames are appended to the queue
     * instead of starting a second write.
     */
    private boolean writing;

    public class LocalBinder extends Binder {
        public UnoBleService getService() {
            return UnoBleService.this;
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("ble.action.GATT_CONNECTED", null);
                // Services are discovered right after connecting, and the commander can find the
                // Uno characteristic only after GATT_SERVICES_DISCOVERED.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Frames queued for the lost link are dropped so they are not written after a
                // reconnect.
                synchronized (pendingFrames) {
                    pendingFrames.clear();
                    writing = false;
                }
                broadcast("ble.action.GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("ble.action.GATT_SERVICES_DISCOVERED", null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // This older callback form passes the characteristic's current value on, so both forms
            // broadcast the same way.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Failed reads are dropped without a broadcast.
                broadcast("ble.action.DATA_AVAILABLE", value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications arrive here once setCharacteristicNotification has enabled them; both
            // overloads send DATA_CHANGED with the notified bytes.
            broadcast("ble.action.DATA_CHANGED", characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            broadcast("ble.action.DATA_CHANGED", value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The write is confirmed, so the next queued frame goes out; writeNext clears
                // writing when the queue is empty.
                writeNext();
            } else {
                // A failed write drops every queued frame and leaves writing false, so the next
                // writeFrames starts a new chain.
                synchronized (pendingFrames) {
                    pendingFrames.clear();
                    writing = false;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here frees the connection. address is kept, but with gatt null the next connect
        // opens a new GATT connection instead of reconnecting.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // adapter stays null when the system has no Bluetooth manager, and connect then always
        // returns false.
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /**
     * Connects to the Uno at this address, or reconnects the connection made before.
     */
    public boolean connect(String address) {
        if (adapter == null || address == null) {
            return false;
        }
        // With the same address and an open gatt, gatt.connect() reconnects instead of creating a
        // second connection.
        if (gatt != null && address.equals(this.address)) {
            return gatt.connect();
        }
        this.address = address;
        // autoConnect false asks for a direct connection now rather than waiting for the device to
        // appear.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
        return gatt != null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // The list is empty before connect and after unbind, which makes findService return null.
        return gatt == null ? Collections.<BluetoothGattService>emptyList() : gatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null) {
            return;
        }
        // Enabling locally only routes notifications to the callback; the descriptor write below
        // is what asks the device to send them.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UnoUuids.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (gatt != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Queues the frames of one command; BLE allows one write at a time, so each next frame goes
     * out when the last one is confirmed.
     */
    boolean writeFrames(BluetoothGattCharacteristic characteristic, List<byte[]> frames) {
        if (gatt == null) {
            return false;
        }
        synchronized (pendingFrames) {
            writeTarget = characteristic;
            pendingFrames.addAll(frames);
            // If a write is outstanding, the frames wait in the queue; otherwise writeNext starts
            // at once and its result is returned.
            return writing || writeNext();
        }
    }

    private boolean writeNext() {
        synchronized (pendingFrames) {
            byte[] frame = pendingFrames.poll();
            // writing tracks whether a frame was taken, so an empty queue ends the chain.
            writing = frame != null;
            if (frame == null || gatt == null) {
                // Having nothing to write counts as success.
                return true;
            }
            writeTarget.setValue(frame);
            writeTarget.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // writeCharacteristic returns false when the stack rejects the write, for example
            // while another GATT operation is pending. No callback follows in that case, so the
            // queue is cleared here.
            if (!gatt.writeCharacteristic(writeTarget)) {
                pendingFrames.clear();
                writing = false;
                return false;
            }
            return true;
        }
    }

    /**
     * After a command got no answer in time: drop what is still queued and the chain in progress.
     */
    public void handleTimeout() {
        synchronized (pendingFrames) {
            pendingFrames.clear();
            writing = false;
        }
        // Also clears the commander's chain state, so the next command does not start with a
        // half-collected list or a pending config.
        UnoBleCommander.resetChains();
    }

    private void broadcast(String action, byte[] value) {
        Intent intent = new Intent(action);
        // Limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        if (value != null) {
            // A value counts as a frame only when byte 0 is the marker and byte 19 matches the CRC
            // of bytes 0 to 18; anything shorter than 20 bytes fails.
            boolean framed = UnoBleCommander.checkCrc(value, UnoBleCommander.FRAME_SIZE - 1);
            // Frames that fail the check get -1 for burst and length, and they carry no
            // EXTRA_DATA.
            int length = framed ? value[4] & 0xFF : -1;
            intent.putExtra("ble.EXTRA_BYTES", value);
            intent.putExtra("ble.EXTRA_DATA_BURST", framed ? value[3] & 0xFF : -1);
            intent.putExtra("ble.EXTRA_DATA_LENGTH", length);
            // Keeps the String constructor inside the payload area, since a length over 14 would
            // read past it. For [3] = 1 and [4] = 6, the broadcast carries burst 1, length 6, and
            // the 6 bytes from offset 5 as text.
            if (framed && length <= UnoBleCommander.PAYLOAD_SIZE) {
                intent.putExtra("ble.EXTRA_DATA", new String(value, 5, length, StandardCharsets.UTF_8));
            }
        }
        sendBroadcast(intent);
    }
}
