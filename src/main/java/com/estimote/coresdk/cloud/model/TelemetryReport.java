/*
 * A plain mutable record of one device's sensor readings, uptime, error flags and battery voltage
 * at a given timestamp, with nested Motion and Errors groups that are filled in separately.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.Vector;

/**
 * One telemetry reading of a device, as uploaded to the cloud.
 */
public class TelemetryReport {

    public DeviceId deviceId;
    public Vector acceleration;
    public float temperature;
    public Vector magnetometer;
    /**
     * Boxed, unlike the other readings, so it can be left null; the primitive readings default to
     * zero when unset.
     */
    public Double pressure;
    public float ambientLight;
    public Motion motion;
    public long uptimeSeconds;
    public Errors errors;
    public long timestamp;
    public float batteryVoltage;

    /**
     * The current motion flag, plus how long that state has held and how long the previous state
     * lasted, both in seconds.
     */
    public static class Motion {
        public boolean state;
        public long currentStateDurationSeconds;
        public long previousStateDurationSeconds;
    }

    public static class Errors {
        public boolean firmware;
        public boolean clock;
    }
}
