/*
 * Prefix matching that tolerates a null value.
 */
package com.estimote.coresdk.internal.text;

/**
 * Text helpers.
 */
public class StringUtils {

    /**
     * Whether the value starts with the pattern; a null value matches nothing.
     */
    public static boolean matches(String pattern, String value) {
        // An empty pattern matches every non-null value.
        return value != null && value.startsWith(pattern);
    }
}
