/*
 * Unchecked exception signalling that a request should be sent again; as a RuntimeException it
 * needs no throws clause along the call path.
 */
package com.htc.cs.rest.exception;

/**
 * An exception indicates the request should be resend
 */
public class RetryRequestException extends RuntimeException {
    private static final long serialVersionUID = 344120964572604995L;

    public RetryRequestException() {
        super();
    }

    public RetryRequestException(String message) {
        super(message);
    }

    public RetryRequestException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
