/*
 * Chooses a ScanFilterProvider for each region or packet type. Beacon regions get region-matching
 * filters only below Android 7.0. Mirror regions always get a MirrorFilter whatever the region.
 * Packet types map to filters for their family.
 */
package com.estimote.coresdk.scanning.filter;

import android.os.Build;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

public class DefaultFilterFactory implements FilterFactory {

  @Override public ScanFilterProvider createBeaconFilter(BeaconRegion region) {
    // from Android 7.0 on, beacon regions are not filtered
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return new PassThroughFilter();
    }
    else {
      return new BeaconRegionFilter(region);
    }
  }

  @Override public ScanFilterProvider createMirrorFilter(MirrorRegion region) {
    return new MirrorFilter();
  }

  /**
   * Every Eddystone variant maps to the same EddystoneFilter. Any type not listed falls through to
   * PassThroughFilter, and a null type throws NullPointerException at the switch.
   */
  @Override public ScanFilterProvider createPacketFilter(PacketType packetType) {
    switch (packetType) {
      case EDDYSTONE_GENERAL:
      case EDDYSTONE_EID:
      case EDDYSTONE_TELEMETRY:
      case EDDYSTONE_UID:
      case EDDYSTONE_URL:
        return new EddystoneFilter();
      case NEARABLE:
        return new NearableFilter();
      case MIRROR:
        return new MirrorFilter();
      case ESTIMOTE_LOCATION:
      case ESTIMOTE_TELEMETRY:
        return new EstimoteFilter();
    }
    return new PassThroughFilter();
  }
}
