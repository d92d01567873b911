/*
 * Snapshot of the device's Android version and build properties, taken once from DeviceEnv at
 * construction and only read afterwards. The JSON property names on fields and getters define the
 * serialized form. CoreDeviceProfile hashes that JSON, so renaming a property or adding a field
 * changes the profile hash. The protected no-argument constructor serves deserialization and
 * subclasses, and the package-private context constructor is the one DeviceManifestBuilder uses.
 */
package com.htc.cs.dm.representation;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.htc.cs.env.DeviceEnv;

/**
 * Device profile built from the Android version and build (firmware) properties of the device.
 */
public class GenericAndroidDeviceProfile extends CoreDeviceProfile
{
    /**
     * Field and getter carry the same property name, so Jackson maps both to one JSON key instead
     * of also emitting one under the bean name.
     */
    @JsonProperty("AndroidVersion")
    private String androidVersion;
    @JsonProperty("AndroidAPILevel")
    private int    androidApiLevel;
    @JsonProperty("BuildFingerprint")
    private String buildFingerprint;
    @JsonProperty("BuildID")
    private String buildId;
    @JsonProperty("BuildDisplayID")
    private String buildDisplayId;
    @JsonProperty("BuildType")
    private String buildType;
    @JsonProperty("BuildTags")
    private String buildTags;
    @JsonProperty("Manufacturer")
    private String manufacturer;
    @JsonProperty("ProductName")
    private String productName;
    @JsonProperty("MarketingName")
    private String marketingName;

    // Restrains direct instantiation
    protected GenericAndroidDeviceProfile() {}

    /**
     * Every field is copied from DeviceEnv here, and values are stored as returned, including any
     * null.
     */
    GenericAndroidDeviceProfile(Context context)
    {
        // Collect the firmware & asset information provided by the device environment
        DeviceEnv deviceEnv = DeviceEnv.get(context);
        androidVersion = deviceEnv.getAndroidVersion();
        androidApiLevel = deviceEnv.getAndroidApiLevel();
        buildFingerprint = deviceEnv.getBuildFingerprint();
        buildId = deviceEnv.getBuildId();
        buildDisplayId = deviceEnv.getBuildDisplayId();
        buildType = deviceEnv.getBuildType();
        buildTags = deviceEnv.getBuildTags();
        manufacturer = deviceEnv.getManufacturer();
        productName = deviceEnv.getProductName();
        marketingName = deviceEnv.getMarketingName();
    }

    @JsonProperty("AndroidVersion")
    public String getAndroidVersion()
    {
        return androidVersion;
    }

    /**
     * The getter name differs in case from the field (getAndroidAPILevel versus androidApiLevel).
     * The annotation keeps the JSON key fixed regardless.
     */
    @JsonProperty("AndroidAPILevel")
    public int getAndroidAPILevel()
    {
        return androidApiLevel;
    }

    @JsonProperty("BuildFingerprint")
    public String getBuildFingerprint()
    {
        return buildFingerprint;
    }

    @JsonProperty("BuildID")
    public String getBuildId()
    {
        return buildId;
    }

    @JsonProperty("BuildDisplayID")
    public String getBuildDisplayId()
    {
        return buildDisplayId;
    }

    @JsonProperty("BuildType")
    public String getBuildType()
    {
        return buildType;
    }

    @JsonProperty("BuildTags")
    public String getBuildTags()
    {
        return buildTags;
    }

    @JsonProperty("Manufacturer")
    public String getManufacturer()
    {
        return manufacturer;
    }

    @JsonProperty("ProductName")
    public String getProductName()
    {
        return productName;
    }

    @JsonProperty("MarketingName")
    public String getMarketingName()
    {
        return marketingName;
    }
}
