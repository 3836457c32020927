/*
 * Bundles in final fields one scan hit for the parsers: the device, its raw RSSI, the
 * advertisement data and the scan timestamp, which TelemetryParser reads as an elapsedRealtime
 * value.
 */
package com.estimote.coresdk.recognition.parsers;

import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.internal.ble.ScanData;

public class ScanResult2 {
  public final BluetoothDevice device;
  public final int rssi;
  public final ScanData scanData;
  public final long timestamp;

  public ScanResult2(BluetoothDevice device, int rssi, ScanData scanData, long timestamp) {
    this.device = device;
    this.rssi = rssi;
    this.scanData = scanData;
    this.timestamp = timestamp;
  }
}
