/*
 * Proximity classes for analytics events, each paired with the lowercase string the cloud uses for
 * it.
 */
package com.estimote.coresdk.cloud.model;

/**
 * How near an analytics event saw a beacon.
 */
public enum EventType {
    IMMEDIATE("immediate"),
    NEAR("near"),
    FAR("far"),
    UNKNOWN("unknown");

    public final String value;

    EventType(String value) {
        this.value = value;
    }

    /**
     * Any unmatched string, null included, falls back to UNKNOWN rather than throwing; the match
     * is case-sensitive.
     */
    public static EventType fromValue(String value) {
        for (EventType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
