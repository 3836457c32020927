/*
 * Marks a region as secure by its type alone; it adds no fields or behaviour to BeaconRegion.
 */
package com.estimote.coresdk.observation.region.beacon;

import java.util.UUID;

/**
 * A region of secure-UUID beacons, whose identity the cloud resolves.
 */
public class SecureBeaconRegion extends BeaconRegion {

    public SecureBeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        super(identifier, proximityUUID, major, minor);
    }
}
