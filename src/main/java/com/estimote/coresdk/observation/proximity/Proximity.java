/*
 * Four constants, declared in the order UNKNOWN, IMMEDIATE, NEAR, FAR.
 */
package com.estimote.coresdk.observation.proximity;

public enum Proximity {
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR,
}
