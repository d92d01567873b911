/*
 * Read-only holder for one app's configuration entry in a server JSON response: identifiers plus
 * nested meta and content objects. Jackson fills the fields through the private constructor.
 * Unknown JSON keys are ignored, so extra server fields do not break parsing.
 */
package com.htc.cs.dm.representation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfigResponse
{
    private String                    appID;
    private String                    versionKey;
    @JsonProperty("meta")
    private AppConfigResponseMeta     meta;
    @JsonProperty("content")
    private AppConfigResponseContent  content;
    
    // Only constructed via deserialization
    private AppConfigResponse() {}
    
    public String getAppID()
    {
        return appID;
    }

    public String getVersionKey()
    {
        return versionKey;
    }
    
    @JsonProperty("meta")
    public AppConfigResponseMeta getAppConfigMeta()
    {
        return meta;
    }

    @JsonProperty("content")
    public AppConfigResponseContent getAppConfigContent()
    {
        return content;
    }

}
