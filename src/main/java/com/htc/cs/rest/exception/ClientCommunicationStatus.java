/*
 * Holds three shared Restlet Status instances: one for no network at all, and one each for a
 * missing Wi-Fi or mobile network, so callers can tell which requirement failed.
 */
package com.htc.cs.rest.exception;

import org.restlet.data.Status;

/**
 * Connector-error statuses (see {@link Status#isConnectorError()}) set by the client when a request
 * can't be sent because no suitable network is available.
 */
public final class ClientCommunicationStatus {

    private ClientCommunicationStatus() {}

    /**
     * These codes lie outside HTTP's three-digit range, so no server reply carries them.
     */
    public static final Status NETWORK_UNAVAILABLE =
            new Status(1010, "Network unavailable", "No network is connected");

    public static final Status NETWORK_UNAVAILABLE_WIFI =
            new Status(1011, "Wi-Fi network unavailable", "The request requires a Wi-Fi network");

    public static final Status NETWORK_UNAVAILABLE_MOBILE =
            new Status(1012, "Mobile network unavailable", "The request requires a mobile network");
}
