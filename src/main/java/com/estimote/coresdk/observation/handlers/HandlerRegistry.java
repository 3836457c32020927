package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.ScanResultDelivery;

/**
 * Responsible for storing and conveying operations needed to deliver scanning information to
 * listeners.
 *
 */
public interface HandlerRegistry {

    /**
     * Delivers the contents of the {@link PacketSnapshot} through all of the registered handlers.
     */
    void deliver(PacketSnapshot snapshot, ScanResultDelivery delivery);

    /**
     * Notifies the registry to run the logic necessary to include a type in the packet scans.
     */
    void register(PacketType type);

    /**
     * Checks whether any handlers are still registered.
     */
    boolean hasHandlers();

    /**
     * Notifies the registry that the given type is no longer registered for packet scans.
     */
    void unregister(PacketType type);

}
