/*
 * Supplies the fallback debug setting for EnvConfigModel as one lazily created shared instance.
 * Each call asks EnvFactoryPresets again: the HTC debug flag decides when that class loads,
 * otherwise Build.TYPE being eng or userdebug does.
 */
package com.htc.cs.env.config;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides default configuration values using the dynamic debug flag or build type.
 */
public class DefaultEnvConfigProvider implements EnvConfigModel.ConfigProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEnvConfigProvider.class);

    private static DefaultEnvConfigProvider sInstance = null;

    public static DefaultEnvConfigProvider get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        synchronized (DefaultEnvConfigProvider.class) {
            if (sInstance == null) {
                sInstance = new DefaultEnvConfigProvider(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private DefaultEnvConfigProvider(Context context) {
    }

    @Override
    public Boolean getDefaultDebugEnabled() {
        // A primitive is autoboxed here, so this provider never returns null.
        return EnvFactoryPresets.getDefaultDebugEnabled();
    }
}
