/*
 * The contract for per-region enter and exit tracking, fed batches of scanned packets and
 * reporting through the ScanService passed with each batch.
 */
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.service.ScanService;

import java.util.List;

/**
 * Monitors regions: reports entering one when its first packet is seen and leaving it when none
 * is left.
 */
public interface RegionMonitor<R, P> {

    void addRegion(R region);

    /**
     * Regions are removed by identifier, not by object.
     */
    void removeRegion(String regionId);

    void onPackets(List<P> packets, ScanService scanService);

    boolean hasRegions();
}
