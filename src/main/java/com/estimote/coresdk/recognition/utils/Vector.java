/*
 * A three-axis reading that cannot be changed, used for acceleration and magnetometer values.
 */
package com.estimote.coresdk.recognition.utils;

/**
 * Three axis readings.
 */
public class Vector {

    public final double x;
    public final double y;
    public final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
