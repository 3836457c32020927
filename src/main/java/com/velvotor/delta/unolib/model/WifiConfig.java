/*
 * Adds no fields or behavior, and inherits SSID-based equality from WifiScanResult.
 */
package com.velvotor.delta.unolib.model;

/**
 * The Wi-Fi network the Uno is set to use, as read from the device.
 */
public class WifiConfig extends WifiScanResult {

    public WifiConfig(int index, String ssid, String account, String password, int authMode, int signalLevel) {
        super(index, ssid, account, password, authMode, signalLevel);
    }
}
