/*
 * Keeps one entry per packet unique key, each holding the newest packet and its arrival time. add
 * stores or overwrites an entry by key. snapshot first drops entries older than the timeout that
 * TelemetryTimeouts gives for the entry's current packet type, then copies the survivors into a
 * PacketSnapshot. Expiry only happens inside snapshot, so stale entries stay until it is called.
 */
package com.estimote.coresdk.observation.cache;

import com.estimote.coresdk.common.cache.Preconditions;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest packet per key and drops entries older than the timeout of their type.
 */
public class PacketStore {

    private final ConcurrentHashMap<String, PacketEntry> entries;
    private final TelemetryTimeouts timeouts;

    public PacketStore() {
        this.entries = new ConcurrentHashMap<>();
        this.timeouts = new TelemetryTimeouts();
    }

    private void removeExpired(Map<String, PacketEntry> packets, long currentTime) {
        Iterator<Map.Entry<String, PacketEntry>> iterator = packets.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PacketEntry> entry = iterator.next();
            PacketEntry packetEntry = entry.getValue();
            if (isExpired(currentTime, packetEntry)) {
                iterator.remove();
            }
        }
    }

    /**
     * A repeated key updates the existing entry in place, so the entry's type follows the newest
     * packet.
     */
    private void putPacket(Map<String, PacketEntry> entries, String key, Packet packet, long timestamp) {
        PacketEntry entry = entries.get(key);
        if (entry != null) {
            entry.update(packet, timestamp);
        } else {
            entries.put(key, new PacketEntry(packet, timestamp));
        }
    }

    /**
     * Expiry is strict. With the 100 s Eddystone telemetry timeout, a packet added at 1000
     * survives a snapshot at 101000 (age 100000) and is dropped at 101001.
     */
    private boolean isExpired(long currentTime, PacketEntry value) {
        long timeout = timeouts.getTimeout(value.getType());
        return (currentTime - value.getTimestamp()) > timeout;
    }

    /**
     * Pruning removes entries from the store itself, not just from the snapshot. currentTime must
     * use the same clock as the times passed to add.
     */
    public PacketSnapshot snapshot(long currentTime) {
        removeExpired(entries, currentTime);
        return new PacketSnapshot(entries);
    }

    public void add(Packet packet, long time) {
        putPacket(entries, packet.getUniqueKey(), packet, time);
    }

    /**
     * Only the Estimote telemetry timeout changes; other types keep theirs.
     */
    public void setTelemetryTimeout(long timeoutMillis) {
        timeouts.setEstimoteTelemetryTimeout(timeoutMillis);
    }

    static class PacketEntry {

        private Packet packet;

        private Long timestamp;

        public PacketEntry(Packet packet, Long timestamp) {
            Preconditions.checkNotNull(packet);
            this.packet = packet;
            this.timestamp = timestamp;
        }

        public PacketType getType() {
            return packet.getType();
        }

        void update(Packet packet, long timestamp) {
            Preconditions.checkNotNull(packet);
            this.packet = packet;
            this.timestamp = timestamp;
        }

        public Object getPacket() {
            return packet;
        }

        public Long getTimestamp() {
            return timestamp;
        }
    }
}
