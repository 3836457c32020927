/*
 * Wraps a MirrorRegion for MirrorRanger, which reads its identifier through the region field.
 */
package com.estimote.coresdk.observation.region.mirror;

/**
 * A Mirror region being ranged.
 */
public class MirrorRangingRegion {

    public final MirrorRegion region;

    public MirrorRangingRegion(MirrorRegion region) {
        this.region = region;
    }
}
