/*
 * Creates the scan controller. The single factory method passes every argument unchanged to a new
 * ScanControllerImpl, which then builds its own scanner and scheduler from the given factories.
 */
package com.estimote.coresdk.scanning.controller;

import android.content.Context;

import com.estimote.coresdk.common.clock.Clock;
import com.estimote.coresdk.scanning.device.ScanConfig;
import com.estimote.coresdk.scanning.callback.ScannerFactory;
import com.estimote.coresdk.scanning.settings.ScanParams;
import com.estimote.coresdk.scanning.scheduling.ScanScheduler;
import com.estimote.coresdk.scanning.scheduling.SchedulerFactory;

public class ScanControllerFactory {

  /**
   * Creates a ScanController.
   *
   * @param scanConfig object with scan configuration.
   * @param clock      clock used for timing scan cycles
   * @return created scanController
   */
  public ScanController createScanController(Context context,
                                             ScanConfig scanConfig,
                                             Clock clock,
                                             ScanScheduler scanScheduler,
                                             ScanParams scanParams,
                                             ScannerFactory scannerFactory,
                                             SchedulerFactory schedulerFactory) {
    // The return type is the interface, so callers only reach start, stop, update and listener
    // methods, while the package-private implementation stays behind this factory.
    return new ScanControllerImpl(context, scanConfig, clock, scanScheduler, scanParams, scannerFactory, schedulerFactory);
  }
}
