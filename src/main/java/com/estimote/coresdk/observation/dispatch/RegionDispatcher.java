/*
 * Declares the operations that start and stop ranging and monitoring of beacon and mirror regions
 * by identifier, switch packet types on and off, accept scanned packets tagged with their scan
 * cycle, report which activities are running, and build the scan filters.
 */
package com.estimote.coresdk.observation.dispatch;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.scanning.filter.FilterBuilder;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

/**
 * Common interface for all components that dispatch events to regions
 */
public interface RegionDispatcher {
  void resume();
  void onScanCycle(final long scanCycle);
  void startBeaconRegion(BeaconRegion region);
  void startMirrorRegion(MirrorRegion region);
  void onPacket(Packet packet, long scanCycle);
  void enablePacketType(PacketType iBeaconType);
  void recordScanPeriod(ScanPeriodData scanSettings);
  void stopRangingRegionId(String regionIdentifier);
  /**
   * In the implementation, true when any packet type has a handler registered.
   */
  boolean isPacketTypeEnabled();
  void monitorBeaconRegion(BeaconRegion region);
  void monitorMirrorRegion(MirrorRegion region);
  void disablePacketType(PacketType magnetTlm);
  void stopRegionId(String regionIdentifier);
  boolean isRangingActive();
  boolean isMonitoringActive();
  boolean isAnyActive();
  FilterBuilder getScanner();
  void refresh();
}
