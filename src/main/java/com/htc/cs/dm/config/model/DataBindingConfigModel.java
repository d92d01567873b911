package com.htc.cs.dm.config.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.config.TimeoutException;
import com.htc.cs.dm.config.UnavailableException;
import com.htc.cs.dm.config.model.event.CoreAuthorizationAddEvent;
import com.htc.cs.dm.config.model.event.CoreAuthorizationChangeEvent;
import com.htc.cs.dm.config.model.event.CoreAuthorizationRemoveEvent;
import com.htc.cs.dm.config.model.event.CoreConfigAddEvent;
import com.htc.cs.dm.config.model.event.CoreConfigChangeEvent;
import com.htc.cs.dm.config.model.event.CoreConfigRemoveEvent;
import com.htc.cs.dm.config.model.event.DataBindingAuthorizationAddEvent;
import com.htc.cs.dm.config.model.event.DataBindingAuthorizationChangeEvent;
import com.htc.cs.dm.config.model.event.DataBindingAuthorizationRemoveEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigAddEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigChangeEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigRemoveEvent;
import com.htc.cs.env.BuildEnv;
import com.htc.cs.util.model.BaseModelCollection;
import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.ModelHandlerTask;
import com.htc.cs.util.model.event.ModelBusProvider;
import com.htc.cs.util.model.event.ModelEvent;
import com.squareup.otto.Subscribe;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A model that represents data bindings, which depend on an authorization.
 *
 * @param <ConfigBindingType> Possibly specialized type representing the data binding.
 * @param <AuthorizationDataBindingType> Possible specialized type representing the authorization data binding.
 */
