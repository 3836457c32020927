/*
 * Takes the Estimote Location packets from a scan snapshot, sorts them from strongest to weakest
 * RSSI and hands them to the delivery's location callback. The handler keeps no state between
 * calls.
 */
package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.recognition.packets.EstimoteLocation;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.ScanResultDelivery;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Simple packet handler that delivers recent packets about Estimote Locations.
 */
class EstimoteLocationHandler implements PacketHandler {
    private static final Comparator<EstimoteLocation> locationOrder = new Comparator<EstimoteLocation>() {
        @Override
        public int compare(EstimoteLocation lhs, EstimoteLocation rhs) {
            // A stronger (higher) RSSI compares as smaller, so -55 comes before -75; equal values
            // return 0.
            if (rhs.rssi < lhs.rssi) {
                return -1;
            } else if (rhs.rssi == lhs.rssi) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    @Override
    public void deliver(PacketSnapshot snapshot, ScanResultDelivery delivery) {
        delivery.deliverLocations(collectLocations(snapshot));
    }

    private List<EstimoteLocation> collectLocations(PacketSnapshot snapshot) {
        List<EstimoteLocation> locations = snapshot.getPackets(PacketType.ESTIMOTE_LOCATION);
        // Sorts the snapshot's list in place with a stable sort and returns that same list.
        Collections.sort(locations, locationOrder);
        return locations;
    }
}
