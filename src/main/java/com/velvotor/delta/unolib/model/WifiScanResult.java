/*
 * A scan entry whose equality and hashing rest on the SSID alone.
 */
package com.velvotor.delta.unolib.model;

/**
 * An access point the Uno sees. Two results are the same network when their SSIDs match.
 */
public class WifiScanResult extends com.velvotor.delta.unolib.data.WifiConfig {

    public WifiScanResult(int index, String ssid, String account, String password, int authMode, int signalLevel) {
        super(index, ssid, account, password, authMode, signalLevel);
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf makes a null SSID compare as "null" instead of throwing. Subclasses such
        // as model.WifiConfig also match when their SSIDs are equal.
        return o instanceof WifiScanResult && String.valueOf(getSsid()).equals(((WifiScanResult) o).getSsid());
    }

    @Override
    public int hashCode() {
        return String.valueOf(getSsid()).hashCode();
    }
}
