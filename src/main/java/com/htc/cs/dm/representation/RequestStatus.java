/*
 * Jackson-read request disposition: a status code and an optional free-form data map, which stays
 * null when the JSON has none. Unknown properties are ignored.
 */
package com.htc.cs.dm.representation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The disposition of a request: a {@link com.htc.cs.dm.config.ConfigManager.RequestDispositionStatus}
 * code and optional data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestStatus
{
    private int                code;
    private Map<String,Object> data;

    private RequestStatus() {}

    public int getCode()
    {
        return code;
    }

    public Map<String,Object> getData()
    {
        return data;
    }
}
