/*
 * Deserialized content section of an app configuration response: a free-form config map plus an
 * optional authorization block, with unknown JSON keys skipped. Fields stay null when the JSON
 * omits them, and toString prints both for logging.
 */
package com.htc.cs.dm.representation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfigResponseContent
{
    private Map<String,Object>               config;
    private AppConfigResponseAuthorization   authorization;

    // Only constructed via deserialization
    private AppConfigResponseContent() {}

    public Map<String,Object> getConfig()
    {
        return config;
    }

    public AppConfigResponseAuthorization getAuthorization()
    {
        return authorization;
    }

    @Override
    public String toString()
    {
        return String.format("<%s: config=%s, authorization=%s>", getClass()
                .getSimpleName(), config, authorization);
    }
}
