/*
 * Wraps a main-looper Handler. schedule posts a step after a delay, and cancel removes every
 * pending post of that same Runnable instance.
 */
package com.estimote.coresdk.scanning.scheduling;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the steps of the scan cycle after their delays, on the main thread.
 */
public class ScanScheduler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void schedule(Runnable step, long delayMillis) {
        handler.postDelayed(step, delayMillis);
    }

    public void cancel(Runnable step) {
        handler.removeCallbacks(step);
    }
}
