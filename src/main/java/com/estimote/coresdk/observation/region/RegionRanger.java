/*
 * The contract for rangers, fed both single packets and per-cycle batches, with results going back
 * through the ScanService passed with each call.
 */
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.service.ScanService;

import java.util.List;

/**
 * Ranges regions: reports each scan cycle which packets of each region were seen.
 */
public interface RegionRanger<R, P> {

    void addRegion(R region);

    void removeRegion(String regionId);

    void onPacket(P packet, ScanService scanService);

    void onPackets(List<P> packets, ScanService scanService);

    boolean isRanging();

    boolean hasRegions();
}
