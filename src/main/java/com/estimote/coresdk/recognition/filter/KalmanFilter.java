/*
 * Smooths one rssi stream with a position and velocity update, scaling each step by the seconds
 * since the previous value. A gap longer than the configured maximum resets the state first.
 * Values above 20 bypass the filter, and the estimate is floored to an int.
 */
package com.estimote.coresdk.recognition.filter;

/**
 * A simple Kalman filter with a constant forward velocity. Its state is reset
 * when the gap between two values is longer than the configured maximum.
 */
class KalmanFilter implements RssiFilter {

    private double maxGapSeconds = 5;
    private double position;
    private double velocity;
    private double accelerationTerm;
    private double variance;
    private double noise;
    private double gain;
    private double estimate;
    private Long lastTimestamp;

    /**
     * Converts the gap to seconds, the unit of timeDiff; for example, 5000 ms becomes 5.0.
     */
    KalmanFilter(long maxGapMillis) {
        this.maxGapSeconds = maxGapMillis / 1000.0;
        reset();
    }

    /**
     * The huge variance and noise make the next update follow the measurement almost exactly. A
     * reading of -70 gives an estimate just below -70, which the floor turns into -71.
     */
    private void reset() {
        position = -128.0;
        velocity = 0;
        estimate = position;
        variance = 100000000;
        noise = 100000000;
        gain = 0;
        accelerationTerm = 0;
    }

    @Override
    public int filter(int rssi, long eventTimeMillis) {
        // Such values return unchanged and leave both the state and lastTimestamp untouched.
        if (rssi > 20) return rssi;
        double measurement = rssi;
        if (measurement > 20) return rssi;

        double timeDiff = 0;
        // The first value has no predecessor, so its interval is 0 and the velocity term drops out
        // of that step.
        if (lastTimestamp != null) {
            timeDiff = (eventTimeMillis - lastTimestamp) / 1000.0;
            if (timeDiff > maxGapSeconds) {
                reset();
                lastTimestamp = eventTimeMillis;
            }
        }
        lastTimestamp = eventTimeMillis;

        // The locals hold a working copy, and all fields are written back together once the update
        // ends.
        double xVar = position;
        double vVar = velocity;
        double pVar = variance;
        double accel = accelerationTerm;
        double kVar = gain;
        double q = noise;
        final double K = 0.04;
        final double R = 81.0;
        final double TIME_INTERVAL = timeDiff;

        double drift = q * TIME_INTERVAL + kVar;
        double estimatedAccel = accel + drift;
        double innovation = -measurement + TIME_INTERVAL * vVar + xVar;
        pVar = (estimatedAccel * TIME_INTERVAL + pVar + R) * 0.5 + 2.0 * TIME_INTERVAL;

        vVar -= drift * 0.5 * innovation / pVar;
        xVar = measurement + R * 0.5 * innovation / pVar;
        q = q + TIME_INTERVAL * K / 0.5 - (TIME_INTERVAL * q + accel) * drift * 0.5 / pVar;
        kVar = drift * R * 0.5 / pVar;
        accel = kVar;
        pVar = R - R * R * 0.5 / pVar;

        position = xVar;
        velocity = vVar;
        variance = pVar;
        noise = q;
        gain = kVar;
        accelerationTerm = accel;

        estimate = xVar;
        return (int) Math.floor(estimate);
    }
}
