/*
 * Keeps at most one handler per packet type. The handler is created through the factory when its
 * type is registered and dropped when the type is unregistered. Delivery runs every current
 * handler against the same snapshot and delivery.
 */
package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.analytics.AnalyticsListener;
import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.ScanResultDelivery;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Default implementation of Packet handler registry.</p>
 *
 */
public class HandlerRegistryImpl implements HandlerRegistry {

    private final Map<PacketType, PacketHandler> handlers = new HashMap<>();
    private final HandlerFactory factory;

    private final AnalyticsListener store;

    public HandlerRegistryImpl(HandlerFactory factory, AnalyticsListener store) {
        this.factory = factory;
        this.store = store;
    }

    @Override
    public void deliver(PacketSnapshot snapshot, ScanResultDelivery delivery) {
        // HashMap iteration order is unspecified, so handlers run in no fixed order. Registering
        // several Eddystone types leaves several Eddystone handlers, and each one delivers the
        // full merged list.
        for (PacketHandler handler : handlers.values()) {
            handler.deliver(snapshot, delivery);
        }
    }

    @Override
    public void register(PacketType type) {
        // Registering a type again replaces its handler with a fresh one, which discards state
        // such as known Nearables.
        handlers.put(type, factory.createHandler(type, store));
    }

    @Override
    public boolean hasHandlers() {
        return !handlers.isEmpty();
    }

    @Override
    public void unregister(PacketType type) {
        handlers.remove(type);
    }
}
