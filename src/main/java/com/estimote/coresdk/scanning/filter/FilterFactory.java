package com.estimote.coresdk.scanning.filter;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

/**
 * Provides filters for given regions/packet types.
 */
public interface FilterFactory {

  /**
   * Create filters for given region
   * @param region beacon region we need filters for
   */
  ScanFilterProvider createBeaconFilter(BeaconRegion region);

  /**
   * Create filters for given region
   * @param region mirror region we need filters for
   */
  ScanFilterProvider createMirrorFilter(MirrorRegion region);

  /**
   * Create filters for given packet type
   * @param packetType packet type we need filters for
   */
  ScanFilterProvider createPacketFilter(PacketType packetType);
}
