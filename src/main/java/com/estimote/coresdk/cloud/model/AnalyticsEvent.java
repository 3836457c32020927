/*
 * A plain mutable record of one beacon sighting for upload: its time, whether the app was in the
 * foreground, the region, an optional position, the device id and how near it was.
 */
package com.estimote.coresdk.cloud.model;

/**
 * One sighting of an owned beacon, as uploaded to the cloud.
 */
public class AnalyticsEvent {

    public long timestamp;
    public boolean foreground;
    public String region;
    public Latlon location;
    public String deviceId;
    public EventType eventType;

    public static class Latlon {
        public final double latitude;
        public final double longitude;

        public Latlon(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
