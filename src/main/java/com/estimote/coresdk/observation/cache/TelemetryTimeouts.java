/*
 * Maps packet types to expiry timeouts in milliseconds. Eddystone telemetry gets 100000, Estimote
 * telemetry gets 20000 until it is overridden, and every other type falls back to the 20000
 * default.
 */
package com.estimote.coresdk.observation.cache;

import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class TelemetryTimeouts {

    private static final long EDDYSTONE_TIMEOUT = TimeUnit.SECONDS.toMillis(100);
    private static final long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(20);

    private final Map<PacketType, Long> timeouts;

    public TelemetryTimeouts() {
        timeouts = new HashMap<>();
        timeouts.put(PacketType.EDDYSTONE_TELEMETRY, EDDYSTONE_TIMEOUT);
    }

    public long getTimeout(PacketType type) {
        if (timeouts.containsKey(type)) {
            return timeouts.get(type);
        } else {
            return DEFAULT_TIMEOUT;
        }
    }

    /**
     * The override stays for this instance, and each later call replaces the earlier value.
     */
    public void setEstimoteTelemetryTimeout(long timeoutMillis) {
        timeouts.put(PacketType.ESTIMOTE_TELEMETRY, timeoutMillis);
    }
}
