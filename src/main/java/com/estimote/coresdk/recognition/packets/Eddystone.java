/*
 * Holds one recognised Eddystone frame in fields that are fixed at construction, except timestamp.
 * getType works out the frame kind from which of the optional fields are non-null. getUniqueKey
 * joins that kind with the sender's address, so a newer packet of the same kind from the same
 * device replaces the older one.
 */
package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.recognition.utils.MacAddress;

/**
 * An Eddystone frame: UID (namespace and instance), URL, TLM (telemetry) or EID.
 */
public class Eddystone implements Packet {

    public final MacAddress macAddress;
    public final byte txPower;
    public final int rssi;
    public final String namespace;
    public final String instance;
    public final String url;
    public final Long telemetryLastSeen;
    public final EddystoneTelemetry telemetry;
    public final EddystoneEID eid;
    /**
     * The only field that is not final, so it can be set after the packet is built.
     */
    public long timestamp;

    public Eddystone(MacAddress macAddress, byte txPower, int rssi, String namespace, String instance, String url,
                     Long telemetryLastSeen, EddystoneTelemetry telemetry, EddystoneEID eid) {
        this.macAddress = macAddress;
        this.txPower = txPower;
        this.rssi = rssi;
        this.namespace = namespace;
        this.instance = instance;
        this.url = url;
        this.telemetryLastSeen = telemetryLastSeen;
        this.telemetry = telemetry;
        this.eid = eid;
    }

    @Override
    public String getUniqueKey() {
        // For example, an EID frame from AA:BB gives "EDDYSTONE_EID:AA:BB". A UID frame and a URL
        // frame from the same device therefore keep separate keys.
        return getType() + ":" + macAddress;
    }

    @Override
    public PacketType getType() {
        // The checks run in this order, so a frame carrying both an eid and a namespace counts as
        // EID. When none of the four fields is set, the type is EDDYSTONE_GENERAL.
        if (eid != null) {
            return PacketType.EDDYSTONE_EID;
        } else if (namespace != null) {
            return PacketType.EDDYSTONE_UID;
        } else if (url != null) {
            return PacketType.EDDYSTONE_URL;
        } else if (telemetry != null) {
            return PacketType.EDDYSTONE_TELEMETRY;
        }
        return PacketType.EDDYSTONE_GENERAL;
    }
}
