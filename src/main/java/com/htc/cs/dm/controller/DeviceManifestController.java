/*
 * Builds the device manifest from the currently enabled apps and sends it to the session's current
 * device manifest resource. The manifest is rebuilt from the enabled app list on every send rather
 * than kept between calls.
 */
package com.htc.cs.dm.controller;

import android.content.Context;

import com.htc.cs.dm.content.EnabledAppEntry;
import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.representation.DeviceManifest;
import com.htc.cs.dm.representation.DeviceManifestBuilder;
import com.htc.cs.dm.representation.DeviceManifestResponse;
import com.htc.cs.dm.rest.resource.DeviceManifestClientResourceController;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceManifestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceManifestController.class);

    public static DeviceManifestController get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (DeviceManifestController.class) {
            if (sInstance == null) {
                sInstance = new DeviceManifestController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }
    
    private DeviceManifestController(Context context) {
        appContext = context.getApplicationContext();
    }
    
    /**
     * Requires an edit session; the session model is handed to the resource controller along with
     * the manifest, and its response is returned as is.
     */
    DeviceManifestResponse sendDeviceManifest(SessionStateModel sessionModel)
            throws DMClientException {

        sessionModel.requireEditSession();

        final DeviceManifest deviceManifest = buildDeviceManifest();
        final String deviceManifestResourceUri = sessionModel.getCurrentDeviceManifestResourceUri();

        DeviceManifestClientResourceController controller =
                DeviceManifestClientResourceController.create(appContext, deviceManifestResourceUri);
        return controller.putDeviceManifest(deviceManifest, sessionModel);
    }
    
    /**
     * Can be called alone to build a manifest without sending it; the result reflects the enabled
     * apps at the moment of the call.
     */
    public DeviceManifest buildDeviceManifest() {
        final EnabledAppController enabledAppCtrl = EnabledAppController.get(appContext);
        final List<EnabledAppEntry> enabledApps = enabledAppCtrl.getEnabledApps();

        final DeviceManifestBuilder manifestBuilder = DeviceManifestBuilder.get(appContext);
        return manifestBuilder.build(enabledApps);
    }

    private Context appContext;

    private static DeviceManifestController sInstance = null;
}
