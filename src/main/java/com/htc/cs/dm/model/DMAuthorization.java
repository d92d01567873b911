/*
 * Carries the DM authorization state, either parsed from authorization JSON with configID injected
 * rather than read, or built by createDefault with configID Default and a fixed message.
 */
package com.htc.cs.dm.model;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * DM authorization state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMAuthorization {

    /**
     * Marked JsonIgnore so a configID key in the JSON is not read; the value comes from the
     * injectable supplied at parse time.
     */
    @JsonIgnore
    @JacksonInject("configID")
    private String configID;

    private String message;

    /* No-arg constructor required by Jackson. */
    private DMAuthorization() {
        // Do nothing.
    }

    /**
     * Returned by the controller's createDefaultAuthorizationDataBinding.
     */
    public static DMAuthorization createDefault() {
        return new DMAuthorization("Default");
    }

    private DMAuthorization(String configID) {
        this.configID = configID;
        this.message = "Default authorization";
    }

    public String getConfigID() {
        return this.configID;
    }

    public String getMessage() {
        return this.message;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("<%s configID=[%s]>",
                this.getClass().getSimpleName(),
                this.configID);
    }

}
