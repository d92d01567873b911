/*
 * JSON record of one app in the device manifest. The JsonProperty annotations give each private
 * field its JSON name, and the package-level constructor fills all five fields. The private
 * no-argument constructor allows only reflective creation, and with no getters the fields leave
 * only through JSON.
 */
package com.htc.cs.dm.representation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One enabled app in the device manifest: its ID, DM version key, Android version and the
 * config ID it holds.
 */
public class AppManifest
{
    @JsonProperty("appID")
    private String appID;
    @JsonProperty("versionKey")
    private String versionKey;
    @JsonProperty("versionCode")
    private int    versionCode;
    @JsonProperty("versionName")
    private String versionName;
    @JsonProperty("configID")
    private String configID;

    private AppManifest() {}

    AppManifest(String appID, String versionKey, int versionCode, String versionName, String configID)
    {
        this.appID = appID;
        this.versionKey = versionKey;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.configID = configID;
    }
}
