package com.estimote.coresdk.scanning.filter;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

/**
 * Implementation of filter manager that ignores all changes.
 * Prevents us from using null values or null checks.
 */
public class NoOpFilterManager implements FilterManager {

  /**
   * Gives a fresh FilterBuilder on each call, so callers never handle null. Registrations below
   * are dropped, so this output never changes.
   */
  @Override public FilterBuilder buildFilters() {
    return new FilterBuilder();
  }

  @Override public void addBeaconRegion(BeaconRegion region) {

  }

  @Override public void addMirrorRegion(MirrorRegion region) {

  }

  @Override public void addPacketType(PacketType packetType) {

  }

  @Override public void removeRegion(String regionKey) {

  }

  @Override public void removePacketType(PacketType packetType) {

  }
}
