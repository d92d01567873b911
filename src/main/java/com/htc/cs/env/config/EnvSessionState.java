package com.htc.cs.env.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains session state for runtime environment configuration.
 *
 */
public class EnvSessionState {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnvSessionState.class);

    private static EnvSessionState sInstance = null;

    public static EnvSessionState get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        synchronized (EnvSessionState.class) {
            if (sInstance == null) {
                sInstance = new EnvSessionState(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private static final String PREFS_NAME_SUFFIX = "_state";
    private static final String PREFS_DEBUG_ENABLED = "env.debugEnabled";

    private SharedPreferences prefs;

    /**
     * The file name is the package name plus "_state", e.g. "com.example.app" gives
     * "com.example.app_state". MODE_PRIVATE keeps it readable by this app only.
     */
    private EnvSessionState(Context context) {
        String basePrefsName = context.getPackageName();
        String prefsName = basePrefsName + PREFS_NAME_SUFFIX;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Clears the complete state.
     * After resetting:
     * <ul>
     * <li/>Boolean configuration values are no longer defined and the getters return <code>null</code>.
     * </ul>
     */
    public void reset() {
        synchronized (this) {
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // isDebugEnabled returns null immediately after reset.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.clear();
            prefsEditor.apply();
        }
    }

    /**
     * Returns the state of the debug flag, if configured.
     *
     * @return <code>true</code> is debug is enabled, <code>false</code> otherwise, or <code>null</code> if not
     * available.
     */
    public Boolean isDebugEnabled() {
        // contains() separates "never set", which gives null, from a stored false. The default
        // argument is still evaluated, but getBoolean returns the stored value because the key
        // exists.
        return prefs.contains(PREFS_DEBUG_ENABLED) ? prefs.getBoolean(PREFS_DEBUG_ENABLED,
                                                                      EnvFactoryPresets.getDefaultDebugEnabled()) : null;

    }

    /**
     * Sets the flag that indicates if debug is enabled.
     *
     * @param value
     */
    public void setDebugEnabled(boolean value) {
        synchronized (this) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // A stored value of either true or false makes isDebugEnabled non-null until the next
            // reset.
            prefsEditor.putBoolean(PREFS_DEBUG_ENABLED, value);
            prefsEditor.apply();
        }
    }
}
