/*
 * Keeps the ranged regions in a list and, on each per-cycle batch, filters the packets by region,
 * sorts the matches by signal strength and hands the list to the ScanService. Single packets are
 * ignored, so results change only when onPackets runs. With no analytics listener, nothing is
 * recorded, but delivery goes ahead unchanged.
 */
package com.estimote.coresdk.observation.region.beacon;

import com.estimote.coresdk.common.clock.Clock;
import com.estimote.coresdk.observation.analytics.AnalyticsListener;
import com.estimote.coresdk.observation.region.RegionRanger;
import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.ScanService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports, once per scan cycle, the beacons of each ranged region, strongest first; the
 * analytics, when there are any, get each of them with its proximity.
 */
public class BeaconRanger implements RegionRanger<BeaconRangingRegion, Beacon> {

    /**
     * Copy-on-write list: removeRegion can remove entries while iterating, and onPackets iterates
     * over a snapshot even if regions change meanwhile.
     */
    private final List<BeaconRangingRegion> regions = new CopyOnWriteArrayList<>();
    private final Clock clock;
    private final AnalyticsListener analytics;

    public BeaconRanger(Clock clock, AnalyticsListener analytics) {
        this.clock = clock;
        this.analytics = analytics;
    }

    @Override
    public void addRegion(BeaconRangingRegion region) {
        // Removing first keeps at most one entry per identifier, so the new region replaces the
        // old one.
        removeRegion(region.region.getIdentifier());
        regions.add(region);
    }

    @Override
    public void removeRegion(String regionId) {
        // Removes every entry with the identifier; an unknown identifier leaves the list
        // unchanged.
        for (BeaconRangingRegion region : regions) {
            if (region.region.getIdentifier().equals(regionId)) {
                regions.remove(region);
            }
        }
    }

    /** Each packet waits for the end of the cycle, so listeners hear once a cycle. */
    @Override
    public void onPacket(Beacon packet, ScanService scanService) {
    }

    @Override
    public void onPackets(List<Beacon> packets, ScanService scanService) {
        for (BeaconRangingRegion region : regions) {
            List<Beacon> matching = new ArrayList<>();
            for (Beacon beacon : packets) {
                if (region.matches(beacon)) {
                    matching.add(beacon);
                    if (analytics != null) {
                        // Accuracy feeds proximity, so a beacon with no readings is recorded as
                        // UNKNOWN; a beacon matching two regions is recorded once for each.
                        analytics.recordBeacon(beacon, RegionUtils.computeProximity(RegionUtils.computeAccuracy(beacon)));
                    }
                }
            }
            // Sorts by descending RSSI, so -50 comes before -70.
            matching.sort((lhs, rhs) -> rhs.getRssi() - lhs.getRssi());
            // Called for every region on every cycle, with an empty list when nothing matched.
            scanService.deliverRanging(region.region, matching);
        }
    }

    @Override
    public boolean isRanging() {
        // Gives the same answer as hasRegions: true while any region is held.
        return !regions.isEmpty();
    }

    @Override
    public boolean hasRegions() {
        return !regions.isEmpty();
    }
}
