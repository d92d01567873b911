package com.htc.cs.rest.config;

import android.annotation.SuppressLint;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST configuration model
 */
public final class RestConfigModel {
    private final static Logger LOGGER = LoggerFactory.getLogger(RestConfigModel.class);
    private static RestConfigModel sInstance = null;

    /**
     * Get the instance of this config model
     * 
     * @param context
     *            the Android context to provide configuration data
     * @return the config model instance
     */
    public static RestConfigModel get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Creation happens once under the class lock; the first caller's context wires in the
        // default provider and the session state singletons.
        synchronized(RestConfigModel.class) {
            if (sInstance == null) {
                sInstance = new RestConfigModel(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private RestSessionState sessionState;
    private ConfigProvider defaultConfigProvider;
    private ConfigProvider configProvider;

    private RestConfigModel(final Context context) {
        defaultConfigProvider = DefaultRestConfigProvider.get(context);
        // Starts with the default provider; reset and unregisterConfigProvider restore this same
        // object.
        configProvider = defaultConfigProvider;
        sessionState = RestSessionState.get(context);
    }

    /**
     * Reset session state
     */
    public void reset() {
        LOGGER.info("REST config model reset.");
        // The provider swap and the clearing of the stored tracer override happen together.
        synchronized(this) {
            configProvider = defaultConfigProvider;
            sessionState.reset();
        }
    }

    /**
     * Check if tracer is enabled
     * 
     * @return the flag of tracer enablement
     */
    public boolean isTracerEnabled() {
        // A stored session value wins over the provider default. For example, with nothing saved
        // and a provider returning null, the result is false from the presets.
        return sessionState.getTracerEnabled() == null ? getDefaultEnableTracer() : sessionState.getTracerEnabled();
    }

    /**
     * Enable or disable tracer
     * 
     * @param value
     *            the flag of tracer enablement
     */
    public void setTracerEnabled(final boolean value) {
        sessionState.setTracerEnabled(value);
    }

    /**
     * Check if tracer is enabled by default
     * 
     * @return the default flag of tracer enablement
     */
    public boolean getDefaultEnableTracer() {
        // A provider may return null for any value, and null falls back to the presets. For
        // example, a null connect timeout gives 30000 ms.
        return configProvider.getDefaultEnableTracer() == null ? RestFactoryPresets.getDefaultEnableTracer()
                : configProvider.getDefaultEnableTracer();
    }

    /**
     * Get the default connect timeout for REST socket in milliseconds
     * 
     * @return the default connection timeout value
     */
    public long getDefaultSocketConnectTimeoutMs() {
        return configProvider.getDefaultSocketConnectTimeoutMs() == null
                ? RestFactoryPresets.getDefaultSocketConnectTimeoutMs()
                : configProvider.getDefaultSocketConnectTimeoutMs();
    }

    /**
     * Get the default timeout for REST socket in milliseconds
     * 
     * @return the default socket timeout value
     */
    public long getDefaultSocketTimeoutMs() {
        return configProvider.getDefaultSocketTimeoutMs() == null
                ? RestFactoryPresets.getDefaultSocketTimeoutMs() : configProvider.getDefaultSocketTimeoutMs();
    }

    /**
     * Register a new REST configuration provider to the model,<br>
     * the new provider will override previously registered provider
     * 
     * @param configProvider
     *            the new Configuration provider
     */
    public void registerConfigProvider(final ConfigProvider configProvider) {
        LOGGER.trace("config provider={}", configProvider);
        // Getters read the provider on every call, so this affects resources constructed
        // afterwards, not the timeouts already applied.
        this.configProvider = configProvider;
    }

    /**
     * Reset REST configuration provider to default
     */
    public void unregisterConfigProvider() {
        LOGGER.trace("enter");
        configProvider = defaultConfigProvider;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Reports the effective defaults, not the session tracer override.
        return String.format("<%s: enableTracer=%s, socketConnectTimeout=%d, socketTimeout=%d>",
                getClass().getSimpleName(),
                getDefaultEnableTracer(),
                getDefaultSocketConnectTimeoutMs(),
                getDefaultSocketTimeoutMs());
    }

    /**
     * Provider of fallback REST default configuration values
     */
    public interface ConfigProvider {

        /**
         * Get the default flag of tracer enablement from the provider
         * 
         * @return the default value as presented by this provider
         */
        public Boolean getDefaultEnableTracer();

        /**
         * Get the default connect timeout value for REST socket from the provider
         * 
         * @return timeout value in milliseconds
         */
        public Long getDefaultSocketConnectTimeoutMs();

        /**
         * Get the default timeout value for REST socket from the provider
         * 
         * @return timeout value in milliseconds
         */
        public Long getDefaultSocketTimeoutMs();
    }
}
