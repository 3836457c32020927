/*
 * Records monitored Mirror regions by identifier so that hasRegions can report whether any exist.
 * onPackets ignores its packets and calls nothing on the ScanService, so no enter or exit events
 * ever come from this monitor.
 */
package com.estimote.coresdk.observation.region.mirror;

import com.estimote.coresdk.observation.region.RegionMonitor;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.service.ScanService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the monitored Mirror regions; Mirrors reach the app through the packet handlers, so there
 * is nothing more to report.
 */
public class MirrorMonitor implements RegionMonitor<MirrorRegion, Mirror> {

    /**
     * A region added under an existing identifier replaces the earlier one.
     */
    private final Map<String, MirrorRegion> regions = new ConcurrentHashMap<>();

    @Override
    public void addRegion(MirrorRegion region) {
        regions.put(region.getIdentifier(), region);
    }

    @Override
    public void removeRegion(String regionId) {
        // Removing an identifier that isn't held does nothing.
        regions.remove(regionId);
    }

    @Override
    public void onPackets(List<Mirror> packets, ScanService scanService) {
    }

    @Override
    public boolean hasRegions() {
        return !regions.isEmpty();
    }
}
