/*
 * An immutable record of a device found in a connectable state, with its identity, firmware and
 * hardware versions, motion and update flags, signal readings and discovery time. Its unique key
 * depends only on the device id, so repeated sightings of one device collapse to a single key.
 */
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

/**
 * A device that accepts a configuration connection.
 */
public class ConfigurableDevice implements Packet {

    public final DeviceType type;
    public final DeviceId deviceId;
    public final MacAddress macAddress;
    public final String firmwareVersion;
    public final String hardwareVersion;
    public final boolean isMoving;
    public final boolean updateReceived;
    /**
     * Boxed, but the only constructor always sets it from an int, so it is never null.
     */
    public final Integer rssi;
    public final int txPower;
    public final long discoveryTime;

    public ConfigurableDevice(DeviceType type, DeviceId deviceId, MacAddress macAddress, String firmwareVersion,
                              String hardwareVersion, boolean isMoving, boolean updateReceived, int rssi,
                              int txPower, long discoveryTime) {
        this.type = type;
        this.deviceId = deviceId;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.isMoving = isMoving;
        this.updateReceived = updateReceived;
        this.rssi = rssi;
        this.txPower = txPower;
        this.discoveryTime = discoveryTime;
    }

    @Override
    public String getUniqueKey() {
        // Two sightings with the same device id share a key, such as CONFIGURABLE_DEVICE:<id>,
        // whatever their address or readings; a null id prints as "null".
        return getType() + ":" + deviceId;
    }

    @Override
    public PacketType getType() {
        return PacketType.CONFIGURABLE_DEVICE;
    }
}
