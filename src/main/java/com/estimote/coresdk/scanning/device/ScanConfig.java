/*
 * Passes runnables to a Handler bound to the main looper. Posted work is queued and runs later on
 * the main thread, never at once inside post.
 */
package com.estimote.coresdk.scanning.device;

import android.os.Handler;
import android.os.Looper;

/**
 * Where scan results are handed on: the main thread.
 */
public class ScanConfig {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
