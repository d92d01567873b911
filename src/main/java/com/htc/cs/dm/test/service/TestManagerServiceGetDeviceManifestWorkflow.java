/*
 * Builds a device manifest through DeviceManifestController and turns it into JSON with
 * JsonUtils.safeToJson. It returns that string under TestManager.RESULT_BUNDLE_KEY_DEVICE_MANIFEST
 * in a new bundle. Workflow arguments are not read, which matches the Bundle.EMPTY the dispatcher
 * passes.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.controller.DeviceManifestController;
import com.htc.cs.dm.representation.DeviceManifest;
import com.htc.cs.dm.test.TestManager;
import com.htc.cs.util.JsonUtils;

public class TestManagerServiceGetDeviceManifestWorkflow extends TestManagerServiceWorkflow {

    private static TestManagerServiceGetDeviceManifestWorkflow sInstance;

    /**
     * Single shared instance, created on first use under the class lock; later contexts are
     * ignored.
     */
    public static TestManagerServiceGetDeviceManifestWorkflow get(final Context context) {
        synchronized (TestManagerServiceGetDeviceManifestWorkflow.class) {
            if (sInstance == null) {
                sInstance = new TestManagerServiceGetDeviceManifestWorkflow(context);
            }
            return sInstance;
        }
    }

    public TestManagerServiceGetDeviceManifestWorkflow(Context context) {
        super(context);
    }

    // *************************************************************************
    // Impl
    // *************************************************************************

    @Override
    protected Bundle doServiceMethod(final Context context, final Bundle workflowArgs) {
        final DeviceManifest deviceManifest = DeviceManifestController.get(context).buildDeviceManifest();
        final String deviceManifestJson = JsonUtils.safeToJson(deviceManifest);
        final Bundle result = new Bundle();
        // The result holds only this one key, so the client reads the manifest as a JSON string,
        // not as a structured bundle.
        result.putString(TestManager.RESULT_BUNDLE_KEY_DEVICE_MANIFEST, deviceManifestJson);
        return result;
    }
}
