/*
 * Maps a packet type to the handler that delivers it. All five Eddystone frame types get an
 * EddystoneHandler, each Estimote-specific type gets its own handler, and any other type gets a
 * handler that does nothing. Each call returns a new instance, and only the Nearable handler
 * receives the analytics listener.
 */
package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.analytics.AnalyticsListener;
import com.estimote.coresdk.recognition.packets.PacketType;

import static com.estimote.coresdk.common.cache.Preconditions.checkNotNull;

/**
 * <p>Factory class used to create handler instances for different packet types.</p>
 *
 */
public class HandlerFactory {

    public PacketHandler createHandler(PacketType type, AnalyticsListener analyticsRepository) {
        checkNotNull(type);
        switch (type) {
            case EDDYSTONE_GENERAL:
            case EDDYSTONE_EID:
            case EDDYSTONE_UID:
            case EDDYSTONE_URL:
            case EDDYSTONE_TELEMETRY:
                return new EddystoneHandler();
            case NEARABLE:
                return new NearableHandler(analyticsRepository);
            case ESTIMOTE_TELEMETRY:
                return new EstimoteTelemetryHandler();
            case MIRROR:
                return new MirrorHandler();
            case ESTIMOTE_LOCATION:
                return new EstimoteLocationHandler();
            case CONFIGURABLE_DEVICE:
                return new ConfigurableDeviceHandler();
            // A type without a dedicated handler can still be registered, but it contributes
            // nothing at delivery.
            default:
                return new NoOpHandler();
        }
    }
}
