/*
 * Exports and imports the bootstrap service settings held in FactoryPresets, for use by test
 * tooling. Export copies four values into a DMPrefs object, serializes it to JSON and returns it
 * in a Bundle with a version number. Import parses that JSON and writes any non-null fields back
 * inside a single FactoryPresets edit session. The session is saved only if at least one field was
 * set and aborted otherwise. restorePrefs hands presets back to FactoryPresets.reset.
 */
package com.htc.cs.dm.controller;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.dm.model.FactoryPresets;
import com.htc.cs.dm.test.DMPrefs;
import com.htc.cs.dm.test.TestManager;
import com.htc.cs.util.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class controls exporting and importing user-configurable prefs.
 */
public class PrefsController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrefsController.class);

    /** Version serial number of exported prefs. */
    private static final int EXPORTED_PREFS_VERSION = 3;

    // the singleton...
    private static PrefsController sInstance = null;

    // injected dependencies...
    private Context appContext;

    /**
     * Gets an instance of this class.
     */
    public static PrefsController get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        synchronized (PrefsController.class) {
            if (sInstance == null) {
                sInstance = new PrefsController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private PrefsController(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public Bundle getPrefsBundle() {
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(TestManager.RESULT_BUNDLE_KEY_PREFS_VERSION, EXPORTED_PREFS_VERSION);
        dataBundle.putString(TestManager.RESULT_BUNDLE_KEY_PREFS_JSON, buildPrefsJson());
        return dataBundle;
    }

    private String buildPrefsJson() {
        DMPrefs p = new DMPrefs();

        // Four values are exported; the fourth is derived by
        // buildConfiguredBootstrapDeviceManifestResourceUri, and applyPrefsBundle reads back only
        // the first three.
        p.setBootstrapBaseUri(FactoryPresets.get(appContext).getServiceBaseUri());
        p.setBootstrapDeviceManifestResourcePath(FactoryPresets.get(appContext)
                .getBootstrapDeviceManifestResourcePath());
        p.setBootstrapDeviceManifestResourceUri(FactoryPresets.get(appContext)
                .getBootstrapDeviceManifestResourceUri());
        p.setConfiguredBootstrapDeviceManifestResourceUri(FactoryPresets.get(appContext)
                .buildConfiguredBootstrapDeviceManifestResourceUri());

        String json = JsonUtils.safeToJson(p);
        LOGGER.debug("Serialized prefs: {}", json);
        return json;
    }

    public void applyPrefsBundle(Bundle dataBundle) {
        // A null bundle, an empty JSON string or JSON that fails to parse each log and return
        // before any edit session starts, leaving presets untouched.
        if (dataBundle == null) {
            LOGGER.error("Empty data bundle!");
            return;
        }

        String prefsJson = dataBundle.getString(TestManager.RESULT_BUNDLE_KEY_PREFS_JSON);
        if (TextUtils.isEmpty(prefsJson)) {
            LOGGER.error("Empty prefs JSON!");
            return;
        }

        DMPrefs p = JsonUtils.safeParseJson(prefsJson, DMPrefs.class);
        // A null result is treated as a parse failure.
        if (p == null) {
            LOGGER.error("Unable to parse prefs JSON");
            return;
        }

        FactoryPresets factoryPresets = FactoryPresets.get(appContext);

        /*
         * These are all interrelated and, consequently, changing one will change any related
         * dependencies...so we must perform all such changes as a single atomic operation...
         */
        boolean done = false;
        // done becomes true only after every setter has returned; if a setter throws, the finally
        // block aborts the edit and the exception still propagates.
        boolean hasUpdate = false;
        try {
            factoryPresets.startEdit();

            // A null field means "leave as is". For JSON holding only the base URI, only
            // setServiceBaseUri runs, hasUpdate is true and the edit is saved.
            if (p.getBootstrapDeviceManifestResourceUri() != null) {
                hasUpdate = true;
                factoryPresets.setBootstrapDeviceManifestResourceUri(
                        p.getBootstrapDeviceManifestResourceUri());
            }
            if (p.getBootstrapBaseUri() != null) {
                hasUpdate = true;
                factoryPresets.setServiceBaseUri(p.getBootstrapBaseUri());
            }
            if (p.getBootstrapDeviceManifestResourcePath() != null) {
                hasUpdate = true;
                factoryPresets.setBootstrapDeviceManifestResourcePath(
                        p.getBootstrapDeviceManifestResourcePath());
            }

            done = true;

        } finally {
            if (done) {
                if (hasUpdate) {
                    // Commits every change made since startEdit in one step, passing null for both
                    // arguments.
                    factoryPresets.save(null, null);
                } else {
                    // nothing to update, so abort the edit session...
                    factoryPresets.abortEdit();
                }

            } else {
                // changes are incomplete, so simply discard the edit session...
                factoryPresets.abortEdit();
            }
        }
    }

    public void restorePrefs() {
        // Passes an empty bundle, so reset receives no values from this class.
        FactoryPresets.get(appContext).reset(Bundle.EMPTY);
    }

}
