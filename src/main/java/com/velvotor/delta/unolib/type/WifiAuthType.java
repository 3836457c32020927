/*
 * Exposes three WifiAuthMode constants as static fields; each is the same enum constant, so ==
 * comparisons against WifiAuthMode hold.
 */
package com.velvotor.delta.unolib.type;

import com.velvotor.delta.unolib.constant.WifiAuthMode;

/**
 * The Wi-Fi authentication modes under the names the setup screen uses.
 */
public class WifiAuthType {
    public static final WifiAuthMode WIFI_AUTH_NONE = WifiAuthMode.WIFI_AUTH_NONE;
    public static final WifiAuthMode WIFI_AUTH_WPA_EAP = WifiAuthMode.WIFI_AUTH_WPA_EAP;
    public static final WifiAuthMode WIFI_AUTH_WPA2_EAP = WifiAuthMode.WIFI_AUTH_WPA2_EAP;
}
