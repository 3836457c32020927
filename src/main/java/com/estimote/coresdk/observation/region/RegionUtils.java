/*
 * Turns a beacon's signal readings into a distance estimate and then buckets that distance into a
 * proximity class; the two steps are chained, so the -1 for missing readings ends up as UNKNOWN.
 */
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.observation.proximity.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;

/**
 * Distance and proximity of a beacon, from its RSSI and the power it measures at one metre.
 */
public class RegionUtils {

    /**
     * Distance in metres by the free-space path loss, or -1 when the beacon gives no readings.
     */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0 || beacon.getMeasuredPower() == 0) {
            return -1;
        }
        // The attenuation in dB divided by 20 gives a power of ten: measured power -59 and RSSI
        // -79 give 10^1 = 10 metres, and equal values give 1 metre.
        return Math.pow(10, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }

    /**
     * Within half a metre is immediate, within three metres near, beyond that far.
     */
    public static Proximity computeProximity(double distance) {
        // Any negative distance, including -1 from computeAccuracy, is UNKNOWN; a boundary value
        // goes to the farther class, so exactly 0.5 is NEAR and exactly 3.0 is FAR.
        if (distance < 0) {
            return Proximity.UNKNOWN;
        } else if (distance < 0.5) {
            return Proximity.IMMEDIATE;
        } else if (distance < 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
