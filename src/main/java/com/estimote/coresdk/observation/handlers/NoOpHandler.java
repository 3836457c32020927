package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.service.ScanResultDelivery;

/**
 * Made to be used in the case where a registered handler for a type couldn't be found.
 */
class NoOpHandler implements PacketHandler {
    /**
     * Leaves the delivery untouched, so packets of an unhandled type are dropped.
     */
    @Override
    public void deliver(PacketSnapshot snapshot, ScanResultDelivery delivery) {
        // do nothing
    }
}
