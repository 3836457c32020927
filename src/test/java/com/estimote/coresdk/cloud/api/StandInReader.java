package com.estimote.coresdk.cloud.api;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

/** Reads back what the cloud stand-in stored. */
public class StandInReader {

    public static String read(String path) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://cloud.example" + path).openConnection();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    "uno-sense-test:0123456789abcdef".getBytes(StandardCharsets.UTF_8)));
            // getInputStream throws on an error status, so a missing path surfaces as an exception
            // rather than an empty string.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Wrapping every failure keeps read free of checked exceptions, so tests can call it
            // inline inside assertions.
            throw new IllegalStateException(e);
        }
    }
}
