/*
 * Owns the single DM config model: it turns config and authorization JSON into DMConfig and
 * DMAuthorization bindings, falling back to default bindings when parsing fails, and exposes them
 * through getters that return defaults when the base model throws IllegalStateException. Each new
 * config binding first registers its csLibConfig section with the Env and Rest config models, or
 * unregisters their providers when there is none, before the base class stores it. A reset also
 * resets those two models, and ensureDMConfig lets callers block briefly until a fetch completes.
 */
package com.htc.cs.dm.model;

import android.content.Context;
import android.os.Bundle;

import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.config.model.DataBindingConfigModel;
import com.htc.cs.dm.config.model.event.DataBindingConfigAddEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigChangeEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigRemoveEvent;
import com.htc.cs.env.config.EnvConfigModel;
import com.htc.cs.rest.config.RestConfigModel;
import com.htc.cs.util.JsonUtils;
import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.event.ModelBusProvider;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DM config controller, associated with DM provider for core support.
 */
public class DMConfigController extends DataBindingConfigModel<DMConfig, DMAuthorization> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DMConfigController.class);

    /**
     * Upper bound in seconds that ensureDMConfig waits on a fetch.
     */
    private static final int FETCH_CORE_CONFIG_TIMEOUT_SECONDS = 5;

    /**
     * Set lazily inside get while holding the class lock, and never cleared here.
     */
    private static DMConfigController sInstance = null;

    /**
     * Subscriber object registered on the model bus by the constructor; each handler only traces
     * the event it receives.
     */
    private class ConfigEventHandler {

        @Subscribe
        public void onConfigAdd(DataBindingConfigAddEvent<DMConfig> configAddEvent) {
            LOGGER.trace("event={}", configAddEvent);
            // Do nothing: uninteresting.
        }

        @Subscribe
        public void onConfigChange(DataBindingConfigChangeEvent<DMConfig> configChangeEvent) {
            LOGGER.trace("event={}", configChangeEvent);
            // Do nothing: uninteresting.
        }

        @Subscribe
        public void onConfigRemove(DataBindingConfigRemoveEvent configRemoveEvent) {
            LOGGER.trace("event={}", configRemoveEvent);
            // Do nothing: uninteresting.
        }

    }

    private DMConfigController.ConfigEventHandler configEventHandler = new DMConfigController.ConfigEventHandler();

    /**
     * Gets or creates the single instance of this class.
     */
    public static DMConfigController get(Context context) {

        // Checked before taking the lock, so a null context fails even when an instance already
        // exists.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Check and creation happen under one lock, so concurrent first calls share one instance;
        // later calls ignore their context argument.
        synchronized (DMConfigController.class) {
            if (sInstance == null) {
                sInstance = new DMConfigController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private DMConfigController(Context context) {
        super(context, "DM Config");
        // The handler field is already initialised here, because field initialisers run before the
        // rest of the constructor body.
        ModelBusProvider.get().register(this.configEventHandler);
    }

    @Override
    protected int createDefaultAuthorizationCode() {
        return ConfigManager.AuthorizationCode.AUTHORIZED;
    }

    @Override
    protected DMAuthorization createDefaultAuthorizationDataBinding() {
        return DMAuthorization.createDefault();
    }

    @Override
    protected DMConfig createDefaultConfigBinding() {
        return DMConfig.createDefault(this.appContext);
    }

    @Override
    protected DMAuthorization parseAuthorizationDataRepresentation(
            String configID,
            int authorizationCode,
            String authorizationDataJson) {

        // A new mapper is built per call; the injectable supplies configID to the field marked
        // JacksonInject, so the JSON needs no configID key.
        final ObjectMapper objectMapper = new ObjectMapper();
        final InjectableValues injectables = new InjectableValues.Std()
                .addValue("configID", configID);

        DMAuthorization parsedAuthorizationData = null;

        try {

            parsedAuthorizationData = objectMapper
                    .reader(DMAuthorization.class)
                    .with(injectables)
                    .readValue(authorizationDataJson);

        } catch (Throwable throwable) {
            // Any Throwable, including a malformed JSON error, is logged and the default binding
            // is used instead, so a parse failure does not reach the caller.
            LOGGER.error("Unable to parse authorization JSON...using default data binding.", throwable);
            parsedAuthorizationData = getDefaultAuthorizationDataBinding();
        }

        return parsedAuthorizationData;
    }

    @Override
    protected DMConfig parseConfigRepresentation(String configID, String configJson) {

        final ObjectMapper objectMapper = new ObjectMapper();
        // Both configID and appContext are injected, so the parsed DMConfig can reach the factory
        // presets for its package name set.
        final InjectableValues injectables = new InjectableValues.Std()
                .addValue("configID", configID)
                .addValue("appContext", this.appContext);

        DMConfig parsedConfig = null;

        try {

            parsedConfig = objectMapper
                    .reader(DMConfig.class)
                    .with(injectables)
                    .readValue(configJson);

        } catch (Throwable throwable) {
            LOGGER.error("Unable to parse config JSON...using default data binding.", throwable);
            parsedConfig = getDefaultConfigBinding();
        }

        return parsedConfig;
    }

    @Override
    public void onReset(Model.ResetType resetType, Bundle options) {
        // Besides the base model's reset, the Env and Rest models are reset whatever resetType and
        // options hold.
        super.onReset(resetType, options);
        EnvConfigModel.get(this.appContext).reset();
        RestConfigModel.get(this.appContext).reset();
    }

    @Override
    protected void setConfigBinding(String configID, String newConfigJson, DMConfig newConfig) {

        // A null binding and a binding without csLibConfig are handled alike: both component
        // providers are removed so each component uses its own defaults.
        if (newConfig == null) {

            LOGGER.debug("No DM configuration available: reverting to component defaults.");
            EnvConfigModel.get(this.appContext).unregisterConfigProvider();
            RestConfigModel.get(this.appContext).unregisterConfigProvider();

        } else {

            final CSLibConfig csLibConfig = newConfig.getConfigProvider();

            if (csLibConfig == null) {

                LOGGER.debug("No CS lib component config provider available: reverting to component defaults.");
                EnvConfigModel.get(this.appContext).unregisterConfigProvider();
                RestConfigModel.get(this.appContext).unregisterConfigProvider();

            } else {

                LOGGER.debug("Registering new CS lib component config provider: {}", csLibConfig);

                // The same csLibConfig object backs both components; each is logged after
                // registration to show the values it now reports.
                EnvConfigModel.get(this.appContext).registerConfigProvider(csLibConfig);
                LOGGER.debug("Env component config: {}", EnvConfigModel.get(this.appContext));

                RestConfigModel.get(this.appContext).registerConfigProvider(csLibConfig);
                LOGGER.debug("Rest component config: {}", RestConfigModel.get(this.appContext));
            }
        }

        // Called after the providers are switched, so the components already reflect the new
        // config when the base class stores it.
        super.setConfigBinding(configID, newConfigJson, newConfig);
    }

    /**
     * Gets the current configuration wrapped in a bundle.
     */
    public Bundle getConfigBundle() {
        final Bundle resultBundle = new Bundle();
        // Uses the overridden getConfig, so the bundle holds the default config's JSON when the
        // base model throws IllegalStateException.
        resultBundle.putString("configJson", JsonUtils.safeToJson(getConfig()));
        return resultBundle;
    }

    @Override
    public int getAuthorizationCode() {
        int viewableAuthorizationCode;
        try {
            // If the base model throws IllegalStateException, the default code is returned
            // instead; other exceptions still propagate.
            viewableAuthorizationCode = super.getAuthorizationCode();
        } catch (IllegalStateException ise) {
            viewableAuthorizationCode = this.getDefaultAuthorizationCode();
        }
        return viewableAuthorizationCode;
    }

    @Override
    public DMAuthorization getAuthorizationData() {
        DMAuthorization viewableAuthorizationData;
        try {
            // Same fallback as getAuthorizationCode, using the default authorization binding.
            viewableAuthorizationData = super.getAuthorizationData();
        } catch (IllegalStateException ise) {
            viewableAuthorizationData = getDefaultAuthorizationDataBinding();
        }
        return viewableAuthorizationData;
    }

    @Override
    public String getConfigID() {
        String viewableConfigID;
        try {
            viewableConfigID = super.getConfigID();
        } catch (IllegalStateException ise) {
            // Falls back to the ID of the default config binding.
            viewableConfigID = this.getDefaultConfigBinding().getConfigID();
        }
        return viewableConfigID;
    }

    @Override
    public DMConfig getConfig() {
        DMConfig viewableConfig;
        try {
            viewableConfig = super.getConfig();
        } catch (IllegalStateException ise) {
            // Falls back to the default config binding on IllegalStateException, which
            // getConfigBundle relies on.
            viewableConfig = getDefaultConfigBinding();
        }
        return viewableConfig;
    }

    /**
     * Synchronously ensures that the DM core config has been fetched, waiting up to a fixed timeout. If the fetch fails
     * or times out, the exception is logged and ignored.
     */
    public void ensureDMConfig() {
        LOGGER.trace("enter");
        try {
            // Both fetch arguments are null; get returns as soon as the fetch completes, or throws
            // TimeoutException after five seconds, which the catch below logs.
            fetch(null, null).get(FETCH_CORE_CONFIG_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception ex) {
            // Only the message is logged, at info level, and the method returns normally whatever
            // the outcome.
            LOGGER.info("Ignoring exception fetching DM Core config: {}", ex.getMessage());
        }
    }

}
