/*
 * Holds one nearable packet. The sensor, firmware and radio fields are fixed at construction,
 * while serial, name, type, state, status and the motion durations stay public and writable so
 * they can be filled in later. Identity rests on identifier alone: equals, hashCode and
 * getUniqueKey ignore every reading, so a fresh packet from the same sticker equals the old one
 * and replaces it.
 */
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.Level;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.utils.Duration;

/**
 * A nearable (sticker) packet. The cloud fills in its state and status; name and type stay
 * "Unknown" until known.
 */
public class Nearable implements Packet {

    public enum FirmwareState {APP, BOOTLOADER}

    public enum BatteryLevel {HIGH, MEDIUM, LOW, UNKNOWN}

    public enum Type {UNKNOWN, DOG, CAR, FRIDGE, BAG, BIKE, CHAIR, BED, DOOR, SHOE, GENERIC}

    public final String identifier;
    public final BeaconRegion region;
    public final FirmwareState firmwareState;
    public final String hardwareVersion;
    public final String firmwareVersion;
    public final String bootloaderVersion;
    public final double temperature;
    public final int rssi;
    public final boolean moving;
    public final double xAcceleration;
    public final double yAcceleration;
    public final double zAcceleration;
    public final long advertisingInterval;
    public final long sensorDataInterval;
    public final BatteryLevel batteryLevel;
    public final Level power;
    /**
     * These three fields start as placeholders, so readers need no null check unless code assigns
     * them null.
     */
    public String serial = "Unknown";
    public String name = "Unknown";
    public Type type = Type.UNKNOWN;
    /**
     * Unlike the three fields above, state, status and both motion durations start out null.
     */
    public Color state;
    public NearableType status;
    public Duration currentMotionStateDuration;
    public Duration lastMotionStateDuration;

    public Nearable(String identifier, BeaconRegion region, FirmwareState firmwareState, String hardwareVersion,
                    String firmwareVersion, String bootloaderVersion, double temperature, int rssi, boolean moving,
                    double xAcceleration, double yAcceleration, double zAcceleration, long advertisingInterval,
                    long sensorDataInterval, BatteryLevel batteryLevel, Level power) {
        this.identifier = identifier;
        this.region = region;
        this.firmwareState = firmwareState;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.bootloaderVersion = bootloaderVersion;
        this.temperature = temperature;
        this.rssi = rssi;
        this.moving = moving;
        this.xAcceleration = xAcceleration;
        this.yAcceleration = yAcceleration;
        this.zAcceleration = zAcceleration;
        this.advertisingInterval = advertisingInterval;
        this.sensorDataInterval = sensorDataInterval;
        this.batteryLevel = batteryLevel;
        this.power = power;
    }

    /** The nearable sent its battery reading in the primary slot. */
    public boolean hasPrimaryFlag() {
        // For any packet exactly one of this method and hasSecondaryFlag returns true, decided
        // only by whether batteryLevel is UNKNOWN.
        return batteryLevel != BatteryLevel.UNKNOWN;
    }

    /** The nearable sent its battery reading in the secondary slot. */
    public boolean hasSecondaryFlag() {
        // A null batteryLevel counts as primary, because null is not equal to UNKNOWN.
        return batteryLevel == BatteryLevel.UNKNOWN;
    }

    @Override
    public String getUniqueKey() {
        return getType() + ":" + identifier;
    }

    @Override
    public PacketType getType() {
        return PacketType.NEARABLE;
    }

    @Override
    public boolean equals(Object o) {
        // identifier must be non-null here, or this throws a NullPointerException. Two packets
        // with the same identifier are equal whatever their readings.
        return o instanceof Nearable && identifier.equals(((Nearable) o).identifier);
    }

    @Override
    public int hashCode() {
        // Matches equals, so a Nearable works as a hash key by its identifier.
        return identifier.hashCode();
    }
}
