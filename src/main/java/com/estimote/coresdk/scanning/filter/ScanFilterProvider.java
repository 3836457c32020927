/*
 * Each implementation returns the Android scan filters for its own kind of advertisement.
 */
package com.estimote.coresdk.scanning.filter;

import android.bluetooth.le.ScanFilter;

import java.util.List;

/**
 * Makes the scan filters that let one kind of advertisement through.
 */
public interface ScanFilterProvider {

    List<ScanFilter> createScanFilters();
}
