/*
 * Connects a scheduler and a BLE scanner to one ScanListener. This object is registered as both
 * the scanner's callback and the scheduler's cycle callback, so found devices and finished cycles
 * arrive here and are re-posted through the scan config to the listener. setListener must be
 * called before any event or stop, because the listener is used without a null check.
 */
package com.estimote.coresdk.scanning.controller;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.internal.ble.ScanData;
import com.estimote.coresdk.common.clock.Clock;
import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.scanning.device.ScanConfig;
import com.estimote.coresdk.scanning.callback.ScannerFactory;
import com.estimote.coresdk.scanning.settings.ScanParams;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;
import com.estimote.coresdk.scanning.scheduling.ScanScheduler;
import com.estimote.coresdk.scanning.scheduling.Scheduler;
import com.estimote.coresdk.scanning.scheduling.Scheduler.ScanCycleCallback;
import com.estimote.coresdk.scanning.scheduling.Scheduler.ScanTrigger;
import com.estimote.coresdk.scanning.scheduling.SchedulerFactory;

/**
 * Controller that drives a scheduler and forwards scanning events to the listener
 * through the scan config.
 */
class ScanControllerImpl implements ScanController, ScanCycleCallback {

  private final Clock clock;
  private final Scheduler scheduler;
  /**
   * Set only when the scheduler accepts new params in updateScanParams. start() leaves it false,
   * so stop() does nothing until params have been accepted.
   */
  private boolean scanning = false;
  private ScanListener listener;
  private ScanConfig config;
  private Long lastCycleTime;

  /**
   * Creates a ScanControllerImpl object together with its scheduler.
   *
   * @param config configuration with callback runner
   */
  ScanControllerImpl(Context context,
                     ScanConfig config,
                     Clock clock,
                     ScanScheduler scanScheduler,
                     ScanParams scanParams,
                     ScannerFactory scannerFactory,
                     SchedulerFactory schedulerFactory) {
    this.config = config;
    this.clock = clock;
    this.lastCycleTime = 0L;
    // Both the scanner and the scheduler are chosen by Build.VERSION.SDK_INT and receive the
    // application context rather than the caller's context.
    this.scheduler = schedulerFactory.createScheduler(Build.VERSION.SDK_INT, context.getApplicationContext(),
        scanScheduler,
        scannerFactory.createScanner(Build.VERSION.SDK_INT, context.getApplicationContext(), this),
        scanParams,
        config,
        clock,
        this);
  }

  @Override
  public void stop() {
    if (scanning) {
      scheduler.stop();
      listener.onScanStop();
      scanning = false;
    }

  }

  @Override
  public void setRetryCount(int retryCount) {
    listener.setRetryCount(retryCount);
  }

  @Override
  public void setScanPeriod(long timeout) {
    scheduler.setScanPeriod(timeout);
  }

  @Override
  public void onDeviceFound(final BluetoothDevice device,
                            final int rssi,
                            final ScanData scanData, final long timestamp) {
    // Forwarding through config.post instead of calling directly runs the listener wherever the
    // config executes posted Runnables.
    config.post(new Runnable() {
      public void run() {
        listener.onDeviceFound(device, rssi,
            scanData, timestamp);
      }
    });
  }

  @Override
  public void updateScanParams(ScanParams scanParams) {
    // Example: params accepted at clock 5000 ms set scanning to true and lastCycleTime to 5000. A
    // later update that the scheduler rejects still calls onScanStart, because scanning stays
    // true.
    if (scheduler.updateScanParams(scanParams)) {
      scanning = true;
      lastCycleTime = clock.elapsedRealtime();
    }
    if (scanning) {
      listener.onScanStart();
    }
  }

  @Override
  public void setListener(ScanListener listener) {
    this.listener = listener;
  }

  @Override
  public void setScanPeriodData(ScanPeriodData data) {
    scheduler.setScanPeriodData(data);
  }

  @Override
  public void start() {
    scheduler.start(ScanTrigger.SYSTEM_ALARM);
  }

  @Override
  public void destroy() {
    scheduler.destroy();
    Logger.log(false, "Scanning module destroyed.");
  }

  @Override
  public void onScanCycleCompleted() {
    // With a previous mark of 5000 and a current time of 15000, the log shows 10000 ms, and 15000
    // becomes the next mark. Because the initial mark is 0, the first cycle reports the raw clock
    // value unless params were accepted earlier.
    long currentTimeInMs = clock.elapsedRealtime();
    Logger.log(false, "Scan cycle completed after " + (currentTimeInMs - lastCycleTime) + " ms");
    lastCycleTime = currentTimeInMs;
    config.post(new Runnable() {
      public void run() {
        listener.onScanCycleCompleted();
      }
    });
  }

}
