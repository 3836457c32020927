/*
 * An immutable description of a beacon region; its identifier names it for adding, removing and
 * reporting.
 */
package com.estimote.coresdk.observation.region.beacon;

import java.util.UUID;

/**
 * A set of beacons by proximity UUID, major and minor; a null part matches any value.
 */
public class BeaconRegion {

    /**
     * Serves as the key in the monitors' and rangers' stores, where regions with equal identifiers
     * replace one another.
     */
    private final String identifier;
    private final UUID proximityUUID;
    /**
     * Boxed so that null can stand for any major; minor follows the same rule.
     */
    private final Integer major;
    private final Integer minor;

    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        // toString is the only override, so equals compares identity, and two regions with
        // identical fields are still unequal.
        return "BeaconRegion{" + identifier + ", " + proximityUUID + ", major=" + major + ", minor=" + minor + "}";
    }
}
