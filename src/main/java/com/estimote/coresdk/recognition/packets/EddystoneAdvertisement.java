/*
 * Wraps a raw EID frame before lookup. Equality and hash use only the eid bytes, so frames from
 * different addresses or with different signal strength become one entry in a hash set or map.
 */
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.internal.util.bytes.ByteSlice;
import com.estimote.coresdk.recognition.utils.MacAddress;

/**
 * An Eddystone EID frame not yet looked up. Equal advertisements share one lookup.
 */
public class EddystoneAdvertisement {

    public final MacAddress macAddress;
    public final byte txPower;
    public final int rssi;
    public final ByteSlice eid;

    public EddystoneAdvertisement(MacAddress macAddress, byte txPower, int rssi, ByteSlice eid) {
        this.macAddress = macAddress;
        this.txPower = txPower;
        this.rssi = rssi;
        this.eid = eid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EddystoneAdvertisement && eid.equals(((EddystoneAdvertisement) o).eid);
    }

    @Override
    public int hashCode() {
        return eid.hashCode();
    }
}
