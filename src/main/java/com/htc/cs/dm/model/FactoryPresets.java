package com.htc.cs.dm.model;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.util.model.attribute.SharedPreferencesModel;
import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presets whose factory defaults are provided by the OEM's device management customizations.  Each preset may be overridden
 * by a value stored in a shared preference file, for example by testers while testing.  Presets that have not been overridden
 * return the OEM's customization values.
 */
public class FactoryPresets extends SharedPreferencesModel {

    /**
     * Shared by every instance; the class is a process-wide singleton, so this logger only ever
     * reports one instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FactoryPresets.class);

    /**
     * Gets the singleton instance of this model, creating it if necessary.
     */
    public static FactoryPresets get(Context context) {
        // Rejected before the lock so a null context can never become the stored singleton's
        // context.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Locking on the class object means concurrent first callers build only one instance.
        // Later callers get that instance whatever context they pass.
        synchronized (FactoryPresets.class) {
            if (sInstance == null) {
                sInstance = new FactoryPresets(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private static final String MODEL_NAME = "FactoryPresets";

    private static final String PREFS_NAME_SUFFIX = "_presetOverrides";


    private static final String PREFS_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_URI = "dm.deviceManifestResourceUri";

    private static final String PREFS_SERVICE_BASE_URI = "dm.serviceBaseUri";
    private static final String PREFS_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_PATH = "dm.deviceManifestResourcePath";

    /**
     * Used only when the customization has no base URI entry. A preference override still wins
     * over both.
     */
    private static final String FALLBACK_SERVICE_BASE_URI = "https://dm.vendor.example";
    private static final String FALLBACK_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_PATH = "/{platform}/devices/manifest";

    private static final String CUSTOMIZATION_CATEGORY_DEVICE_MANAGEMENT = "DeviceManagement";

    private static final String CUSTOMIZATION_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_URI = "deviceManifest_uri";
    private static final String CUSTOMIZATION_SERVICE_BASE_URI = "base_uri";
    private static final String CUSTOMIZATION_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_PATH = "deviceManifest_path";

    private static final String CUSTOMIZATION_TEST_API_ALLOWED_PACKAGE_NAMES = "test_pkgnames";
    /**
     * Used only when the customization has no package name entry. These names can't be overridden
     * through the preference file.
     */
    private static final String[] FALLBACK_TEST_API_ALLOWED_PACKAGE_NAMES = {
        "com.htc.cs.dm",
        "com.htc.cs.dm.inspector"
    };

    private static FactoryPresets sInstance = null;

    private HtcWrapCustomizationReader dmCategoryReader;

    private FactoryPresets(Context context) {
        super(context, MODEL_NAME, PREFS_NAME_SUFFIX);
        HtcWrapCustomizationManager customizationManager = new HtcWrapCustomizationManager();
        // The reader is obtained once. Every getter still reads through it on each call, so each
        // call pairs the current override with the customization value.
        dmCategoryReader = customizationManager.getCustomizationReader(CUSTOMIZATION_CATEGORY_DEVICE_MANAGEMENT, 0, false);
    }

    /**
     * Returns the value of the bootstrap device manifest endpoint resource URI preset.
     * 
     * If this preset has been explicitly set then the set value is returned.
     * Otherwise the factory default value is returned.
     * 
     * See also {@link #buildConfiguredBootstrapDeviceManifestResourceUri}.
     */
    public String getBootstrapDeviceManifestResourceUri() {
        // The empty-string default means "no full URI configured", which makes the build method
        // join base URI and path instead.
        return getStringAttribute(PREFS_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_URI, dmCategoryReader.readString(CUSTOMIZATION_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_URI, ""));
    }

    /**
     * Sets the device manifest endpoint resource URI preset.
     */
    public void setBootstrapDeviceManifestResourceUri(String newUri) {
        setStringAttribute(PREFS_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_URI, newUri);
    }


    /**
     * Returns the value of the dynamic device manifest endpoint service base URI preset.
     * 
     * If this preset has been explicitly set then the set value is returned.
     * Otherwise the factory default value is returned.
     * 
     * See also {@link #buildConfiguredBootstrapDeviceManifestResourceUri}.
     */
    public String getServiceBaseUri() {
        return getStringAttribute(PREFS_SERVICE_BASE_URI, dmCategoryReader.readString(CUSTOMIZATION_SERVICE_BASE_URI, FALLBACK_SERVICE_BASE_URI));
    }

    /**
     * Sets the dynamic device manifest endpoint service base URI preset.
     */
    public void setServiceBaseUri(String newUri) {
        setStringAttribute(PREFS_SERVICE_BASE_URI, newUri);
    }

    /**
     * Returns the value of the dynamic endpoint resource path preset.
     * 
     * If this preset has been explicitly set then the set value is returned.
     * Otherwise the factory default value is returned.
     * 
     * See also {@link #buildConfiguredBootstrapDeviceManifestResourceUri}.
     * 
     * The path may contain a {platform} template parameter.
     */
    public String getBootstrapDeviceManifestResourcePath() {
        return getStringAttribute(PREFS_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_PATH, dmCategoryReader.readString(CUSTOMIZATION_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_PATH, FALLBACK_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_PATH));
    }

    /**
     * Sets the dynamic endpoint resource path preset.
     */
    public void setBootstrapDeviceManifestResourcePath(String newPath) {
        setStringAttribute(PREFS_BOOTSTRAP_DEVICE_MANIFEST_RESOURCE_PATH, newPath);
    }
    
    
    /**
     * Builds the value of the configured bootstrap URI for accessing the device manifest resource.
     * 
     * If the bootstrap device manifest resource URI is set, that value is returned.
     * Otherwise the endpoint service base URI and the endpoint resource path are joined with a single slash to produce the URI.
     */
    public String buildConfiguredBootstrapDeviceManifestResourceUri() {
        // TextUtils.isEmpty is true for both null and "", so either value falls through to the
        // join.
        if (!TextUtils.isEmpty(getBootstrapDeviceManifestResourceUri())) {
            return getBootstrapDeviceManifestResourceUri();
        } else {
            StringBuilder buffer = new StringBuilder();
            String baseUri = getServiceBaseUri();
            buffer.append(baseUri);
            if (!baseUri.endsWith("/")) {
                buffer.append("/");
            }
            String resourcePath = getBootstrapDeviceManifestResourcePath();
            // Only one leading slash is removed. A path starting with "//" still leaves a doubled
            // slash.
            if (resourcePath.startsWith("/")) {
                resourcePath = resourcePath.substring(1);
            }
            buffer.append(resourcePath);
            return buffer.toString();
        }
    }
    
    /**
     * Duplicate names in the customization collapse into one entry. A new set is built on every
     * call, so callers may modify it without affecting later results.
     */
    public Set<String> getTestApiAllowedPackageNames() {
        String[] pkgnames = dmCategoryReader.readStringArray(CUSTOMIZATION_TEST_API_ALLOWED_PACKAGE_NAMES, FALLBACK_TEST_API_ALLOWED_PACKAGE_NAMES);
        return new HashSet<String>(Arrays.asList(pkgnames));
    }
}
