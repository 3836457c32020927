/*
 * Offers the same three tab forms as EthernetConfig under another type name; each constructor only
 * passes its arguments up.
 */
package com.velvotor.delta.unolib.model;

/**
 * Ethernet settings as read from the Uno.
 */
public class NetworkConfig extends EthernetConfig {

    public NetworkConfig(boolean dhcpEnabled, String ip, String subnetMask, String gateway) {
        super(dhcpEnabled, ip, subnetMask, gateway);
    }

    public NetworkConfig(boolean manualDns, String majorDns, String alterDns) {
        super(manualDns, majorDns, alterDns);
    }

    /**
     * The port is stored as text, the same as in EthernetConfig.
     */
    public NetworkConfig(boolean proxyEnabled, String proxyIp, Integer proxyPort, String proxyAccount, String proxyPassword) {
        super(proxyEnabled, proxyIp, proxyPort, proxyAccount, proxyPassword);
    }
}
