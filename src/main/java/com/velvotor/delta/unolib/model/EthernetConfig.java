/*
 * Carries the fields of one Ethernet settings tab. Each constructor fills one tab's fields and
 * fixes type, and the fields of the other tabs stay null.
 */
package com.velvotor.delta.unolib.model;

/**
 * One tab of the Uno's Ethernet settings: type 0 TCP/IP, 1 DNS, 2 proxy.
 */
public class EthernetConfig {
    private final int type;
    /**
     * One flag serves all tabs: DHCP for type 0, manual DNS for type 1 and proxy for type 2.
     * isDhcpEnabled, isManualDns and isProxyEnabled all return it.
     */
    private boolean enabled;
    private String ip;
    private String subnetMask;
    private String gateway;
    private String majorDns;
    private String alterDns;
    private String proxyIp;
    private String proxyPort;
    private String proxyAccount;
    private String proxyPassword;

    /**
     * The three constructors differ by their arguments: four with String fields give TCP/IP, three
     * give DNS, and five with an Integer port give proxy.
     */
    public EthernetConfig(boolean dhcpEnabled, String ip, String subnetMask, String gateway) {
        this.type = 0;
        this.enabled = dhcpEnabled;
        this.ip = ip;
        this.subnetMask = subnetMask;
        this.gateway = gateway;
    }

    public EthernetConfig(boolean manualDns, String majorDns, String alterDns) {
        this.type = 1;
        this.enabled = manualDns;
        this.majorDns = majorDns;
        this.alterDns = alterDns;
    }

    public EthernetConfig(boolean proxyEnabled, String proxyIp, Integer proxyPort, String proxyAccount, String proxyPassword) {
        this.type = 2;
        this.enabled = proxyEnabled;
        this.proxyIp = proxyIp;
        // String.valueOf on a null Integer yields the text "null" rather than null, and that text
        // is what getProxyPort returns.
        this.proxyPort = String.valueOf(proxyPort);
        this.proxyAccount = proxyAccount;
        this.proxyPassword = proxyPassword;
    }

    public int getType() {
        return type;
    }

    public boolean isDhcpEnabled() {
        return enabled;
    }

    public boolean isManualDns() {
        return enabled;
    }

    public boolean isProxyEnabled() {
        return enabled;
    }

    public String getIp() {
        return ip;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    /**
     * Alias of getSubnetMask; getDnsMajor and getDnsAlter are aliases of the DNS getters in the
     * same way.
     */
    public String getSubmask() {
        return subnetMask;
    }

    public String getGateway() {
        return gateway;
    }

    public String getMajorDns() {
        return majorDns;
    }

    public String getDnsMajor() {
        return majorDns;
    }

    public String getAlterDns() {
        return alterDns;
    }

    public String getDnsAlter() {
        return alterDns;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyAccount() {
        return proxyAccount;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }
}
