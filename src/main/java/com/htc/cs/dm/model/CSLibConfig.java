/*
 * Holds the debug, tracer and socket timeout defaults read from the csLibConfig section of the DM
 * config JSON and hands them to the Env and Rest components through both ConfigProvider
 * interfaces; each getter returns its field unchanged, so a value absent from the JSON reaches
 * those components as null.
 */
package com.htc.cs.dm.model;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.htc.cs.env.config.EnvConfigModel;
import com.htc.cs.rest.config.RestConfigModel;

/**
 * DM config provider binding (for the CS lib modules).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CSLibConfig implements EnvConfigModel.ConfigProvider, RestConfigModel.ConfigProvider {

    @JsonIgnore
    @JacksonInject("appContext")
    private Context appContext;

    /**
     * Boxed types with null as the start value let a provider report that no value was configured,
     * as distinct from false or zero.
     */
    private Boolean defaultDebugEnabled = null;

    private Boolean defaultEnableTracer = null;

    private Long defaultSocketConnectTimeoutMs = null;

    private Long defaultSocketTimeoutMs = null;

    /* No-arg constructor required by Jackson. */
    private CSLibConfig() {
        // Do nothing.
    }

    @Override
    public Boolean getDefaultDebugEnabled() {
        return this.defaultDebugEnabled;
    }

    @Override
    public Boolean getDefaultEnableTracer() {
        return this.defaultEnableTracer;
    }

    @Override
    public Long getDefaultSocketConnectTimeoutMs() {
        return this.defaultSocketConnectTimeoutMs;
    }

    @Override
    public Long getDefaultSocketTimeoutMs() {
        return this.defaultSocketTimeoutMs;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // The %d conversions take the Long fields, and a null one is printed as the text null
        // rather than throwing.
        return String.format("<%s: debugEnabled=%s, enableTracer=%s, socketConnectTimeout=%d, socketTimeout=%d>",
                this.getClass().getSimpleName(),
                this.defaultDebugEnabled,
                this.defaultEnableTracer,
                this.defaultSocketConnectTimeoutMs,
                this.defaultSocketTimeoutMs);
    }

}
