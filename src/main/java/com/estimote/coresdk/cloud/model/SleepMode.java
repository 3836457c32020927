/*
 * Sleep behaviours a beacon can be configured with, as plain constants.
 */
package com.estimote.coresdk.cloud.model;

/**
 * When a beacon stops broadcasting.
 */
public enum SleepMode {
    OFF,
    MOTION_ONLY,
    FLIP_TO_SLEEP
}
