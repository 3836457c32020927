/*
 * Builds one Eddystone list per scan snapshot and delivers it sorted from strongest to weakest
 * RSSI. It gathers the general, UID, URL and EID frames, then attaches to each one the telemetry
 * of the device with the same MAC address. Telemetry frames serve only as a lookup table, so a
 * device heard only through telemetry frames yields no entry. The handler keeps no state between
 * calls.
 */
package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.service.ScanResultDelivery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>Simple packet handler that extract the most recent snapshot
 * of the Eddystone packets, and delivers it to a scanning iteration delivery.</p>
 *
 */
class EddystoneHandler implements PacketHandler {

    /** Compares Eddystone packets by RSSI, starting from strongest. */
    private static final Comparator<Eddystone> eddystoneOrder = new Comparator<Eddystone>() {
        @Override
        public int compare(Eddystone lhs, Eddystone rhs) {
            // A higher RSSI counts as smaller, so -40 sorts ahead of -80.
            if (rhs.rssi < lhs.rssi) {
                return -1;
            } else if (rhs.rssi == lhs.rssi) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    @Override
    public void deliver(PacketSnapshot snapshot, ScanResultDelivery delivery) {
        delivery.deliverEddystones(collectEddystones(snapshot));
    }

    private List<Eddystone> collectEddystones(PacketSnapshot snapshot) {
        // Each packet in the four frame lists becomes one entry, so a device sending both UID and
        // URL frames appears twice in the result.
        List<Eddystone> allEddystones = new LinkedList<>();
        List<Eddystone> generals = snapshot.getPackets(PacketType.EDDYSTONE_GENERAL);
        List<Eddystone> uids = snapshot.getPackets(PacketType.EDDYSTONE_UID);
        List<Eddystone> urls = snapshot.getPackets(PacketType.EDDYSTONE_URL);
        List<Eddystone> eids = snapshot.getPackets(PacketType.EDDYSTONE_EID);
        List<Eddystone> tlmList = snapshot.getPackets(PacketType.EDDYSTONE_TELEMETRY);

        allEddystones.addAll(generals);
        allEddystones.addAll(uids);
        allEddystones.addAll(urls);
        allEddystones.addAll(eids);

        return mergeEddystones(allEddystones, tlmList);
    }

    /**
     * Scans linearly and returns the first frame whose MAC address equals the given one, or null
     * when none does.
     */
    private Eddystone findByAddress(List<Eddystone> eddystones, MacAddress address) {

        for (Eddystone eddystone : eddystones) {
            if (address.equals(eddystone.macAddress)) {
                return eddystone;
            }
        }

        return null;
    }

    private List<Eddystone> mergeEddystones(List<Eddystone> eddystoneList, List<Eddystone> tlmList) {
        List<Eddystone> merged = new ArrayList<>();

        for (Eddystone eddystone : eddystoneList) {

            // Pairs each frame with the telemetry frame of the same device, if any.
            Eddystone tlm = findByAddress(tlmList, eddystone.macAddress);

            // Builds a new object rather than editing the frame. Identity, power, RSSI and payload
            // come from the frame. Only the telemetry fields come from the paired telemetry frame,
            // and they stay null when no match was found.
            Eddystone mergedEddy =
                    new Eddystone(eddystone.macAddress,
                            eddystone.txPower,
                            eddystone.rssi,
                            eddystone.namespace,
                            eddystone.instance,
                            eddystone.url,
                            null == tlm ? null : tlm.telemetryLastSeen,
                            null == tlm ? null : tlm.telemetry,
                            eddystone.eid);
            // Copies the frame's own timestamp, which the constructor does not take.
            mergedEddy.timestamp = eddystone.timestamp;

            merged.add(mergedEddy);
        }

        // The sort runs after merging, so the order spans all frame types together.
        Collections.sort(merged, eddystoneOrder);
        return merged;
    }

}
