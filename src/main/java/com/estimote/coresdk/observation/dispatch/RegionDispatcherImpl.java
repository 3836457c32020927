/*
 * Routes scanned packets to ranging and monitoring of beacon and mirror regions and to packet-type
 * handlers, and keeps the scan filter set in step with what is active. onPacket caches each packet
 * with its scan cycle and passes beacons and mirrors straight to their rangers. refresh then takes
 * one snapshot of the cache and hands it to the handlers, monitors and rangers in turn. Starting
 * regions or packet types adds them to the filter manager; stopping a region removes its filter
 * only when no ranging or monitoring regions, respectively, remain.
 */
package com.estimote.coresdk.observation.dispatch;

import android.os.Build;

import com.estimote.coresdk.common.clock.Clock;
import com.estimote.coresdk.observation.analytics.AnalyticsListener;
import com.estimote.coresdk.observation.cache.PacketSnapshot;
import com.estimote.coresdk.observation.cache.PacketStore;
import com.estimote.coresdk.observation.handlers.HandlerFactory;
import com.estimote.coresdk.observation.handlers.HandlerRegistry;
import com.estimote.coresdk.observation.handlers.HandlerRegistryImpl;
import com.estimote.coresdk.observation.region.RegionMonitor;
import com.estimote.coresdk.observation.region.RegionRanger;
import com.estimote.coresdk.observation.region.beacon.BeaconMonitor;
import com.estimote.coresdk.observation.region.beacon.BeaconRanger;
import com.estimote.coresdk.observation.region.beacon.BeaconRangingRegion;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorMonitor;
import com.estimote.coresdk.observation.region.mirror.MirrorRanger;
import com.estimote.coresdk.observation.region.mirror.MirrorRangingRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.scanning.filter.DefaultFilterFactory;
import com.estimote.coresdk.scanning.filter.FilterBuilder;
import com.estimote.coresdk.scanning.filter.FilterManager;
import com.estimote.coresdk.scanning.internal.filter.FilterManagerFactory;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;
import com.estimote.coresdk.service.ScanService;

import java.util.List;

/**
 * RegionDispatcherImpl dispatches events to regions
 */
class RegionDispatcherImpl implements RegionDispatcher {

  private final Clock clock;
  private final ScanService scanService;
  private final RegionRanger<BeaconRangingRegion, Beacon> beaconRanger;
  private final RegionRanger<MirrorRangingRegion, Mirror> mirrorRanger;
  private final RegionMonitor<BeaconRegion, Beacon> beaconMonitor;
  private final RegionMonitor<MirrorRegion, Mirror> mirrorMonitor;
  private final HandlerRegistry packetTypeRouter;
  private final PacketStore packetTracker;
  private final FilterManager scanScheduler;

  /**
   * The analytics listener reaches only the handler registry, beacon ranger and beacon monitor;
   * mirror ranging and monitoring get no listener.
   */
  RegionDispatcherImpl(final AnalyticsListener analyticsListener,
                       final ScanService scanService,
                       final Clock clock){
    this.scanService = scanService;
    this.clock = clock;
    this.packetTracker = new PacketStore();
    this.packetTypeRouter = new HandlerRegistryImpl(new HandlerFactory(), analyticsListener);

    this.beaconRanger =
        new BeaconRanger(clock, analyticsListener);
    this.mirrorRanger = new MirrorRanger(clock);

    this.beaconMonitor =
        new BeaconMonitor(analyticsListener);
    this.mirrorMonitor = new MirrorMonitor();

    // The filter manager is created from the running API level and default filters; every region
    // and packet-type filter change below goes through it.
    this.scanScheduler = new FilterManagerFactory()
        .create(Build.VERSION.SDK_INT, new DefaultFilterFactory());
  }

  @Override
  public void resume() {
    // do nothing
  }

  @Override
  public void onScanCycle(final long scanCycle) {
    // do nothing
  }

  @Override
  public void startBeaconRegion(BeaconRegion region) {
    // Ranging wraps the region in a BeaconRangingRegion, while monitoring adds the plain region;
    // both register the same region with the filter manager.
    beaconRanger.addRegion(
      new BeaconRangingRegion(region)
    );
    scanScheduler.addBeaconRegion(region);
  }

  @Override
  public void startMirrorRegion(MirrorRegion region) {
    mirrorRanger.addRegion(
        new MirrorRangingRegion(region)
    );
    scanScheduler.addMirrorRegion(region);
  }

