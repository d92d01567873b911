/*
 * Supplies the fallback configuration provider that the REST config model starts with and returns
 * to on reset or unregister. It answers every query straight from the static presets, and a single
 * process-wide instance is created lazily under a class lock.
 */
package com.htc.cs.rest.config;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default REST configuration provider<br>
 * This provides default configuration values to the REST configuration model
 */
public class DefaultRestConfigProvider implements RestConfigModel.ConfigProvider {
    private final static Logger LOGGER = LoggerFactory.getLogger(DefaultRestConfigProvider.class);
    private static DefaultRestConfigProvider sInstance = null;

    /**
     * The null check runs before locking, so a null context throws even after the instance exists,
     * and once it exists any later context is ignored.
     */
    public static DefaultRestConfigProvider get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        synchronized(DefaultRestConfigProvider.class) {
            if (sInstance == null) {
                sInstance = new DefaultRestConfigProvider(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    /**
     * The context is accepted but neither stored nor used.
     */
    private DefaultRestConfigProvider(final Context context) {
        // Prevent instantiation of this class
    }

    @Override
    public Boolean getDefaultEnableTracer() {
        // The presets return primitives, so these boxed values are never null and the config
        // model's null fallback never applies to this provider.
        return RestFactoryPresets.getDefaultEnableTracer();
    }

    @Override
    public Long getDefaultSocketConnectTimeoutMs() {
        return RestFactoryPresets.getDefaultSocketConnectTimeoutMs();
    }

    @Override
    public Long getDefaultSocketTimeoutMs() {
        return RestFactoryPresets.getDefaultSocketTimeoutMs();
    }

}
