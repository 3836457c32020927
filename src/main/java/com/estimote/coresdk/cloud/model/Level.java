/*
 * Maps each broadcasting power level to its dBm value, in ascending order from weakest to
 * strongest.
 */
package com.estimote.coresdk.cloud.model;

/**
 * Broadcasting power levels, with their power in dBm; the cloud sends the power.
 */
public enum Level {
    LEVEL_1(-30),
    LEVEL_2(-20),
    LEVEL_3(-16),
    LEVEL_4(-12),
    LEVEL_5(-8),
    LEVEL_6(-4),
    LEVEL_7(0),
    LEVEL_8(4);

    public final int value;

    Level(int value) {
        this.value = value;
    }

    /**
     * Needs an exact dBm match: fromValue(-12) gives LEVEL_4, while -10 throws
     * IllegalArgumentException instead of rounding to a neighbour.
     */
    public static Level fromValue(int value) {
        for (Level level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown power " + value);
    }
}
