package com.estimote.coresdk.common.clock;

import android.os.SystemClock;

/**
 * Provides the current time.
 */
public class Clock {

    /**
     * @return Current time in milliseconds since Unix epoch, see {@link System#currentTimeMillis()}.
     */
    public long now() {
        // Wall-clock time, which can jump when the device time changes.
        return System.currentTimeMillis();
    }

    /**
     * @return Milliseconds since boot, see {@link SystemClock#elapsedRealtime()}.
     */
    public long elapsedRealtime() {
        // Monotonic and keeps counting during deep sleep, so it suits measuring intervals.
        return SystemClock.elapsedRealtime();
    }
}
