package com.estimote.coresdk.scanning.controller;

import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;
import com.estimote.coresdk.scanning.scheduling.Scheduler.ScanCycleCallback;
import com.estimote.coresdk.scanning.settings.ScanParams;

/**
 * Controller interface responsible for starting/stopping scans, as well as
 * modifying scan parameters.
 */
public interface ScanController {

  /**
   * Start the scan.
   */
  void start();

  /**
   * Stops the scan.
   */
  void stop();

  /**
   * Release all resources needed for scanning.
   */
  void destroy();

  /**
   * Applies new scan parameters.
   * @param scanParams new scan parameters
   */
  void updateScanParams(ScanParams scanParams);

  /**
   * Sets the scan period.
   * @param timeout scan period in milliseconds
   */
  void setScanPeriod(long timeout);

  /**
   * Set listener that will receive callbacks upon encountering scanning events.
   */
  void setListener(ScanListener listener);

  /**
   * Replaces the period data used by the scheduler.
   */
  void setScanPeriodData(ScanPeriodData data);

  /**
   * Listener for scanning events.
   */
  interface ScanListener extends ScanCycleCallback {

    /**
     * Called once scan starts.
     */
    void onScanStart();

    /**
     * Called once scan stops.
     */
    void onScanStop();
  }

}
