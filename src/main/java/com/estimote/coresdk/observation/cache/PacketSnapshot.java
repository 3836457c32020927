/*
 * Groups a store's current packets into one list per PacketType when constructed. Every enum type
 * gets a list, possibly empty, and later changes to the source map are not reflected.
 */
package com.estimote.coresdk.observation.cache;

import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PacketSnapshot {

    public final Map<PacketType, List> packetsByType;

    public PacketSnapshot(ConcurrentHashMap<String, PacketStore.PacketEntry> entries) {
        packetsByType = new HashMap<>();
        for (PacketType t : PacketType.values()) {
            packetsByType.put(t, new ArrayList());
        }
        for (PacketStore.PacketEntry entry : entries.values()) {
            // The lookup never returns null here, because every PacketType was given a list above.
            packetsByType.get(entry.getType()).add(entry.getPacket());
        }
    }

    /**
     * Returns the stored list cast unchecked to T, so callers must ask for the element type that
     * matches. Only a type absent from the map, such as null, yields the immutable empty list.
     */
    public <T> List<T> getPackets(PacketType type) {
        if (packetsByType.get(type) != null) {
            return packetsByType.get(type);
        } else {
            return Collections.<T>emptyList();
        }
    }
}
