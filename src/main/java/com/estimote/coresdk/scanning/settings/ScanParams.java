package com.estimote.coresdk.scanning.settings;

import android.bluetooth.le.ScanSettings;

import com.estimote.coresdk.scanning.device.ScanType;
import com.estimote.coresdk.scanning.filter.FilterBuilder;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

/**
 * POJO class that contains all the data needed for performing the scan at given moment in time.
 * This includes scan type (foreground/background), scan periods, filters etc.
 */
public class ScanParams {

  /**
   * All fields are final. A change in parameters means a new ScanParams.
   */
  private final ScanPeriodData scanPeriods;
  private final ScanType scanType;
  private final boolean inAnyRegion;
  private final FilterBuilder filters;
  private final ScanSettingsFactory settingsFactory;

  public ScanParams(ScanPeriodData scanPeriods, ScanType scanType,
                    boolean inAnyRegion, FilterBuilder filters,
                    ScanSettingsFactory settingsFactory) {
    this.scanPeriods = scanPeriods;
    this.scanType = scanType;
    this.inAnyRegion = inAnyRegion;
    this.filters = filters;
    this.settingsFactory = settingsFactory;
  }

  /**
   * Creates ScanSettings object based on scan parameters.
   *
   * @param batchScanning whether to do batched or immediate BLE scan,
   *                      see {@link ScanSettings.Builder#setReportDelay(long)}.
   * @return scan settings
   */
  public ScanSettings createSettings(boolean batchScanning) {
    // The batching flag is given per call and is not stored.
    return settingsFactory.createScanSettings(
        this.getScanPeriods(),
        this.getScanType(),
        this.isInAnyRegion(),
        batchScanning
    );
  }

  public ScanPeriodData getScanPeriods() {
    return scanPeriods;
  }

  public ScanType getScanType() {
    return scanType;
  }

  public FilterBuilder getFilters() {
    return filters;
  }

  public ScanSettingsFactory getSettingsFactory() {
    return settingsFactory;
  }

  public boolean isInAnyRegion() {
    return inAnyRegion;
  }

  /**
   * Both checks are false for a null scan type.
   */
  public boolean isForeground() {
    return getScanType() == ScanType.FOREGROUND;
  }

  public boolean isBackground() {
    return getScanType() == ScanType.BACKGROUND;
  }

  @Override
  public String toString() {
    // Filters and the settings factory are left out of this string.
    return "EstimoteScanParams{" +
        "scanPeriods=" + scanPeriods +
        ", scanType=" + scanType +
        ", isInAnyRegion=" + inAnyRegion +
        '}';
  }
}
