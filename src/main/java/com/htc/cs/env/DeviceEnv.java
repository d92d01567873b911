/*
 * Gives the process one shared DeviceEnv built on the application context on the first get. Most
 * getters pass static Build fields straight through, while the identifier getters read the
 * telephony service on each call and compose URN strings from these values.
 */
package com.htc.cs.env;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The device's identity, locale and firmware, read from the Android APIs.
 */
public class DeviceEnv {

    private static DeviceEnv sInstance = null;

    private Context appContext;

    public static DeviceEnv get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // The class lock makes racing first calls share one instance.
        synchronized (DeviceEnv.class) {
            if (sInstance == null) {
                sInstance = new DeviceEnv(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    private DeviceEnv(Context context) {
        appContext = context;
    }

    @SuppressWarnings("deprecation")
    public String getDeviceSN() {
        return Build.SERIAL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The IMEI (or MEID), or null when the device has none or it can't be read.
     */
    @SuppressWarnings("deprecation")
    public String getMobileEquipmentIdentifier() {
        // getSystemService can return null, so that case is handled before use; reading the id
        // without the phone-state permission throws SecurityException, which also becomes null.
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * The IMEI as a URN ("urn:imei:..."), or null without one.
     */
    public String getMobileEquipmentIdentifierUrn() {
        String id = getMobileEquipmentIdentifier();
        // Null and empty ids both give null, so a bare "urn:imei:" with nothing after it is never
        // returned.
        return TextUtils.isEmpty(id) ? null : "urn:imei:" + id;
    }

    /**
     * The platform's id for this device: manufacturer and serial number.
     */
    public String getPlatformDeviceIdUrn() {
        // Lower-cased with the US locale so the result does not depend on the device language;
        // e.g. manufacturer "Maker" and serial "AB12" give "urn:maker:sn:ab12".
        return String.format("urn:%s:sn:%s", getManufacturer(), getDeviceSN()).toLowerCase(Locale.US);
    }

    public String getDefaultLocale() {
        // In Locale.toString form, such as "en_US".
        return Locale.getDefault().toString();
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getAndroidApiLevel() {
        // A number such as 23, unlike the release string returned by getAndroidVersion.
        return Build.VERSION.SDK_INT;
    }

    public String getBuildFingerprint() {
        return Build.FINGERPRINT;
    }

    public String getBuildId() {
        return Build.ID;
    }

    public String getBuildDisplayId() {
        return Build.DISPLAY;
    }

    public String getBuildType() {
        return Build.TYPE;
    }

    public String getBuildTags() {
        return Build.TAGS;
    }

    public String getProductName() {
        return Build.PRODUCT;
    }

    public String getMarketingName() {
        return Build.MODEL;
    }
}
