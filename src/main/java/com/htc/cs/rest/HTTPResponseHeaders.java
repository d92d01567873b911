package com.htc.cs.rest;

/**
 * Holds header name constants only. HTTP header names compare case-insensitively, so lookups
 * should not rely on this exact case.
 */
public class HTTPResponseHeaders {
    private HTTPResponseHeaders() {
        // This class is not for instantiation.
    }

    /** Generic directives expressed by the server to the client. */
    public static final String DIRECTIVE = "X-HTC-Directive";

    /** The id of the service tracer in the server. */
    public static final String TRACER_ID = "X-HTC-Tracer-ID";
}
