/*
 * Binds the DM config JSON to retry and expiry timing values, an optional set of package names
 * allowed to use a test API, and the csLibConfig section passed on to other components. Fields
 * absent from the JSON keep their initial values, and configID and appContext are injected at
 * parse time instead of read from the JSON. Instances come either from the controller's parser or
 * from createDefault.
 */
package com.htc.cs.dm.model;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DM config binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(DMConfig.class);

    /**
     * All timing defaults are in milliseconds: 60000 is one minute and 3600000 is one hour.
     */
    private static final Long DEFAULT_EXPIRED_TTL_FORWARD_SHIFT = 60000L;

    private static final Long DEFAULT_EXPIRED_TTL_HYSTERESIS = 60000L;

    private static final Long DEFAULT_RETRY_INITIAL_INTERVAL = 60000L;

    private static final Long DEFAULT_RETRY_MAX_INTERVAL = 3600000L;

    private static final Double DEFAULT_RETRY_INTERVAL_MULTIPLIER = 1.5;

    @JsonIgnore
    @JacksonInject("configID")
    private String configID;

    @JsonIgnore
    @JacksonInject("appContext")
    private Context appContext;

    private long expiredTtlForwardShiftMs = DEFAULT_EXPIRED_TTL_FORWARD_SHIFT;

    private long expiredTtlHysteresisMs = DEFAULT_EXPIRED_TTL_HYSTERESIS;

    private long retryInitialIntervalMs = DEFAULT_RETRY_INITIAL_INTERVAL;

    private long retryMaxIntervalMs = DEFAULT_RETRY_MAX_INTERVAL;

    private double retryIntervalMultiplier = DEFAULT_RETRY_INTERVAL_MULTIPLIER;

    /**
     * Null means no set was configured, in which case the getter falls back to factory presets.
     */
    private Set<String> testApiAllowedPackageNames = null;

    /**
     * Maps the JSON key csLibConfig; it stays null when the key is absent, which makes the
     * controller unregister the component providers.
     */
    @JsonProperty("csLibConfig")
    private CSLibConfig configProvider = null;

    /* No-arg constructor required by Jackson. */
    private DMConfig() {
        // Do nothing.
    }

    public static DMConfig createDefault(Context appContext) {
        return new DMConfig(appContext, "Default");
    }

    private DMConfig(Context appContext, String configID) {
        // Keeps the application context rather than the caller's context; a null context here
        // throws NullPointerException.
        this.appContext = appContext.getApplicationContext();
        this.configID = configID;
    }

    public String getConfigID() {
        return this.configID;
    }

    public long getExpiredTtlForwardShiftMs() {
        return this.expiredTtlForwardShiftMs;
    }

    public long getExpiredTtlHysteresisMs() {
        return this.expiredTtlHysteresisMs;
    }

    public long getRetryInitialIntervalMs() {
        return this.retryInitialIntervalMs;
    }

    public long getRetryMaxIntervalMs() {
        return this.retryMaxIntervalMs;
    }

    public double getRetryIntervalMultiplier() {
        // Values below 1.0 are replaced by the default, so 0.8 in the JSON yields 1.5 while 1.0
        // and 2.0 pass through; the stored field itself is not changed.
        if (this.retryIntervalMultiplier < 1.0) {
            LOGGER.info("Configured retry interval is < 1.0 ({}), setting to default: {}",
                    this.retryIntervalMultiplier,
                    DEFAULT_RETRY_INTERVAL_MULTIPLIER);
            return DEFAULT_RETRY_INTERVAL_MULTIPLIER;
        }
        return this.retryIntervalMultiplier;
    }

    @JsonProperty("csLibConfig")
    public CSLibConfig getConfigProvider() {
        return this.configProvider;
    }

    public Set<String> getTestApiAllowedPackageNames() {
        // Reads the presets through appContext, which is set on both the parsed and the default
        // instance.
        if (this.testApiAllowedPackageNames == null) {
            return FactoryPresets.get(this.appContext).getTestApiAllowedPackageNames();
        }
        return this.testApiAllowedPackageNames;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("<%s configID=[%s]>",
                this.getClass().getSimpleName(),
                this.configID);
    }

}
