package com.estimote.coresdk.scanning.device;

import android.os.Build;

/**
 * Various utils for verifying device/BT stack capabilities.
 */
public class DeviceUtils {

  /**
   * Tests whether this device is NOT a Samsung device with a model starting with "sm-g".
   */
  public static boolean isNotGalaxyS() {
    // Returns false only when the manufacturer is Samsung and the model starts with "sm-g". Both
    // checks ignore case.
    return !"samsung".equalsIgnoreCase(Build.MANUFACTURER) || !Build.MODEL.toLowerCase().startsWith("sm-g");
  }

  /**
   * Check whether the BLE scan is supported. Some device models are known to be unsupported.
   *
   * @return whether the BLE scan is supported (if we know it) or not
   */
  public static boolean isBleScanSupported() {
    // Motorola models reported as not supported
    if ("motorola".equalsIgnoreCase(Build.MANUFACTURER)
        && (Build.MODEL.toLowerCase().startsWith("motoe")
        || Build.MODEL.toLowerCase().startsWith("xt1526")
        || Build.MODEL.toLowerCase().startsWith("xt1021")
        || Build.MODEL.toLowerCase().startsWith("xt0000"))) {

      // Model matching is by lower-cased prefix, so any suffix after these prefixes matches too.
      return false;
    }

    // Samsung models starting with "sm-g90" reported as not supported
    if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.toLowerCase().startsWith("sm-g90")) {
      // Every model matched here also makes isNotGalaxyS() return false.
      return false;
    }

    return true;
  }

  /**
   * Whether scan filters can run in the Bluetooth hardware; Galaxy S models mishandle them.
   */
  public static boolean supportsHardwareFiltering() {
    return isNotGalaxyS();
  }

  /**
   * Whether batched scan results can be used; not on models whose BLE scan is unsupported.
   */
  public static boolean supportsBatchScanning() {
    return isBleScanSupported();
  }
}
