package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.service.ScanResultDelivery;

/**
 * Extracts packets of one kind from a scanning snapshot and hands them to a delivery.
 */
public interface PacketHandler {
    /**
     * Each implementation reads only its own packet types from the snapshot.
     */
    void deliver(PacketSnapshot snapshot, ScanResultDelivery delivery);
}
