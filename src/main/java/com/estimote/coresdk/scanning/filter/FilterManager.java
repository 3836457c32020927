package com.estimote.coresdk.scanning.filter;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

/**
 * Api for modifying scan filters performed by Android Bluetooth stack.
 */
public interface FilterManager {

  /**
   * Builds filters for all registered regions and packet types.
   * @return list of filters to use for scanning
   */
  FilterBuilder buildFilters();

  /**
   * Register beacon region.
   * @param region beacon region we need filters for
   */
  void addBeaconRegion(BeaconRegion region);

  /**
   * Register mirror region.
   * @param region mirror region we need filters for
   */
  void addMirrorRegion(MirrorRegion region);

  /**
   * Register packet type.
   * @param packetType packet type we need filters for
   */
  void addPacketType(PacketType packetType);

  /**
   * De-register beacon/mirror region
   * @param regionKey region to be removed from filters
   */
  void removeRegion(String regionKey);

  /**
   * De-register listening for packet type
   * @param packetType packet type we no longer need filters for
   */
  void removePacketType(PacketType packetType);
}
