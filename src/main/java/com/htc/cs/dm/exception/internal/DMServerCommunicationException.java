package com.htc.cs.dm.exception.internal;

/**
 * Indicates an error condition when calling the Device Management service REST interface when an underlying network
 * issue occurs, such as a socket exception.
 */
public class DMServerCommunicationException extends DMClientException {

    private static final long serialVersionUID = 1L;

    /**
     * Every constructor requires a code, so an instance always has one, even for the non-HTTP
     * network codes used by NetworkUnavailableException.
     */
    private int restCode;

    /**
     * Constructor.
     *
     * @param restCode the REST response code
     * @param msg The error message.
     */
    public DMServerCommunicationException(int restCode, String msg) {
        super(msg);
        this.restCode = restCode;
    }

    /**
     * Constructor.
     *
     * @param restCode the REST response code
     * @param msg The error message.
     * @param cause The underlying cause, e.g., delivered exception.
     */
    public DMServerCommunicationException(int restCode, String msg, Throwable cause) {
        super(msg, cause);
        this.restCode = restCode;
    }

    /**
     * @return The REST response status code.
     */
    public int getRestCode() {
        return this.restCode;
    }

    /**
     * Adds restCode to the parent layout, e.g. "<...: message=[timeout] restCode=[503]>". The
     * cause is appended only when set.
     */
    @Override
    public String toString() {
        if (getCause() != null) {
            return String.format("<%s: message=[%s] restCode=[%s] cause=[%s]>",
                    getClass().getName(),
                    getMessage(),
                    restCode,
                    getCause());
        }
        return String.format("<%s: message=[%s] restCode=[%s]>",
                getClass().getName(),
                getMessage(),
                restCode);
    }

}
