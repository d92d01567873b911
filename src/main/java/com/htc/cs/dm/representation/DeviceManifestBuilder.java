/*
 * Process-wide singleton that assembles a DeviceManifest of type "hms" from a new device profile
 * and one app manifest per enabled app. get creates the instance lazily under a class lock and
 * keeps only the application context, so the context passed on the first call is not retained.
 * Each app manifest pairs the app's version data with the config ID currently cached for it. On
 * security debug builds, the finished manifest and its profile hash are logged.
 */
package com.htc.cs.dm.representation;

import android.content.Context;

import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.dm.content.EnabledAppEntry;
import com.htc.cs.env.BuildEnv;
import com.htc.cs.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder that will construct a {@link DeviceManifest}
 */
public class DeviceManifestBuilder
{
    private static final Logger         LOGGER                = LoggerFactory.getLogger(DeviceManifestBuilder.class);
    private static final String         HMS_DEVICE_MANIFEST_TYPE = "hms";
            
    private static DeviceManifestBuilder sInstance            = null;

    private Context                     appContext;

    public static DeviceManifestBuilder get(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context is null");
        }

        // Creation and lookup share one lock, so two concurrent first calls cannot build two
        // instances. A null context is rejected before the lock is taken.
        synchronized (DeviceManifestBuilder.class)
        {
            if (sInstance == null)
            {
                sInstance = new DeviceManifestBuilder(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private DeviceManifestBuilder(Context context)
    {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Builds a new {@link DeviceManifest} based on known enabled apps.
     * 
     * @param enabledApps the enabled apps to include in the manifest.
     * @return the new {@link DeviceManifest}.
     */
    public DeviceManifest build(List<EnabledAppEntry> enabledApps)
    {
        String type = HMS_DEVICE_MANIFEST_TYPE;
        // A new profile object is created on every build rather than cached in the builder.
        DeviceProfile deviceProfile = buildDeviceProfile();
        List<AppManifest> appManifests = buildAppManifests(enabledApps);

        DeviceManifest deviceManifest = new DeviceManifest(type, deviceProfile, appManifests);
        if (BuildEnv.SECURITY_DEBUG_BUILD)
        {
            String deviceManifestJson = JsonUtils.safeToJson(deviceManifest, true);
            LOGGER.debug("Device manifest: {}", deviceManifestJson);
            LOGGER.debug("Device profile hash: {}", deviceManifest.getDeviceProfile().computeHash());
        }
        
        return deviceManifest;
    }

    public DeviceProfile buildDeviceProfile()
    {
        return new GenericAndroidDeviceProfile(appContext);
    }

    private List<AppManifest> buildAppManifests(List<EnabledAppEntry> enabledApps)
    {
        List<AppManifest> results = new ArrayList<AppManifest>();

        // A null list throws NullPointerException, and an empty list yields an empty manifest
        // list. Output order follows input order.
        for (EnabledAppEntry entry : enabledApps)
        {
            String appID = entry.getAppID();
            String versionKey = entry.getVersionKey();
            int versionCode = entry.getAndroidVersionCode();
            String versionName = entry.getAndroidVersionName();
            // The config ID comes from the cache DAO, looked up once per entry, not from the
            // enabled-app entry.
            String configID = ConfigCacheDAO.get(appContext)
                    .findConfigIDByAppID(appID);

            results.add(new AppManifest(appID, versionKey, versionCode, 
                    versionName, configID));
        }
        
        return results;
    }
}