  @Override
  public void onPacket(final Packet packet, long scanCycle) {
    // Every packet is cached before dispatch so refresh can see it later, including types that go
    // to no ranger.
    packetTracker.add(packet, scanCycle);
    // Only Beacon and Mirror packets are ranged immediately; other packets reach handlers only
    // through refresh snapshots.
    if (packet instanceof Beacon) {
      beaconRanger.onPacket((Beacon) packet, scanService);
    } else if (packet instanceof Mirror) {
      mirrorRanger.onPacket((Mirror) packet, scanService);
    }
  }

  @Override
  public void enablePacketType(PacketType packetType) {
    packetTypeRouter.register(packetType);
    scanScheduler.addPacketType(packetType);
  }

  @Override
  public void recordScanPeriod(ScanPeriodData scanSettings) {
    // The packet cache's telemetry timeout follows the scan period, e.g. a 1000 ms scan period
    // sets a 1000 ms timeout.
    this.packetTracker.setTelemetryTimeout(scanSettings.scanPeriodMillis);
  }

  @Override
  public void stopRangingRegionId(String regionIdentifier) {
    beaconRanger.removeRegion(regionIdentifier);
    mirrorRanger.removeRegion(regionIdentifier);
    // The filter is removed only when neither ranger has regions left; while another ranged region
    // remains, the stopped region's filter stays.
    if (!hasActiveBeaconOrMirror()) {
      scanScheduler.removeRegion(regionIdentifier);
    }
  }

  @Override
  public boolean isPacketTypeEnabled() {
    return packetTypeRouter.hasHandlers();
  }

  @Override
  public void monitorBeaconRegion(BeaconRegion region) {
    beaconMonitor.addRegion(region);
    scanScheduler.addBeaconRegion(region);
  }

  @Override
  public void monitorMirrorRegion(MirrorRegion region) {
    mirrorMonitor.addRegion(region);
    scanScheduler.addMirrorRegion(region);
  }

  @Override
  public void disablePacketType(PacketType packetType) {
    packetTypeRouter.unregister(packetType);
    scanScheduler.removePacketType(packetType);
  }

  @Override
  public void stopRegionId(String regionIdentifier) {
    beaconMonitor.removeRegion(regionIdentifier);
    mirrorMonitor.removeRegion(regionIdentifier);
    // Same rule for monitoring: the filter goes only once no beacon or mirror region is still
    // monitored.
    if (!isMonitoringActive()) {
      scanScheduler.removeRegion(regionIdentifier);
    }
  }

  @Override
  public boolean isRangingActive() {
    // Uses the rangers' own isRanging rather than the region check in hasActiveBeaconOrMirror.
    return beaconRanger.isRanging() ||
        mirrorRanger.isRanging();
  }

  @Override
  public boolean isMonitoringActive() {
    return this.beaconMonitor.hasRegions() ||
        this.mirrorMonitor.hasRegions();
  }

  @Override
  public boolean isAnyActive() {
    // Counts ranging by registered regions, not isRangingActive, plus monitoring and packet-type
    // handlers.
    return hasActiveBeaconOrMirror() ||
        isMonitoringActive() ||
        isPacketTypeEnabled();
  }

  @Override
  public FilterBuilder getScanner() {
    return this.scanScheduler.buildFilters();
  }

  @Override
  public void refresh() {
    // take a snapshot of the packet cache to make sure that all events are handled
    // with the same packets
    final PacketSnapshot snapshot = packetTracker.snapshot(clock.elapsedRealtime());
    packetTypeRouter.deliver(snapshot, scanService);

    // Handlers receive the snapshot before the monitors, and each monitor gets its packet list
    // before the matching ranger.
    List beaconPackets = snapshot.getPackets(PacketType.IBEACON);
    beaconMonitor.onPackets(
        beaconPackets,
        scanService
    );
    beaconRanger.onPackets(beaconPackets, scanService);

    List magnetPackets = snapshot.getPackets(PacketType.MIRROR);
    mirrorMonitor.onPackets(
        magnetPackets,
        scanService
    );

    mirrorRanger.onPackets(magnetPackets, scanService);
  }

  /**
   * True when either ranger still holds a region; used to decide filter removal and overall
   * activity.
   */
  public boolean hasActiveBeaconOrMirror() {
    return beaconRanger.hasRegions() ||
        mirrorRanger.hasRegions();
  }
}
