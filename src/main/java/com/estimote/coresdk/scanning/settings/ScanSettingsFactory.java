package com.estimote.coresdk.scanning.settings;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.estimote.coresdk.scanning.device.ScanType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

/**
 * Provides different scan settings based on current scan state and settings.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public interface ScanSettingsFactory {

  /**
   * isInAnyRegion and useBatchedReports together decide whether scanPeriods' report delay is used.
   */
  ScanSettings createScanSettings(
      ScanPeriodData scanPeriods,
      ScanType scanType,
      boolean isInAnyRegion,
      boolean useBatchedReports);

}
