/*
 * Reports whether the app's own process is at foreground importance.
 */
package com.estimote.coresdk.common.requirements;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Checks on the state of the app.
 */
public class RequirementsChecker {

    public static boolean isInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the info for the calling process; lower importance numbers mean
        // more important, so anything at or below foreground counts.
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
