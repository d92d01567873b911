/*
 * Deserialized server reply holding an optional account binding URI and a list of per-app
 * configuration entries, with unknown keys ignored.
 */
package com.htc.cs.dm.representation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceManifestResponse
{
    @JsonProperty("accountBindingUri")
    private URI                       accountBindingUri;
    @JsonProperty("appConfigs")
    private List<AppConfigResponse>   appConfigs = new ArrayList<AppConfigResponse>();

    private DeviceManifestResponse() {}

    @JsonProperty("appConfigs")
    public List<AppConfigResponse> getAppConfigs()
    {
        return appConfigs;
    }

    @JsonProperty("accountBindingUri")
    public URI getAccountBindingUri()
    {
        return accountBindingUri;
    }
    
    public void addAppConfig(AppConfigResponse element)
    {
        appConfigs.add(element);
    }

}
