/*
 * Persists session-level REST overrides, here only the tracer flag, in a private SharedPreferences
 * file derived from the app package name. One lazily created instance per process owns the
 * preferences handle. getTracerEnabled reports null when nothing has been stored, so callers can
 * tell an unset flag from false and fall back to configured defaults.
 */
package com.htc.cs.rest.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST session data
 */
public class RestSessionState {
    private final static Logger LOGGER = LoggerFactory.getLogger(RestSessionState.class);

    private static RestSessionState sInstance = null;

    public static RestSessionState get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        synchronized(RestSessionState.class) {
            if (sInstance == null) {
                sInstance = new RestSessionState(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private static final String PREFS_NAME_SUFFIX = "_state";
    private static final String PREFS_ENABLE_TRACER = "rest.enableTracer";

    private SharedPreferences prefs = null;

    private RestSessionState(final Context context) {
        final String basePrefsName = context.getPackageName();
        // For a package named com.example.app the preferences file is com.example.app_state.
        final String prefsName = basePrefsName + PREFS_NAME_SUFFIX;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Reset session data, flush all cached data
     */
    public void reset() {
        // Clears every key in the file, not just the tracer flag; apply updates the in-memory
        // values at once and writes them to disk in the background.
        synchronized(this) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.apply();
        }
    }

    public Boolean getTracerEnabled() {
        // Checking contains first is what separates unset (null) from false; the getBoolean
        // default is never reached because the key is known to exist.
        return prefs.contains(PREFS_ENABLE_TRACER)
                ? prefs.getBoolean(PREFS_ENABLE_TRACER, RestFactoryPresets.getDefaultEnableTracer())
                : null;
    }

    public void setTracerEnabled(final boolean value) {
        synchronized(this) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_ENABLE_TRACER, value);
            editor.apply();
        }
    }
}
