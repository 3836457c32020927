package com.estimote.coresdk.common.exception;

import com.estimote.coresdk.b.e.a.k;
import com.estimote.coresdk.b.f.a.b.e;
import com.estimote.coresdk.b.f.a.o;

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
     * Status is -1 when the error has no response metadata; errorMessage is the raw body, or null
     * when it cannot be read.
     */
    public ApiException(o cloudError) {
        super(cloudError.getMessage(), cloudError);
        statusCode = cloudError.b() != null ? cloudError.b().b() : -1;
        errorMessage = readErrorBody(cloudError.b());
    }

    /**
     * Returns null for missing metadata or any read failure and never throws.
     */
    private static String readErrorBody(e metadata) {
        if (metadata == null) {
            return null;
        }
        try {
            return k.a(k.a(metadata.e().c_())).p();
        } catch (Exception e) {
            return null;
        }
    }
}
