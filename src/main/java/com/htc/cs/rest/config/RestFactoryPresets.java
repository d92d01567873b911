/*
 * Holds the built-in REST defaults: tracer off, and 30000 ms (30 seconds) for both the socket
 * connect timeout and the socket read timeout, exposed through static getters.
 */
package com.htc.cs.rest.config;

public class RestFactoryPresets {
    private static final boolean DEFAULT_ENABLE_TRACER = false;
    private static final long DEFAULT_SOCKET_CONNECT_TIMEOUT_MS = 30000L;
    private static final long DEFAULT_SOCKET_TIMEOUT_MS = 30000L;

    public static boolean getDefaultEnableTracer() {
        return DEFAULT_ENABLE_TRACER;
    }

    public static long getDefaultSocketConnectTimeoutMs() {
        return DEFAULT_SOCKET_CONNECT_TIMEOUT_MS;
    }

    public static long getDefaultSocketTimeoutMs() {
        return DEFAULT_SOCKET_TIMEOUT_MS;
    }
}
