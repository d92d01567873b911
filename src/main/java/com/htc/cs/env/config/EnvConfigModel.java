package com.htc.cs.env.config;

import android.annotation.SuppressLint;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model of runtime environment configuration.
 *
 * Handles configuration precedence:<br/>
 * 1 - Configuration in session state<br/>
 * 2 - Configuration from the registered configuration provider<br/>
 * 3 - Default configuration<br/>
 */
public final class EnvConfigModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnvConfigModel.class);

    private static EnvConfigModel sInstance = null;

    public static EnvConfigModel get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        synchronized (EnvConfigModel.class) {
            if (sInstance == null) {
                sInstance = new EnvConfigModel(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    /**
     * Provides configuration values.
     */
    public interface ConfigProvider {
        /**
         * @return Default value of debug enabled state, or <code>null</code> if value isn't provided.
         */
        Boolean getDefaultDebugEnabled();
    }

    private ConfigProvider configProvider;
    private ConfigProvider defaultConfigProvider;
    private EnvSessionState sessionState;

    /**
     * The default provider must exist before it is copied into configProvider. After construction
     * both fields point to the same object until another provider is registered.
     */
    private EnvConfigModel(Context context) {
        defaultConfigProvider = DefaultEnvConfigProvider.get(context);
        configProvider = defaultConfigProvider;
        sessionState = EnvSessionState.get(context);
    }

    /**
     * Resets the model to its default values state.
     * <br/>After resetting:
     * <ul>
     * <li/>The default configuration provider is used and the session state is cleared.
     * </ul>
     */
    public void reset() {
        LOGGER.info("Environment config model reset.");
        // Restores the default provider and clears the stored session value. Afterwards
        // isDebugEnabled falls back to the provider, then to the presets.
        synchronized (this) {
            configProvider = defaultConfigProvider;
            sessionState.reset();
        }
    }

    /**
     * @return <code>true</code> if debug is enabled, <code>false</code> otherwise.
     */
    public boolean isDebugEnabled() {
        // Precedence: a stored session value wins. Null means nothing is stored, and the
        // configured value from the provider or the presets is used instead.
        return sessionState.isDebugEnabled() == null ? getConfiguredDebugEnabled() : sessionState.isDebugEnabled();
    }

    /**
     * Sets the flag that indicates if debug is enabled.
     * <p/>This method has no effect on the configured value of the flag.
     *
     * @param value
     */
    public void setDebugEnabled(boolean value) {
        // Stored in SharedPreferences, so it outlives this object and overrides the provider until
        // reset() is called.
        sessionState.setDebugEnabled(value);
    }

    /**
     * Determines if debug is enabled using configuration precedence.
     *
     * @return <code>true</code> if debug is enabled using configuration precendence, <code>false</code> otherwise.
     */
    private boolean getConfiguredDebugEnabled() {
        // A provider may return null; the presets then decide. Example: with no HTC flag class and
        // Build.TYPE "user", the result is false.
        return configProvider.getDefaultDebugEnabled() == null ? EnvFactoryPresets.getDefaultDebugEnabled() : configProvider.getDefaultDebugEnabled();
    }

    /**
     * Registeres a configuration provider and sets it to be the effective configuration provider.
     *
     * @param configProvider
     */
    public void registerConfigProvider(ConfigProvider configProvider) {
        LOGGER.trace("config provider={}", configProvider);
        // The session value still takes precedence over whatever this provider returns.
        this.configProvider = configProvider;
    }

    /**
     * Unregisters any configuration provider.
     * <br/>After calling this, the default configuration provider is used as the effective configuration provider.
     */
    public void unregisterConfigProvider() {
        LOGGER.trace("enter");
        // Swaps back to the provider created in the constructor, not to a new instance.
        this.configProvider = defaultConfigProvider;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Builds the text through isDebugEnabled, so it can read preferences and probe class
        // loading.
        return String.format("<%s: debugEnabled=%s>", getClass().getSimpleName(), isDebugEnabled());
    }
}
