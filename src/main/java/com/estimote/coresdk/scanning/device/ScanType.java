/*
 * Chooses which set of scan periods ScanService uses, the foreground one or the background one.
 */
package com.estimote.coresdk.scanning.device;

/**
 * Whether the app scans in the foreground or in the background.
 */
public enum ScanType {
    FOREGROUND,
    BACKGROUND
}
