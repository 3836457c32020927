/*
 * Pairs a count with a TimeUnit that never change and converts neither. toString gives, for
 * example, "5 SECONDS".
 */
package com.estimote.coresdk.recognition.utils;

import java.util.concurrent.TimeUnit;

/**
 * A length of time in a unit.
 */
public class Duration {

    public final TimeUnit unit;
    public final long value;

    public Duration(TimeUnit unit, long value) {
        this.unit = unit;
        this.value = value;
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}
