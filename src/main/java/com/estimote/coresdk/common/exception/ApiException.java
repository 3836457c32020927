/*
 * Carries the HTTP status code and error text of a failed cloud call.
 */
package com.estimote.coresdk.common.exception;

import okio.Okio;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Exception thrown in case of an API error.
 */
public class ApiException extends BaseException {

    /**
     * HTTP status code.
     */
    public final int statusCode;

    /**
     * Error message, or the raw response body.
     */
    public final String errorMessage;

    public ApiException(int statusCode, String errorMessage) {
        super(errorMessage);
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Wraps a raw Retrofit failure. The status is -1 when no response arrived, and the message
     * holds the whole response body read as UTF-8 text.
     */
    public ApiException(RetrofitError cloudError) {
        super(cloudError.getMessage(), cloudError);
        statusCode = cloudError.getResponse() != null ? cloudError.getResponse().getStatus() : -1;
        errorMessage = readErrorBody(cloudError.getResponse());
    }

    /**
     * Returns null both when there is no response and when reading fails, so errorMessage can be
     * null.
     */
    private static String readErrorBody(Response metadata) {
        if (metadata == null) {
            return null;
        }
        try {
            return Okio.buffer(Okio.source(metadata.getBody().in())).readUtf8();
        } catch (Exception e) {
            return null;
        }
    }
}
