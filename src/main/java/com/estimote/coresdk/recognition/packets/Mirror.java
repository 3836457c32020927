/*
 * Holds a Mirror packet that cannot be changed once built, keyed by its type plus device id.
 * macAddress is stored but takes no part in the key, so two addresses that report the same device
 * id replace each other.
 */
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

/**
 * A Mirror display's packet.
 */
public class Mirror implements Packet {

    public final DeviceId deviceId;
    public final MacAddress macAddress;
    public final int rssi;
    public final byte rssiTx;
    public final boolean isOnline;

    public Mirror(DeviceId deviceId, MacAddress macAddress, int rssi, byte rssiTx, boolean isOnline) {
        this.deviceId = deviceId;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.rssiTx = rssiTx;
        this.isOnline = isOnline;
    }

    @Override
    public String getUniqueKey() {
        return getType() + ":" + deviceId;
    }

    @Override
    public PacketType getType() {
        return PacketType.MIRROR;
    }
}
