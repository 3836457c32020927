package com.renbevik.dhvac.unosense.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for an iBeacon, a device that can't be had here: every advertising interval it hands
 * its iBeacon frame (UUID, major, minor, measured power) to the LE scans running on Robolectric's
 * scanner shadow, at an RSSI that can change, until it falls silent.
 */
public class SimulatedBeacon {

    private static final long ADVERTISING_INTERVAL_MILLIS = 500;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] record;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int rssi;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            ScanRecord scanRecord = ScanRecord.parseFromBytes(record);
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos()));
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MILLIS);
        }
    };

    public SimulatedBeacon(BluetoothAdapter adapter, String address, UUID uuid, int major, int minor, int measuredPower) {
        this.adapter = adapter;
        this.device = adapter.getRemoteDevice(address);
        ByteBuffer frame = ByteBuffer.allocate(30);
        frame.put(new byte[]{2, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        frame.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        frame.putShort((short) major).putShort((short) minor).put((byte) measuredPower);
        this.record = frame.array();
    }

    public SimulatedBeacon advertise(int rssi) {
        this.rssi = rssi;
        main.removeCallbacks(advertise);
        main.post(advertise);
        return this;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void fallSilent() {
        main.removeCallbacks(advertise);
    }
}
