/*
 * Holds the fields of one Wi-Fi network; the model classes extend it for scan results and for the
 * configured network.
 */
package com.velvotor.delta.unolib.data;

/**
 * One Wi-Fi network as the Uno reports or receives it. "none" is the empty value on the wire.
 */
public class WifiConfig {
    private int index;
    private String ssid;
    private String account;
    private String password;
    /**
     * One of the WifiAuthMode numbers, kept as a plain int.
     */
    private int authMode;
    private int signalLevel;

    /**
     * Stores every value as given, so "none" and nulls pass through unchanged; nothing is checked
     * or converted.
     */
    public WifiConfig(int index, String ssid, String account, String password, int authMode, int signalLevel) {
        this.index = index;
        this.ssid = ssid;
        this.account = account;
        this.password = password;
        this.authMode = authMode;
        this.signalLevel = signalLevel;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getAuthMode() {
        return authMode;
    }

    /**
     * The authentication mode, as the device's type field holds it.
     */
    public int getType() {
        // Returns the same value as getAuthMode; the two names read one field.
        return authMode;
    }

    /**
     * The signal as RSSI in dBm.
     */
    public int getSignalLevel() {
        return signalLevel;
    }
}
