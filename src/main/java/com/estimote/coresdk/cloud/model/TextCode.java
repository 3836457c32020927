/*
 * Wraps a string so it can't be mixed up with other text settings; toString returns it unchanged,
 * null included.
 */
package com.estimote.coresdk.cloud.model;

/**
 * A text setting of a device, sent as its text.
 */
public class TextCode {

    private final String text;

    private TextCode(String text) {
        this.text = text;
    }

    public static TextCode fromString(String text) {
        return new TextCode(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
