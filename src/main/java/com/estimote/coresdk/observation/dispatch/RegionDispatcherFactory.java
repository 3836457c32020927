package com.estimote.coresdk.observation.dispatch;

import com.estimote.coresdk.common.clock.Clock;
import com.estimote.coresdk.observation.analytics.AnalyticsListener;
import com.estimote.coresdk.service.ScanService;

/**
 * Creates RegionDispatchers
 */
public class RegionDispatcherFactory {

  /**
   * Creates a RegionDispatcher instance
   *
   * @param analyticsListener AnalyticsListener
   * @param scanService the service that will scan
   * @param clock clock
   *
   * @return Instance of RegionDispatcher
   */
  public RegionDispatcher create(
      final AnalyticsListener analyticsListener,
      final ScanService scanService,
      final Clock clock
  ){
    // The same AnalyticsListener reaches the handler registry, beacon ranger and beacon monitor,
    // so all three report beacons to it.
    return new RegionDispatcherImpl(
        analyticsListener,
        scanService,
        clock
    );
  }
}
