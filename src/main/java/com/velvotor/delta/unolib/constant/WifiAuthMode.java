/*
 * Maps each Wi-Fi authentication mode to the number that the Uno sends and expects.
 */
package com.velvotor.delta.unolib.constant;

/**
 * Wi-Fi authentication modes as the Uno numbers them: the last field of an access-point entry and
 * the value of the Wi-Fi type field.
 */
public enum WifiAuthMode {
    WIFI_AUTH_NONE(0),
    WIFI_AUTH_WEP(1),
    WIFI_AUTH_WPA_PSK(2),
    WIFI_AUTH_WPA2_PSK(3),
    WIFI_AUTH_WPA_WPA2_PSK(4),
    WIFI_AUTH_WPA_EAP(5),
    WIFI_AUTH_WPA2_EAP(6);

    /**
     * The number is explicit rather than the ordinal, so reordering the constants does not change
     * the wire numbers.
     */
    private final int value;

    WifiAuthMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
