package com.htc.cs.env.config;

import android.os.Build;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes the fallback debug flag. Nothing is cached, so every call probes for the flag class
 * again.
 */
public class EnvFactoryPresets {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnvFactoryPresets.class);

    private static final String HTC_DEBUG_FLAG_CLASSNAME = "com.htc.htcjavaflag.HtcDebugFlag";

    /** Build types that are treated as debug builds. */
    private static final String BUILD_TYPE_USERDEBUG = "userdebug";
    private static final String BUILD_TYPE_ENG = "eng";
    /**
     * contains() uses equals and is case-sensitive: "eng" and "userdebug" count as debug, "user"
     * or "ENG" do not.
     */
    private static final List<String> DEBUG_BUILD_TYPES = new ArrayList<String>();
    static {
        DEBUG_BUILD_TYPES.add(BUILD_TYPE_ENG);
        DEBUG_BUILD_TYPES.add(BUILD_TYPE_USERDEBUG);
    }

    /**
     * The debug enabled value in the environment from the best available source.
     *
     * @return The debug enabled value in the environment from the best available source.
     */
    public static boolean getDefaultDebugEnabled() {
        boolean isDebugEnabled;
        // When the HTC flag class exists, its value wins over the build type, even on an eng
        // build.
        if (isHtcDebugFlagAvailable()) {
            isDebugEnabled = getHtcDebugFlag();
            LOGGER.debug("HtcDebugFlag: {}", isDebugEnabled);
        }
        else {
            // Default to debug enabled for debug build types.
            isDebugEnabled = DEBUG_BUILD_TYPES.contains(Build.TYPE);
            LOGGER.debug("Build type: {}, debug enabled={}", Build.TYPE, isDebugEnabled);
        }

        return isDebugEnabled;
    }

    /**
     * @return The value of the HTC debug flag.
     */
    private static boolean getHtcDebugFlag() {
        // Only reached after isHtcDebugFlagAvailable() returned true.
        return HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
    }

    /**
     * @return <code>true</code> if {@link #HTC_DEBUG_FLAG_CLASSNAME} is present and <code>false</code> otherwise.
     */
    private static boolean isHtcDebugFlagAvailable() {
        // If the class com.htc.htcjavaflag.HtcDebugFlag is available.
        boolean hasHtcDebugFlag = true;
        try {
            // Class.forName loads and initializes the class. Only ClassNotFoundException is
            // caught; linkage or initializer errors propagate to the caller.
            Class.forName(HTC_DEBUG_FLAG_CLASSNAME);
            LOGGER.debug("HTCDebugFlag is available.");
        }
        catch (final ClassNotFoundException unused) {
            LOGGER.debug("HTCDebugFlag is NOT available (non-HTC ROM).");
            hasHtcDebugFlag = false;
        }

        return hasHtcDebugFlag;
    }
}
