/*
 * Jackson-read metadata for one app's config entry: status, TTL, next URI and config ID. Unknown
 * JSON properties are skipped. The private no-argument constructor leaves creation to reflection,
 * and with no setters the fields are read-only to callers.
 */
package com.htc.cs.dm.representation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;

/**
 * The status and caching data of one app's config entry: its TTL in seconds, the URI to fetch
 * its next version from, and its config ID.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfigResponseMeta
{
    private RequestStatus status;
    private long          ttl;
    private URI           nextUri;
    private String        configID;

    private AppConfigResponseMeta() {}

    public RequestStatus getStatus()
    {
        return status;
    }

    public long getTtl()
    {
        return ttl;
    }

    public URI getNextUri()
    {
        return nextUri;
    }

    public String getConfigID()
    {
        return configID;
    }
}
