/*
 * An immutable iBeacon packet. Its identity fields (UUID, MAC address, major, minor) drive
 * equality, hashing and the unique key, while measured power and RSSI feed the distance estimate
 * in RegionUtils. getUuid and getProximityUUID return the same value.
 */
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.UUID;

/**
 * An iBeacon advertisement. Two beacons are the same device when UUID, address, major and minor
 * match; RSSI and measured power change between packets.
 */
public class Beacon implements Packet {

    private final UUID proximityUUID;
    private final MacAddress macAddress;
    private final int major;
    private final int minor;
    /**
     * The expected signal at one metre; a value of 0 makes computeAccuracy give up and return -1.
     */
    private final int measuredPower;
    /**
     * The received strength of this packet; 0 likewise counts as no reading in RegionUtils, and
     * rangers sort by it.
     */
    private final int rssi;

    public Beacon(UUID proximityUUID, MacAddress macAddress, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public UUID getUuid() {
        return proximityUUID;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String getUniqueKey() {
        // Built from the toString of the type, address and UUID, such as IBEACON:<mac>:<uuid>:1:2;
        // a null address prints as "null".
        return getType() + ":" + macAddress + ":" + proximityUUID + ":" + major + ":" + minor;
    }

    @Override
    public PacketType getType() {
        return PacketType.IBEACON;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        // String.valueOf lets two null addresses compare equal; proximityUUID must be non-null
        // here, or equals throws.
        return major == other.major && minor == other.minor && proximityUUID.equals(other.proximityUUID)
                && String.valueOf(macAddress).equals(String.valueOf(other.macAddress));
    }

    @Override
    public int hashCode() {
        // Leaves out the address, which equals still checks, so equal beacons share a hash while
        // the same ids on different addresses merely collide.
        return (proximityUUID.hashCode() * 31 + major) * 31 + minor;
    }

    @Override
    public String toString() {
        return "Beacon{" + proximityUUID + ", " + macAddress + ", major=" + major + ", minor=" + minor
                + ", measuredPower=" + measuredPower + ", rssi=" + rssi + "}";
    }
}
