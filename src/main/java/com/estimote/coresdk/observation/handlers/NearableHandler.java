/*
 * Keeps the Nearables seen in the latest snapshot, keyed by identifier, and delivers them sorted
 * from strongest to weakest RSSI. Each delivery first rebuilds that map from the snapshot's
 * Nearable packets. Where a new packet reports the name or type as unknown, the previously known
 * value is carried over, so a device keeps its name for as long as it keeps appearing. Devices
 * missing from a snapshot are dropped.
 */
package com.estimote.coresdk.observation.handlers;

import com.estimote.coresdk.observation.analytics.AnalyticsListener;
import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.ScanResultDelivery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Specialized handler that is responsible for maintaining states of used Nearables so that they
 * can be matched onto individual instances.</p>
 *
 */
class NearableHandler implements PacketHandler {

    private static final Comparator<Nearable> nearableOrder = new Comparator<Nearable>() {
        @Override
        public int compare(Nearable lhs, Nearable rhs) {
            // A higher RSSI compares as smaller, which gives strongest-first order.
            if (rhs.rssi < lhs.rssi) {
                return -1;
            } else if (rhs.rssi == lhs.rssi) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    /**
     * Shared across deliveries, this map holds only the entries from the most recent update.
     */
    private final Map<String, Nearable> nearables = new HashMap<>();
    private final AnalyticsListener store;

    public NearableHandler(AnalyticsListener store) {
        this.store = store;
    }

    @Override
    public void deliver(PacketSnapshot snapshot, ScanResultDelivery delivery) {
        delivery.deliverNearables(collectNearables(snapshot));
    }

    private List<Nearable> collectNearables(PacketSnapshot snapshot) {
        updateNearables(snapshot.getPackets(PacketType.NEARABLE));

        // Copies the map values into a new list, so sorting leaves the stored state untouched.
        List<Nearable> nearables = new ArrayList<>(this.nearables.values());
        Collections.sort(nearables, nearableOrder);
        return nearables;
    }

    /**
     * Replaces the known Nearables with the given ones, keeping the previously known name and type
     * where a new packet reports them as unknown.
     */
    public void updateNearables(List<Nearable> nearables) {
        Map<String, Nearable> latest = new HashMap<>();
        for (Nearable nearable : nearables) {
            // Matches against the previous map, not the one being built, so when one list repeats
            // an identifier the later packet wins.
            if (this.nearables.containsKey(nearable.identifier)) {
                Nearable old = this.nearables.get(nearable.identifier);
                Nearable updated = new Nearable(
                        nearable.identifier,
                        nearable.region,
                        nearable.firmwareState,
                        nearable.hardwareVersion,
                        nearable.firmwareVersion,
                        nearable.bootloaderVersion,
                        nearable.temperature,
                        nearable.rssi,
                        nearable.moving,
                        nearable.xAcceleration,
                        nearable.yAcceleration,
                        nearable.zAcceleration,
                        nearable.advertisingInterval,
                        nearable.sensorDataInterval,
                        nearable.batteryLevel,
                        nearable.power
                );
                updated.serial = nearable.serial;
                // If the old entry was named Fridge and the new packet says Unknown, the updated
                // entry stays Fridge; a real new name replaces the old one.
                updated.name = "Unknown".equals(nearable.name) ? old.name : nearable.name;
                updated.type = nearable.type == Nearable.Type.UNKNOWN ? old.type : nearable.type;
                updated.currentMotionStateDuration = nearable.currentMotionStateDuration;
                updated.lastMotionStateDuration = nearable.lastMotionStateDuration;

                latest.put(updated.identifier, updated);
            } else {
                // A Nearable seen for the first time is stored as received, even with an unknown
                // name or type.
                latest.put(nearable.identifier, nearable);
            }
        }

        // Clearing before refilling drops every identifier absent from this list, so an empty list
        // empties the handler.
        this.nearables.clear();
        this.nearables.putAll(latest);
    }

}
