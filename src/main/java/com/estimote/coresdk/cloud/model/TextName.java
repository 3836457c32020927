/*
 * Wraps a string so it can't be mixed up with other text settings; toString returns it unchanged,
 * null included.
 */
package com.estimote.coresdk.cloud.model;

/**
 * A text setting of a device, sent as its text.
 */
public class TextName {

    private final String text;

    private TextName(String text) {
        this.text = text;
    }

    public static TextName fromString(String text) {
        return new TextName(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
