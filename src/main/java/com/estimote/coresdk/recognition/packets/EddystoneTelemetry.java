/*
 * Holds one TLM reading without changing it: battery in millivolts, temperature, packet count
 * since startup and uptime in milliseconds. It does no unit conversion of its own.
 */
package com.estimote.coresdk.recognition.packets;

/**
 * The readings of an Eddystone TLM frame.
 */
public class EddystoneTelemetry {

    public final int batteryMillivolts;
    public final double temperature;
    public final int packetsSinceStartup;
    public final long uptimeMillis;

    public EddystoneTelemetry(int batteryMillivolts, double temperature, int packetsSinceStartup, long uptimeMillis) {
        this.batteryMillivolts = batteryMillivolts;
        this.temperature = temperature;
        this.packetsSinceStartup = packetsSinceStartup;
        this.uptimeMillis = uptimeMillis;
    }
}
