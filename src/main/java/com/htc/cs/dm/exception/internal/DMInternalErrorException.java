package com.htc.cs.dm.exception.internal;

/**
 * Module or library internal exception, e.g., due to an internal fault, defect, or unexpected condition.
 */
public class DMInternalErrorException extends RuntimeException {

    /**
     * Unchecked, unlike DMClientException, so it can leave methods without a throws clause.
     * Catching DMClientException never catches it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public DMInternalErrorException() {

    }

    /**
     * Constructor.
     *
     * @param detailMessage The error message.
     */
    public DMInternalErrorException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructor.
     *
     * @param detailMessage The error message.
     * @param throwable The underlying cause, e.g., delivered exception.
     */
    public DMInternalErrorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructor.
     *
     * @param throwable The original exception.
     */
    public DMInternalErrorException(Throwable throwable) {
        super(throwable);
    }

}
