package com.htc.cs.dm.exception.internal;

/**
 * Exception signaled when there is no connection available to fulfill a network request. Distinguishes between
 * communications issues of type Wifi vs. mobile network.
 */
public class NetworkUnavailableException extends DMServerCommunicationException {

    /**
     * Error code if the device has no network connection.
     */
    public static final int NETWORK_UNAVAILABLE = 2001;

    /**
     * Error code if the Wifi network is unavailable.
     */
    public static final int NETWORK_UNAVAILABLE_WIFI = 2002;

    /**
     * Error code if the mobile network is unavailable.
     */
    public static final int NETWORK_UNAVAILABLE_MOBILE = 2003;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param restCode the REST response code
     * @param msg The error message.
     */
    public NetworkUnavailableException(int restCode, String msg) {
        // Any int is accepted. The 2001-2003 constants above are read back through getRestCode(),
        // and catching DMServerCommunicationException also catches this type.
        super(restCode, msg);
    }

    /**
     * Constructor.
     *
     * @param restCode the REST response code
     * @param msg The error message.
     * @param cause The underlying cause, e.g., delivered exception.
     */
    public NetworkUnavailableException(int restCode, String msg, Throwable cause) {
        super(restCode, msg, cause);
    }

}
