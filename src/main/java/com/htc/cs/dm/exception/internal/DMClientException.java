package com.htc.cs.dm.exception.internal;

/**
 * Base class for all (checked) client application exceptions arising from conditions likely to occur during interaction
 * with the Device Management service via this client library.
 */
public abstract class DMClientException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor. Specified exceptions should descend from this root.
     */
    public DMClientException() {
        // Do nothing.
    }

    /**
     * Constructor.
     *
     * @param msg The error message, e.g., for logging.
     **/
    public DMClientException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param msg The error message, e.g., for logging.
     * @param cause The underlying cause, e.g., delivered exception.
     **/
    public DMClientException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructor.
     *
     * @param cause The original exception.
     **/
    public DMClientException(Throwable cause) {
        super(cause);
    }

    /**
     * The cause is included only when one is set, e.g. "<com.example.Foo: message=[bad]>" without
     * a cause. A null message prints as "null".
     */
    @Override
    public String toString() {
        if (getCause() != null) {
            return String.format("<%s: message=[%s] cause=[%s]>",
                    getClass().getName(),
                    getMessage(),
                    getCause());
        }
        return String.format("<%s: message=[%s]>",
                getClass().getName(),
                getMessage());
    }

}
