package com.htc.cs.dm.exception.internal;

/**
 * Base class for Device Management service authentication exceptions.
 */
public abstract class DMAuthenticationException extends DMClientException {

    /**
     * Abstract, so callers can catch this one type for any authentication failure while
     * subclasses, such as the user-attention exception, carry the detail.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param msg The error message.
     */
    public DMAuthenticationException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param msg The error message.
     * @param cause The underlying cause, e.g., delivered exception.
     */
    public DMAuthenticationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructor.
     *
     * @param cause The original exception.
     */
    public DMAuthenticationException(Throwable cause) {
        super(cause);
    }

}
