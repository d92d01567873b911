package com.htc.cs.dm.content;

import android.annotation.SuppressLint;

/**
 * Simple specification of an enabled app for the device management service.
 * <p/>
 * Includes the following properties:
 * <ul>
 * <li>appID - The package name of the app.</li>
 * <li>versionKey - The metadata defined by the client pertinent to versioning.</li>
 * <li>androidVersionCode - The value of the android:versionCode attribute in the AndroidManifest.xml file.</li>
 * <li>androidVersionName - The value of the android:versionName attribute in the AndroidManifest.xml file.</li>
 * </ul>
 */
public class EnabledAppSpec {

    private String appID;
    private String versionKey;
    private int androidVersionCode;
    private String androidVersionName;

    /**
     * Package-private with no validation. Specs come from this package only, and no field changes
     * after construction.
     */
    EnabledAppSpec(String appID, String versionKey, int androidVersionCode,
            String androidVersionName) {
        this.appID = appID;
        this.versionKey = versionKey;
        this.androidVersionCode = androidVersionCode;
        this.androidVersionName = androidVersionName;
    }

    public String getAppID() {
        return appID;
    }

    public String getVersionKey() {
        return versionKey;
    }

    public int getAndroidVersionCode() {
        return androidVersionCode;
    }

    public String getAndroidVersionName() {
        return androidVersionName;
    }

    /**
     * String.format is called without a Locale, so %d uses the default locale's digits. Lint flags
     * this, and the warning is suppressed here.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("<%s: appID=%s, versionKey=%s, versionCode=%d, versionName=%s>", getClass().getSimpleName(), appID, versionKey, androidVersionCode, androidVersionName);
    }

}
