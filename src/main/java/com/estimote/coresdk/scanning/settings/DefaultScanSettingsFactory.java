package com.estimote.coresdk.scanning.settings;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.estimote.coresdk.scanning.device.ScanType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

/**
 * Provides default scan settings depending on their type (foreground/background)
 * and on whether the app is in any region.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DefaultScanSettingsFactory implements ScanSettingsFactory {

  @Override
  public ScanSettings createScanSettings(ScanPeriodData scanPeriods, ScanType scanType, boolean inAnyRegion, boolean useBatchedReports) {

    ScanSettings.Builder builder = new ScanSettings.Builder();

    // batched reports are only used while the app is not in any region
    long reportDelay = useBatchedReports && !inAnyRegion ? scanPeriods.reportDelay : 0;
    // With batching requested while in a region, the delay is 0 and results are reported at once.
    builder.setReportDelay(reportDelay);

    // The callback type is set only from API 23 (M) on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }

    // Foreground scans use low latency. Every other scan type, background included, uses balanced
    // mode.
    builder.setScanMode(scanType == ScanType.FOREGROUND ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED);

    return builder.build();
  }
}
