package com.htc.cs.dm.exception.internal;

import java.util.Date;

/**
 * Signals that the service has exceeded capacity to handle the request.
 */
public class DMServiceUnavailableException extends DMClientException {

    private static final long serialVersionUID = 1L;

    private Date retryAfterDate;

    /**
     * Constructor.
     *
     * @param retryAfterDate The suggested date delay to resolve the condition.
     */
    public DMServiceUnavailableException(Date retryAfterDate) {
        // No message is passed up, so getMessage() is null and toString() prints "null" for it.
        // retryAfterDate may also be null.
        this.retryAfterDate = retryAfterDate;
    }

    /**
     * @return The suggested date to retry a delayed request (may be null).
     */
    public Date getRetryAfter() {
        return this.retryAfterDate;
    }

    @Override
    public String toString() {
        return "<" + getClass().getName() + " message=[" + getMessage() + "], retryAfter=[" + retryAfterDate + "]>";
    }

}
