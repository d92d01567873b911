package com.htc.cs.rest.resource.service;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * Generic service error payload implementation for this module. It parses the payload into a code, message, and optional data block.
 */
public class ErrorResponsePayload implements IErrorResponsePayload {

    /**
     * This same code marks a payload with no code. parseServiceResponse treats any payload
     * carrying it as absent.
     */
    private static final int DEFAULT_ERROR_CODE = ServiceErrorStatus.UNKNOWN_STATUS.getCode();

    /**
     * The error payload code.
     */
    protected int code;

    /**
     * The error payload message.
     */
    protected String message;

    /**
     * The optional error payload data block.
     */
    protected Map<String, Object> data;

    /** Construct a new instance parsing an entity into the the base components. */
    @JsonCreator
    public ErrorResponsePayload(Map<String, Object> properties) {
        // These overridable parsers run from the constructor, so a subclass override runs before
        // that subclass's own field initialisers.
        this.code = getCode(properties);
        this.message = getMessage(properties);
        this.data = getData(properties);
    }

    /** Override this as necessary to provide an alternate parse. */
    protected Integer getCode(Map<String, Object> properties) {
        Integer code = null;
        // "Code" wins over "code" when both are present. A present key whose value is null fails
        // when unboxed into the int field; a non-integer value fails the cast.
        if (properties.containsKey("Code")) {
            code = (Integer) properties.get("Code");
        } else if (properties.containsKey("code")) {
            code = (Integer) properties.get("code");
        } else {
            // default when no code is present
            code = DEFAULT_ERROR_CODE;
        }
        return code;
    }

    /** Override this as necessary to provide an alternate parse. */
    protected String getMessage(Map<String, Object> properties) {
        String message = null;
        // "ErrorString" wins over "message". "<unknown>" is used when neither key exists.
        if (properties.containsKey("ErrorString")) {
            message = (String) properties.get("ErrorString");
        } else if (properties.containsKey("message")) {
            message = (String) properties.get("message");
        } else {
            message = "<unknown>";
        }
        return message;
    }

    /** Override this as necessary to provide an alternate parse. */
    protected Map<String, Object> getData(Map<String, Object> properties) {
        Map<String, Object> data = null;
        if (properties.containsKey("Data")) {
            data = (Map<String, Object>) properties.get("Data");
        } else if (properties.containsKey("data")) {
            data = (Map<String, Object>) properties.get("data");
        }
        return data;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public int getCode() {
        return this.code;
    }

    @Override
    public Map<String, Object> getData() {
        return this.data;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("<%s: serviceErrorCode=%d serviceErrorMessage=%s serviceErrorData=%s", this.getClass().getSimpleName(), this.code,
            this.message, this.data == null ? "<none>" : this.data);
    }

}