public abstract class DataBindingConfigModel<ConfigBindingType, AuthorizationDataBindingType> extends BaseModelCollection {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBindingConfigModel.class);

    private static final boolean SECURITY_DEBUG_BUILD = BuildEnv.SECURITY_DEBUG_BUILD;

    private static final String UNDEFINED_CONFIG_ID = "undefined";

    public static final String OPTIONS_WAIT_UNTIL_AVAILABLE = "waitUntilAvailable";
    public static final boolean DEFAULT_WAIT_UNTIL_AVAILABLE = false;

    public static final String OPTIONS_WAIT_UNTIL_AVAILABLE_TIMEOUT = "waitUntilAvailableTimeout";
    /**
     * Seconds, passed to CountDownLatch.await with TimeUnit.SECONDS.
     */
    public static final int DEFAULT_WAIT_UNTIL_AVAILABLE_TIMEOUT = 30;

    private AtomicReference<Integer> authorizationCodeBinding = new AtomicReference<Integer>();

    private AtomicReference<AuthorizationDataBindingType> authorizationDataBinding = new AtomicReference<AuthorizationDataBindingType>();
    private AtomicReference<ConfigBindingType> configBinding = new AtomicReference<ConfigBindingType>();

    protected Context appContext;

    private CoreConfigModel coreConfigModel;

    private int defaultAuthorizationCode;

    private AuthorizationDataBindingType defaultAuthorizationDataBinding;

    private ConfigBindingType defaultConfigBinding;

    private String configID;

    private String authorizationDataJson;

    private String configJson;

    /**
     * @param context the context to use within this model
     * @param name Name to assign to the model
     */
    protected DataBindingConfigModel(Context context, String name) {
        super(context, name);
        appContext = context.getApplicationContext();

        coreConfigModel = CoreConfigModel.get(context);
        // The core config model is added as a child of this collection, so it takes part in this
        // collection's model operations.
        addModel(coreConfigModel);

        // These overridable factories run inside the base constructor, before any subclass field
        // initializers. Overrides must not depend on subclass fields.
        defaultAuthorizationCode = createDefaultAuthorizationCode();
        defaultAuthorizationDataBinding = createDefaultAuthorizationDataBinding();
        defaultConfigBinding = createDefaultConfigBinding();

        configID = UNDEFINED_CONFIG_ID;
        authorizationDataJson = null;
        configJson = null;

        // The bindings start at the defaults, so the first real value from the core model is
        // reported as an Add event rather than a Change.
        authorizationCodeBinding.set(defaultAuthorizationCode);
        authorizationDataBinding.set(defaultAuthorizationDataBinding);
        configBinding.set(defaultConfigBinding);

        // The handlers stay registered on the shared bus until onDispose unregisters them.
        authorizationEventHandler = new AuthorizationEventHandler();
        ModelBusProvider.get().register(authorizationEventHandler);

        configEventHandler = new ConfigEventHandler();
        ModelBusProvider.get().register(configEventHandler);
    }

    @Override
    public void onReset(Model.ResetType type, Bundle options) {
        LOGGER.trace("model={}, type={}, options={}", this, type, options);
        super.onReset(type, options);

        // Resetting to the defaults posts Remove events only for bindings that were defined.
        // Bindings that are already undefined post nothing.
        setAuthorizationBinding(UNDEFINED_CONFIG_ID, defaultAuthorizationCode, null, defaultAuthorizationDataBinding);
        setConfigBinding(UNDEFINED_CONFIG_ID, null, defaultConfigBinding);
    }

    @Override
    public void onDispose(Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);

        // The null checks let onDispose run more than once without unregistering a handler twice.
        if (authorizationEventHandler != null) {
            ModelBusProvider.get().unregister(authorizationEventHandler);
            authorizationEventHandler = null;
        }

        if (configEventHandler != null) {
            ModelBusProvider.get().unregister(configEventHandler);
            configEventHandler = null;
        }

        super.onDispose(options);
    }

    @Override
    public void onFetch(ModelHandlerTask handlerTask, Bundle options) throws Exception {
        LOGGER.trace("model={}, options={}", this, options);

        // Note whether the core config is already available, so its data can be synced after fetching.
        boolean shouldUpdateConfig = coreConfigModel.isAvailable();

        // If the call should wait, use the given timeout value to limit how long it may be blocked
        boolean waitUntilAvailable = options.getBoolean(OPTIONS_WAIT_UNTIL_AVAILABLE, DEFAULT_WAIT_UNTIL_AVAILABLE);
        // The timeout is in seconds and only matters when waitUntilAvailable is true. For example,
        // the default of 30 blocks for at most 30 seconds.
        int waitUntilAvailableTimeout = options.getInt(OPTIONS_WAIT_UNTIL_AVAILABLE_TIMEOUT, DEFAULT_WAIT_UNTIL_AVAILABLE_TIMEOUT);

        // It should be noted that you should be calling the fetch method on another thread.
        AvailabilityHandler availabilityHandler = null;

        if (waitUntilAvailable) {
            availabilityHandler = new AvailabilityHandler(appContext);
            // Registration happens before the fetch starts, so Add events posted while
            // super.onFetch runs are counted and not missed.
            availabilityHandler.observe();
        }

        try {
            super.onFetch(handlerTask, options);
        } catch (UnavailableException exception) {
            int reasonCode = exception.getReasonCode();
            String reasonJson = exception.getReasonJson();

            LOGGER.debug("Config content unavailable: code={}, data={}", reasonCode, reasonJson);

            // Without waiting, the unavailable reason goes back to the caller unchanged.
            if (!waitUntilAvailable) {
                throw exception;
            }

            // This is only reached when waiting was requested, so the handler is non-null here. It
            // throws TimeoutException if both Add events do not arrive in time. On success,
            // execution continues to the sync step.
            availabilityHandler.waitUntilAvailable(waitUntilAvailableTimeout);
        } finally {
            // A fetch that needed no wait, or failed otherwise, leaves no handler on the bus.
            if (availabilityHandler != null) {
                availabilityHandler.dispose();
            }
        }

        // The flag was captured before fetching. A sync happens only when the core config was
        // already available at the start of this call.
        if (shouldUpdateConfig) {
            LOGGER.debug("Syncing data from CoreConfigModel...");

            this.updateAuthorizationBinding(
                coreConfigModel.getConfigID(),
                coreConfigModel.getAuthorizationCode(),
                coreConfigModel.getAuthorizationDataJson()
            );

            this.updateConfigBinding(
                coreConfigModel.getConfigID(),
                coreConfigModel.getConfigJson()
            );
        } else {
            LOGGER.debug("Nothing to sync from CoreConfigModel");
        }
    }

    // -----------------------------------------------------------------------
    //  Authorization
    //  ---------------------------------------------------------------------

    /**
     * Gets the current authorization code.
     *
     * @return the authorization code
     */
    public int getAuthorizationCode() {
        checkAvailable();
        return authorizationCodeBinding.get();
    }

    /**
     * Gets the current unserialized authorization data.
     *
     * @return the unserialized authorization data
     */
    public AuthorizationDataBindingType getAuthorizationData() {
        checkAvailable();
        return authorizationDataBinding.get();
    }

    /**
     * Creates a default authorization code for this model.
     *
     * @return the default authorization code
     *
     * @see #getDefaultAuthorizationCode()
     */
    protected int createDefaultAuthorizationCode() {
        // UNDEFINED, together with the default data binding, marks the authorization as undefined.
        // A subclass returning a different code changes that marker.
        return ConfigManager.AuthorizationCode.UNDEFINED;
    }

    /**
     * Gets the model's default (assumed) authorization code.
     *
     * @return the default authorization code
     *
     * @see #createDefaultAuthorizationCode()
     */
    protected int getDefaultAuthorizationCode() {
        return defaultAuthorizationCode;
    }

    /**
     * Creates a default (unserialized) authorization data binding for this model.
     *
     * @return the default authorization data binding
     *
     * @see #getDefaultAuthorizationDataBinding()
     */
    protected AuthorizationDataBindingType createDefaultAuthorizationDataBinding() {
        return null;
    }

    /**
     * Gets the default (assumed) (unserialized) authorization data binding for this model.
     *
     * @return the default authorization data binding
     *
     * @see #createDefaultAuthorizationDataBinding()
     */
    protected AuthorizationDataBindingType getDefaultAuthorizationDataBinding() {
        return defaultAuthorizationDataBinding;
    }

    /**
     * Sets the authorization code and data binding for this model.
     * @param configID the (new) configID to use
     * @param authorizationCode the (new) authorization code to use; equal to {@link #getDefaultAuthorizationCode()} when "undefined"
     * @param authorizationDataJson the (new) authorization data JSON; equal to <code>null</code> when "undefined"
     * @param authorizationDataBinding the (new) authorization data binding; equal to {@link #getDefaultAuthorizationDataBinding()} when "undefined"
     *
     * @see #createDefaultAuthorizationCode()
     * @see #getDefaultAuthorizationCode()
     * @see #createDefaultAuthorizationDataBinding()
     * @see #getDefaultAuthorizationDataBinding()
     *
     * @see #parseAuthorizationDataRepresentation(String, int, String)
     */
    protected void setAuthorizationBinding(String configID, int authorizationCode, String authorizationDataJson, AuthorizationDataBindingType authorizationDataBinding) {

        // Binding contents are logged only in security debug builds.
        if (SECURITY_DEBUG_BUILD) {
            LOGGER.debug("New authorization binding (model={}): configID={}, code={}, data={}", this, configID, authorizationCode, authorizationDataBinding);
        }

        ModelEvent event = null;

        // A binding counts as undefined only when the data is the very default object (reference
        // identity, not equals) and the code equals the default code. A parsed value that equals
        // the default but is a different object counts as defined, so it produces an Add or Change
        // event.
        boolean newAuthorizationUndefined = authorizationDataBinding == defaultAuthorizationDataBinding && authorizationCode == defaultAuthorizationCode;
        boolean existingAuthorizationUndefined = this.authorizationDataBinding.get() == defaultAuthorizationDataBinding && this.authorizationCodeBinding.get() == defaultAuthorizationCode;

        if (existingAuthorizationUndefined) {
            if (!newAuthorizationUndefined) {
                event = new DataBindingAuthorizationAddEvent<AuthorizationDataBindingType>(this, configID, authorizationCode, authorizationDataBinding);
            }
        } else {
            if (newAuthorizationUndefined) {
                event = new DataBindingAuthorizationRemoveEvent(this);
            } else {
                // The old values are read here, before the fields are overwritten below. Moving
                // the assignments above this block would make the Change event report the new
                // values as both old and new.
                event = new DataBindingAuthorizationChangeEvent<AuthorizationDataBindingType>(this, this.configID, this.authorizationCodeBinding.get(), this.authorizationDataBinding.get(), configID, authorizationCode, authorizationDataBinding);
            }
        }

        // The config ID is shared with setConfigBinding, so whichever binding was set last decides
        // what getConfigID returns.
        this.configID = configID;
        this.authorizationDataJson = authorizationDataJson;
        this.authorizationCodeBinding.set(authorizationCode);
        this.authorizationDataBinding.set(authorizationDataBinding);

        // The event is posted only after all fields are updated, so subscribers reading this model
        // see the new state.
        if (event != null) {
            postEvent(event);
        }
    }

    /**
     * Updates the authorization data using a JSON representation.
     * <br/><br/>
     * Note that the given method <b>may</b> throw an exception if given incorrect values.
     *
     * @param configID the ConfigID that was requested
     * @param authorizationCode the authorization code that was requested
     * @param authorizationDataJson the authorization data
     */
    protected void updateAuthorizationBinding(String configID, int authorizationCode, String authorizationDataJson) {

        if (SECURITY_DEBUG_BUILD) {
            LOGGER.debug("Updating authorization binding (model={})...", this);
            LOGGER.debug("  Current: configID={}, authorizationCode={}, authorizationDataJson={}", this.configID, this.authorizationCodeBinding.get(), this.authorizationDataJson);
            LOGGER.debug("  Update: configID={}, authorizationCode={}, authorizationDataJson={}", configID, authorizationCode, authorizationDataJson);
        }

        // If parsing throws, isAvailable is left unchanged and no binding or event is set. The
        // exception reaches the caller or the bus subscriber.
        AuthorizationDataBindingType authorizationDataBinding = parseAuthorizationDataRepresentation(configID, authorizationCode, authorizationDataJson);
        // Availability is marked only after a successful parse. The getters guarded by
        // checkAvailable then return the parsed values.
        isAvailable = true;

        setAuthorizationBinding(configID, authorizationCode, authorizationDataJson, authorizationDataBinding);
    }

    /**
     * Parses an unserialized (JSON-style) authorization data binding for this model from its JSON serialized representation.
     * <p>
     * Generic JSON data may be parsed and interpreted at this time in order to map relevant values to this model within a specialized model binding.
     * </p>
     *
     * @param configID the ConfigID that was requested
     * @param authorizationCode the authorization code that was returned
     * @param authorizationDataJson the authorization data JSON
     *
     * @return the specialized authorization data binding
     *
     * @see #createDefaultAuthorizationDataBinding()
     * @see #getDefaultAuthorizationDataBinding()
     */
    abstract protected AuthorizationDataBindingType parseAuthorizationDataRepresentation(String configID, int authorizationCode, String authorizationDataJson);

    // -----------------------------------------------------------------------
    //  Config
    //  ---------------------------------------------------------------------

    /**
     * Gets the current unserialized config data.
     *
     * @return the config data binding
     */
    public ConfigBindingType getConfig() {
        checkAvailable();
        return configBinding.get();
    }

    /**
     * Creates a default config data binding for this model.
     *
     * @return the config data binding
     *
     * @see #getDefaultConfigBinding()
     */
    protected ConfigBindingType createDefaultConfigBinding() {
        return null;
    }

    /**
     * Gets the default config data binding.
     *
     * @return the default config data binding
     *
     * @see #createDefaultConfigBinding()
     */
    protected ConfigBindingType getDefaultConfigBinding() {
        return defaultConfigBinding;
    }

    /**
     * Sets the config data binding for this model.
     * @param configID the (new) configID to use
     * @param configJson the (new) config JSON; equal to <code>null</code> when "undefined"
     * @param configBinding the (new) config data binding; equal to {@link #getDefaultConfigBinding()} when "undefined"
     *
     * @see #createDefaultConfigBinding()
     * @see #getDefaultConfigBinding()
     */
    protected void setConfigBinding(String configID, String configJson, ConfigBindingType configBinding) {

        if (SECURITY_DEBUG_BUILD) {
            LOGGER.debug("New config binding (model={}): {}", this, configBinding);
        }

        ModelEvent event = null;

        // A config is undefined only when it is the default object by identity.
        boolean newConfigUndefined = configBinding == defaultConfigBinding;
        boolean existingConfigUndefined = this.configBinding.get() == defaultConfigBinding;

        if (existingConfigUndefined) {
            if (!newConfigUndefined) {
                event = new DataBindingConfigAddEvent<ConfigBindingType>(this, configID, configBinding);
            }
        } else {
            if (newConfigUndefined) {
                event = new DataBindingConfigRemoveEvent(this);
            } else {
                event = new DataBindingConfigChangeEvent<ConfigBindingType>(this, this.configID, this.configBinding.get(), configID, configBinding);
            }
        }

        this.configID = configID;
        this.configJson = configJson;
        this.configBinding.set(configBinding);

        if (event != null) {
            postEvent(event);
        }
    }

    /**
     * Updates the config binding for this model via the given JSON representation.
     *
     * @param configID the configID assigned to the added config
     * @param configJson the config JSON from which to update
     */
    protected void updateConfigBinding(String configID, String configJson) {

        if (SECURITY_DEBUG_BUILD) {
            LOGGER.debug("Updating config binding (model={})...", this);
            LOGGER.debug("  Current: configID={}, configJson={}", this.configID, this.configJson);
            LOGGER.debug("  Update: configID={}, configJson={}", configID, configJson);
        }

        ConfigBindingType configBinding = parseConfigRepresentation(configID, configJson);
        // As with authorization, the JSON is stored and availability set only once parsing has
        // returned without throwing.
        this.configJson = configJson;
        isAvailable = true;

        setConfigBinding(configID, configJson, configBinding);
    }

    /**
     * Gets the config ID for this time.
     *
     * @return the config ID
     */
    public String getConfigID() {
        checkAvailable();
        return configID;
    }

    /**
     * Parses an unserialized config data binding for this model from its JSON serialized representation.
     * <p>
     * Generic JSON data may be parsed and interpreted at this time in order to map relevant values to this model within a specialized model binding.
     * </p>
     * @param configID the configID assigned to the added config
     * @param configJson the config JSON
     *
     * @return the specialized config data binding
     *
     * @see #createDefaultConfigBinding()
     * @see #getDefaultConfigBinding()
     */
    abstract protected ConfigBindingType parseConfigRepresentation(String configID, String configJson);

    /*
    non-public
     */
    private class AuthorizationEventHandler {
        @Subscribe
        public void onCoreAuthorizationAdd(CoreAuthorizationAddEvent event) {
            LOGGER.trace("event={}", event);
            // Add and Change both go through updateAuthorizationBinding. The event posted by this
            // model depends on its own current state, not on the incoming event type.
            updateAuthorizationBinding(event.getConfigID(), event.getAuthorizationCode(), event.getAuthorizationDataJson());
        }

        @Subscribe
        public void onCoreAuthorizationChange(CoreAuthorizationChangeEvent event) {
            LOGGER.trace("event={}", event);
            updateAuthorizationBinding(event.getConfigID(), event.getAuthorizationCode(), event.getAuthorizationDataJson());
        }

        @Subscribe
        public void onCoreAuthorizationRemove(CoreAuthorizationRemoveEvent event) {
            LOGGER.trace("event={}", event);
            // A core removal marks the authorization undefined: the undefined config ID, the
            // default code, no JSON and the default data binding.
            setAuthorizationBinding(UNDEFINED_CONFIG_ID, defaultAuthorizationCode, null, defaultAuthorizationDataBinding);
        }
    }
    private AuthorizationEventHandler authorizationEventHandler;

    private class ConfigEventHandler {

        @Subscribe
        public void onCoreConfigAdd(CoreConfigAddEvent event) {
            LOGGER.trace("event={}", event);
            // Add and Change both reparse the JSON. setConfigBinding then decides between Add and
            // Change from the current binding.
            updateConfigBinding(event.getConfigID(), event.getConfigJson());
        }

        @Subscribe
        public void onCoreConfigChange(CoreConfigChangeEvent event) {
            LOGGER.trace("event={}", event);
            // A fetch updates the authorization first, which also takes the new config ID; the
            // config change reports the previous one, as the core model does.
            configID = event.getOldConfigID();
            updateConfigBinding(event.getConfigID(), event.getConfigJson());
        }

        @Subscribe
        public void onCoreConfigRemove(CoreConfigRemoveEvent event) {
            LOGGER.trace("event={}", event);
            // A core removal marks the config undefined with the undefined config ID, no JSON and
            // the default binding.
            setConfigBinding(UNDEFINED_CONFIG_ID, null, defaultConfigBinding);
        }
    }
    private ConfigEventHandler configEventHandler;

    private static class AvailabilityHandler {
        private Context context;
        private CountDownLatch countDownLatch;

        public AvailabilityHandler(Context context) {
            this.context = context;
        }

        public void observe() {
            LOGGER.trace("registering handler");
            // The count of two expects one authorization Add event and one config Add event before
            // waitUntilAvailable returns.
            this.countDownLatch = new CountDownLatch(2);
            ModelBusProvider.get().register(this);
        }

        public void dispose() {
            LOGGER.trace("unregistering handler");
            // Only a handler still observing is unregistered, so disposing twice is harmless.
            if (this.countDownLatch != null) {
                ModelBusProvider.get().unregister(this);
            }
            // Clearing the latch means a handler can wait only once. A later waitUntilAvailable
            // call fails with IllegalStateException until observe is called again.
            this.countDownLatch = null;
        }

        @Subscribe
        public void onDataBindingAuthorizationAdd(DataBindingAuthorizationAddEvent<?> event) {
            LOGGER.trace("onDataBindingAuthorizationAdd: event={}", event);
            this.countDownLatch.countDown();
        }

        @Subscribe
        public void onDataBindingConfigAdd(DataBindingConfigAddEvent<?> event) {
            LOGGER.trace("onDataBindingConfigAdd: event={}", event);
            this.countDownLatch.countDown();
        }

        public void waitUntilAvailable(int timeoutSeconds) throws InterruptedException, TimeoutException {

            LOGGER.trace("timeout={} seconds", timeoutSeconds);

            // The wait blocks the calling thread for up to the timeout. It is refused on the main
            // looper thread to avoid deadlock and ANRs.
            ensureNotOnMainThread(context);

            if (this.countDownLatch == null) {
                throw new IllegalStateException("You must call \"observe\" prior to waiting for availability.");
            }

            try {
                // await returns false when the timeout elapses before both events arrive.
                // InterruptedException propagates as declared.
                if (!countDownLatch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                    LOGGER.trace("timeout");
                    throw new TimeoutException();
                }

                LOGGER.trace("available");

            } finally {
                // The handler is unregistered whether the wait succeeds, times out or is
                // interrupted.
                dispose();
            }
        }

        private void ensureNotOnMainThread(Context context) {
            Looper looper = Looper.myLooper();

            // A thread without a looper is never the main thread, so it is allowed to wait.
            if ( (looper != null) && (looper == context.getMainLooper()) ) {
                IllegalStateException exception = new IllegalStateException("calling this from your main thread can lead to deadlock");
                LOGGER.error("calling this from your main thread can lead to deadlock and/or ANRs", exception);
                throw exception;
            }
        }
    }
}
