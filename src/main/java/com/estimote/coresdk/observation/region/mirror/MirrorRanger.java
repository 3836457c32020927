/*
 * Keeps ranged Mirror regions by identifier so that isRanging and hasRegions can answer. Both
 * packet callbacks are empty and never touch the ScanService, so no ranging results come from this
 * ranger, however many regions it holds.
 */
package com.estimote.coresdk.observation.region.mirror;

import com.estimote.coresdk.common.clock.Clock;
import com.estimote.coresdk.observation.region.RegionRanger;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.service.ScanService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the ranged Mirror regions; Mirrors reach the app through the packet handlers, so there is
 * nothing more to report.
 */
public class MirrorRanger implements RegionRanger<MirrorRangingRegion, Mirror> {

    /**
     * Keyed by the wrapped region's identifier; adding one under an existing identifier replaces
     * the earlier entry.
     */
    private final Map<String, MirrorRangingRegion> regions = new ConcurrentHashMap<>();

    public MirrorRanger(Clock clock) {
    }

    @Override
    public void addRegion(MirrorRangingRegion region) {
        regions.put(region.region.getIdentifier(), region);
    }

    @Override
    public void removeRegion(String regionId) {
        // An identifier that isn't held is ignored.
        regions.remove(regionId);
    }

    @Override
    public void onPacket(Mirror packet, ScanService scanService) {
    }

    @Override
    public void onPackets(List<Mirror> packets, ScanService scanService) {
    }

    @Override
    public boolean isRanging() {
        // True whenever any region is held, the same as hasRegions.
        return !regions.isEmpty();
    }

    @Override
    public boolean hasRegions() {
        return !regions.isEmpty();
    }
}
