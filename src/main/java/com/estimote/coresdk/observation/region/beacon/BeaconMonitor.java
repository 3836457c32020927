/*
 * Tracks, for each monitored region, whether the device is inside, and turns each batch of iBeacon
 * packets into enter or exit deliveries on the ScanService. The regions and inside maps share
 * region identifiers as keys and are updated together in addRegion and removeRegion. Only changes
 * of state are delivered, so a steady presence or absence produces nothing.
 */
package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.observation.analytics.AnalyticsListener;
import com.estimote.coresdk.observation.region.RegionMonitor;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.ScanService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports entering a region when one of its beacons is seen, and leaving it when the packet
 * cache holds none of them any more; the analytics, when there are any, get the beacons entered.
 */
public class BeaconMonitor implements RegionMonitor<BeaconRegion, Beacon> {

    /**
     * Each region is wrapped in a BeaconRangingRegion to reuse its matching; adding a region with
     * an existing identifier replaces the earlier one.
     */
    private final Map<String, BeaconRangingRegion> regions = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap lets regions be added or removed while onPackets iterates, without
     * ConcurrentModificationException.
     */
    private final Map<String, Boolean> inside = new ConcurrentHashMap<>();
    private final AnalyticsListener analytics;

    public BeaconMonitor(AnalyticsListener analytics) {
        this.analytics = analytics;
    }

    @Override
    public void addRegion(BeaconRegion region) {
        regions.put(region.getIdentifier(), new BeaconRangingRegion(region));
        // Every added region starts outside, so re-adding a region that is already inside produces
        // a fresh enter on the next batch with matches.
        inside.put(region.getIdentifier(), false);
    }

    @Override
    public void removeRegion(String regionId) {
        regions.remove(regionId);
        inside.remove(regionId);
    }

    @Override
    public void onPackets(List<Beacon> packets, ScanService scanService) {
        for (BeaconRangingRegion region : regions.values()) {
            String id = region.region.getIdentifier();
            List<Beacon> matching = new ArrayList<>();
            for (Beacon beacon : packets) {
                if (region.matches(beacon)) {
                    matching.add(beacon);
                }
            }
            // Boolean.TRUE.equals treats a missing entry, such as one removed during the loop, as
            // outside.
            boolean wasInside = Boolean.TRUE.equals(inside.get(id));
            if (!wasInside && !matching.isEmpty()) {
                inside.put(id, true);
                if (analytics != null) {
                    // Analytics hear of the entry before the ScanService does, with
                    // EventType.UNKNOWN because no distance is computed here.
                    analytics.recordBeacons(matching, EventType.UNKNOWN);
                }
                scanService.deliverEnter(region.region, matching);
            } else if (wasInside && matching.isEmpty()) {
                inside.put(id, false);
                scanService.deliverExit(region.region);
            }
        }
    }

    @Override
    public boolean hasRegions() {
        return !regions.isEmpty();
    }
}
