/*
 * Holds a location-beacon packet that cannot be changed once built. Its unique key is its type
 * plus the device id, so later packets from the same device replace earlier ones. locationId and
 * txPower are stored as received.
 */
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.recognition.utils.DeviceId;

/**
 * A location beacon's packet.
 */
public class EstimoteLocation implements Packet {

    public final DeviceId id;
    public final int rssi;
    public final byte locationId;
    public final int txPower;

    public EstimoteLocation(DeviceId id, int rssi, byte locationId, int txPower) {
        this.id = id;
        this.rssi = rssi;
        this.locationId = locationId;
        this.txPower = txPower;
    }

    @Override
    public String getUniqueKey() {
        return getType() + ":" + id;
    }

    @Override
    public PacketType getType() {
        return PacketType.ESTIMOTE_LOCATION;
    }
}
