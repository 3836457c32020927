/*
 * Takes the Mirror packets from a scan snapshot, orders them from strongest to weakest RSSI and
 * hands the list to the delivery's mirror callback. The handler keeps no state between calls.
 */
package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.ScanResultDelivery;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Simple packet handler that delivers recent packets about Mirror devices.
 */
class MirrorHandler implements PacketHandler {
    private static final Comparator<Mirror> mirrorOrder = new Comparator<Mirror>() {
        @Override
        public int compare(Mirror lhs, Mirror rhs) {
            // A higher RSSI compares as smaller, so -45 comes before -90.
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
        delivery.deliverMirrors(collectMirrors(snapshot));
    }

    private List<Mirror> collectMirrors(PacketSnapshot snapshot) {
        List<Mirror> mirrors = snapshot.getPackets(PacketType.MIRROR);
        // Sorts the snapshot's list in place with a stable sort, so entries with equal RSSI keep
        // the snapshot's order.
        Collections.sort(mirrors, mirrorOrder);
        return mirrors;
    }
}
