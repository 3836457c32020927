/*
 * Wraps a BeaconRegion and decides whether a beacon belongs to it.
 */
package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.recognition.packets.Beacon;

/**
 * A region being ranged.
 */
public class BeaconRangingRegion {

    public final BeaconRegion region;

    public BeaconRangingRegion(BeaconRegion region) {
        this.region = region;
    }

    public boolean matches(Beacon beacon) {
        // Each null region field is a wildcard; a set major or minor is unboxed and compared by
        // value with the beacon's, so a region with all three fields null matches every beacon.
        return (region.getProximityUUID() == null || region.getProximityUUID().equals(beacon.getProximityUUID()))
                && (region.getMajor() == null || region.getMajor() == beacon.getMajor())
                && (region.getMinor() == null || region.getMinor() == beacon.getMinor());
    }
}
