/*
 * Holds four bootstrap-related string settings as plain mutable properties, with no validation,
 * defaults or links between fields. Each getter returns exactly what its setter last stored, or
 * null if it was never set.
 */
package com.htc.cs.dm.test;

/**
 * DMPrefs
 */
public class DMPrefs 
{
    private String bootstrapBaseUri;
    private String bootstrapDeviceManifestResourcePath;
    private String bootstrapDeviceManifestResourceUri;
    /**
     * Kept separate from bootstrapDeviceManifestResourceUri, and nothing here links the two, so
     * callers decide which one applies and must set each on its own.
     */
    private String configuredBootstrapDeviceManifestResourceUri;
    
    public String getBootstrapBaseUri() {
        return bootstrapBaseUri;
    }

    public void setBootstrapBaseUri(String newUri) {
        bootstrapBaseUri = newUri;
    }

    public String getBootstrapDeviceManifestResourcePath() {
        return bootstrapDeviceManifestResourcePath;
    }

    public void setBootstrapDeviceManifestResourcePath(String newPath) {
        bootstrapDeviceManifestResourcePath = newPath;
    }

    public String getBootstrapDeviceManifestResourceUri() {
        return bootstrapDeviceManifestResourceUri;
    }

    public void setBootstrapDeviceManifestResourceUri(String newUri) {
        bootstrapDeviceManifestResourceUri = newUri;
    }

    public String getConfiguredBootstrapDeviceManifestResourceUri() {
        return configuredBootstrapDeviceManifestResourceUri;
    }

    public void setConfiguredBootstrapDeviceManifestResourceUri(String newUri) {
        configuredBootstrapDeviceManifestResourceUri = newUri;
    }
}
