/*
 * Keeps the active filter providers for the Android scanner and rebuilds the full filter list on
 * demand. Packet types and regions are registered or removed between builds. buildFilters then
 * asks each stored provider for fresh ScanFilter objects and wraps them together in a
 * FilterBuilder, so changes take effect only at the next build.
 */
package com.estimote.coresdk.scanning.filter;

import android.bluetooth.le.ScanFilter;

import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of filter manager that uses Android scan filters.
 */
public class ScanFilterManager implements FilterManager {

  private final FilterFactory factory;
  private final Map<PacketType, ScanFilterProvider> packetFilters;
  /**
   * Keyed by region identifier and shared by beacon and mirror regions. A region added with an
   * existing identifier replaces that filter, and removeRegion needs only the identifier.
   */
  private final Map<String, ScanFilterProvider> regionFilters;
  private final Map<FilterKey, ScanFilterProvider> typedFilters;

  public ScanFilterManager(FilterFactory factory) {
    this.factory = factory;
    this.packetFilters = new HashMap<>();
    this.regionFilters = new HashMap<>();
    this.typedFilters = new HashMap<>();
  }

  /**
   * Filters are added in this order: packet filters, then region filters, then typed ones. Within
   * each map the HashMap order is unspecified. With nothing registered, the FilterBuilder gets an
   * empty list.
   */
  @Override public FilterBuilder buildFilters() {
    List<ScanFilter> filters = new LinkedList<>();
    for (ScanFilterProvider filterProvider : packetFilters.values()) {
      Logger.log(false, "Creating filter " + filterProvider.toString());
      filters.addAll(filterProvider.createScanFilters());
    }
    for (ScanFilterProvider filterProvider : regionFilters.values()) {
      Logger.log(false, "Creating filter " + filterProvider.toString());
      filters.addAll(filterProvider.createScanFilters());
    }
    for (ScanFilterProvider filterProvider : typedFilters.values()) {
      Logger.log(false, "Creating filter " + filterProvider.toString());
      filters.addAll(filterProvider.createScanFilters());
    }
    return new FilterBuilder(filters);
  }

  @Override public void addBeaconRegion(BeaconRegion region) {
    regionFilters.put(region.getIdentifier(), factory.createBeaconFilter(region));
  }

  @Override public void addMirrorRegion(MirrorRegion region) {
    regionFilters.put(region.getIdentifier(), factory.createMirrorFilter(region));
  }

  @Override public void addPacketType(PacketType packetType) {
    packetFilters.put(packetType, factory.createPacketFilter(packetType));
  }

  @Override public void removeRegion(String regionKey) {
    regionFilters.remove(regionKey);
  }

  @Override public void removePacketType(PacketType packetType) {
    packetFilters.remove(packetType);
  }
}
