/*
 * The root checked exception, carrying a message and optionally its cause.
 */
package com.estimote.coresdk.common.exception;

/**
 * Base of the SDK's checked exceptions.
 */
public class BaseException extends Exception {

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
