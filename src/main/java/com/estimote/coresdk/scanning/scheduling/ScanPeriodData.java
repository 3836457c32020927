/*
 * Holds one scan cycle's timing, which cannot be changed once built. reportDelay is copied from
 * scanPeriodMillis, so ScanPeriodData(5000, 25000) has a reportDelay of 5000. The values are not
 * checked, so zero or negative periods are kept as given.
 */
package com.estimote.coresdk.scanning.scheduling;

/**
 * One scan cycle: how long it scans, then how long it waits. Batched results are reported once
 * per scan period.
 */
public class ScanPeriodData {

    public final long scanPeriodMillis;
    public final long waitTimeMillis;
    public final long reportDelay;

    public ScanPeriodData(long scanPeriodMillis, long waitTimeMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
        this.waitTimeMillis = waitTimeMillis;
        this.reportDelay = scanPeriodMillis;
    }

    @Override
    public String toString() {
        return "ScanPeriodData{scan=" + scanPeriodMillis + " ms, wait=" + waitTimeMillis + " ms}";
    }
}
