/*
 * Eddystone frames get five of these values because Eddystone.getType sorts them by which fields
 * are present.
 */
package com.estimote.coresdk.recognition.packets;

/**
 * The kinds of packet the scanner recognises.
 */
public enum PacketType {
    IBEACON,
    MIRROR,
    NEARABLE,
    ESTIMOTE_LOCATION,
    ESTIMOTE_TELEMETRY,
    CONFIGURABLE_DEVICE,
    EDDYSTONE_GENERAL,
    EDDYSTONE_UID,
    EDDYSTONE_URL,
    EDDYSTONE_TELEMETRY,
    EDDYSTONE_EID
}
