package com.htc.cs.dm.representation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents the device's {@link DeviceProfile} together with the list of enabled apps and their local version and
 * configuration IDs.
 */
public class DeviceManifest
{
    /**
     * These names form the JSON of the manifest. The constructor stores appManifests by reference,
     * so later changes to the caller's list show through.
     */
    @JsonProperty("type")
    private String                  type;
    @JsonProperty("deviceProfile")
    private DeviceProfile           deviceProfile;
    @JsonProperty("appManifests")
    private List<AppManifest>       appManifests;

    // Only constructed via deserialization
    private DeviceManifest() {}

    // Only constructed via DeviceManifestBuilder
    DeviceManifest(String type, DeviceProfile deviceProfile, List<AppManifest> appManifests)
    {
        this.type = type;
        this.deviceProfile = deviceProfile;
        this.appManifests = appManifests;
    }

    public String getType()
    {
        return type;
    }

    public DeviceProfile getDeviceProfile()
    {
        return deviceProfile;
    }
 
    public List<AppManifest> getAppManifests()
    {
        return appManifests;
    }
}
