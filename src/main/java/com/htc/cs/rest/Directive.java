package com.htc.cs.rest;

import java.util.Locale;

/**
 * Values of the directive header send by the server to the client.
 *
 */
public class Directive {
    public static final String TRIGGER_SELF_UPDATE_VALUE = "trigger-self-update";
    public static final String RENEW_AUTHKEY_VALUE = "renew-authkey";
    public static final String REFRESH_CONFIGURATION_VALUE = "refresh-config";
    public static final String ENABLE_TRACER_VALUE = "enable-tracer";
    public static final String DISABLE_TRACER_VALUE = "disable-tracer";

    /** Signals that a self-update is required. */
    public static final Directive TRIGGER_SELF_UPDATE = new Directive(TRIGGER_SELF_UPDATE_VALUE);
    /** Signals that the authorization key needs to be renewed. */
    public static final Directive RENEW_AUTHKEY = new Directive(RENEW_AUTHKEY_VALUE);
    /** Signals that the service configuration needs to be refreshed. */
    public static final Directive REFRESH_CONFIGURATION = new Directive(REFRESH_CONFIGURATION_VALUE);
    public static final Directive ENABLE_TRACER = new Directive(ENABLE_TRACER_VALUE);
    public static final Directive DISABLE_TRACER = new Directive(DISABLE_TRACER_VALUE);

    private String directiveName;

    /**
     * The name is stored as given. matches and equals compare against it ignoring case.
     */
    public Directive(String name) {
        directiveName = name;
    }

    @Override
    public boolean equals(Object object) {
        // Ignores case, so "Renew-AuthKey" equals RENEW_AUTHKEY.
        return object instanceof Directive && directiveName.equalsIgnoreCase(((Directive) object).getValue());
    }

    @Override
    public int hashCode() {
        return directiveName.toLowerCase(Locale.US).hashCode();
    }

    public boolean matches(String value) {
        // A null header value never matches. Otherwise the comparison ignores case, e.g.
        // "REFRESH-CONFIG" matches REFRESH_CONFIGURATION.
        return value != null && value.equalsIgnoreCase(directiveName);
    }

    /**
     * @return The text value of this directive.
     */
    public String getValue() {
        return directiveName;
    }

    @Override
    public String toString() {
        return "Directive: " + directiveName;
    }
}
