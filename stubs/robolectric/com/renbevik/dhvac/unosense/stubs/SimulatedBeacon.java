package com.renbevik.dhvac.unosense.stubs;

import android.bluetooth.BluetoothAdapter;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Stand-in for an iBeacon, a device that can't be had here: it advertises its iBeacon frame (UUID,
 * major, minor, measured power) to the running LE scans, at an RSSI that can change, until it
 * falls silent.
 */
public class SimulatedBeacon {

    private final Advertiser advertiser;

    public SimulatedBeacon(BluetoothAdapter adapter, String address, UUID uuid, int major, int minor, int measuredPower) {
        ByteBuffer frame = ByteBuffer.allocate(30);
        frame.put(new byte[]{2, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        frame.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        frame.putShort((short) major).putShort((short) minor).put((byte) measuredPower);
        advertiser = new Advertiser(adapter, adapter.getRemoteDevice(address), frame.array());
    }

    public SimulatedBeacon advertise(int rssi) {
        advertiser.start(rssi);
        return this;
    }

    public void setRssi(int rssi) {
        advertiser.setRssi(rssi);
    }

    /**
     * No lost-match callback is ever sent; a scan set up to report lost matches would get one on a
     * device.
     */
    public void fallSilent() {
        advertiser.stop();
    }
}
