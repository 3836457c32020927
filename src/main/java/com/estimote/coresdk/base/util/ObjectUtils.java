/*
 * Equality where either side may be null; two nulls count as equal.
 */
package com.estimote.coresdk.base.util;

/**
 * Null-safe comparison.
 */
public class ObjectUtils {

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
