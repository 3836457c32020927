/*
 * Normalises the address text once, in fromString, and keeps that form, so equals and hashCode
 * compare normalised text.
 */
package com.estimote.coresdk.recognition.utils;

import java.util.Locale;

/**
 * A Bluetooth device address, kept in upper case with colons.
 */
public class MacAddress {

    private final String address;

    private MacAddress(String address) {
        this.address = address;
    }

    public static MacAddress fromString(String address) {
        // Colons and dashes are removed and letters are upper-cased, so "aa-bb-cc-dd-ee-ff" and
        // "AA:BB:CC:DD:EE:FF" end up equal.
        String hex = address.replace(":", "").replace("-", "").toUpperCase(Locale.US);
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                formatted.append(':');
            }
            // Splits the digits into pairs. An odd digit count leaves a one-digit last group, so
            // "ABC" becomes "AB:C", and empty input gives an empty address.
            formatted.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return new MacAddress(formatted.toString());
    }

    public String asString() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && address.equals(((MacAddress) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address;
    }
}
