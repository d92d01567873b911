package com.htc.cs.dm.controller;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.dm.content.EnabledAppBuilder;
import com.htc.cs.dm.content.EnabledAppDAO;
import com.htc.cs.dm.content.EnabledAppEntry;
import com.htc.cs.dm.content.EnabledAppMetaData;
import com.htc.cs.dm.content.EnabledAppSpec;
import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.util.Perf;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class controls the enabled app database.
 */
class EnabledAppController {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnabledAppController.class);

    // the singleton...
    private static EnabledAppController sInstance = null;

    // injected dependencies...
    private Context appContext;
    private EnabledAppDAO enabledAppDAO;

    /**
     * Gets an instance of this class.
     */
    static EnabledAppController get(Context context) {
        // Lazily creates the single shared instance under the class lock. Later calls return that
        // first instance and use their context only for the null check.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        synchronized (EnabledAppController.class) {
            if (sInstance == null) {
                sInstance = new EnabledAppController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private EnabledAppController(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an activity or service.
        this.appContext = context.getApplicationContext();
        this.enabledAppDAO = EnabledAppDAO.get(this.appContext);
    }

    List<EnabledAppEntry> getEnabledApps() {
        return enabledAppDAO.getEnabledApps();
    }

    EnabledAppEntry getEnabledApp(String appID) {
        return enabledAppDAO.getEnabledApp(appID);
    }

    void update(final SessionStateModel sessionState) {
        LOGGER.info("*** Updating enabled app database...");

        // Session state is written below, so an edit session must already be open before anything
        // else runs.
        sessionState.requireEditSession();

        // Nothing is scanned unless a scan was flagged pending. The flag is cleared when the scan
        // finishes.
        if (sessionState.isEnabledAppScanPending()) {
            LOGGER.info("Enabled app scan is pending...");
            scanAndUpdate(sessionState);
        }
    }

    private void scanAndUpdate(final SessionStateModel sessionState) {
        sessionState.requireEditSession();

        // Measure how long this scan takes
        Perf.withPerf("Scan enabled apps", new Runnable() {
            @Override
            public void run() {
                List<EnabledAppSpec> enabledAppSpecs = EnabledAppBuilder.get(appContext).build();

                // Keep track of the latest app IDs so that we can prune out old/obsolete app IDs
                List<String> enabledAppIDs = new ArrayList<String>();

                // For each enabled app found...
                for (EnabledAppSpec spec : enabledAppSpecs) {
                    // Each spec is written before its ID is recorded. Stored entries whose IDs are
                    // missing from this list are pruned below.
                    insertOrUpdate(spec, sessionState);
                    enabledAppIDs.add(spec.getAppID());
                }

                // Read back after the inserts, so this includes entries just written. Their IDs
                // are all in enabledAppIDs and they are kept.
                List<EnabledAppEntry> enabledAppEntries = getEnabledApps();

                // Prune/delete entries that are no longer valid
                for (EnabledAppEntry enabledApp : enabledAppEntries) {
                    String appID = enabledApp.getAppID();
                    // contains() scans the list, so pruning costs stored entries times scanned
                    // apps.
                    if (!enabledAppIDs.contains(appID)) {
                        LOGGER.info("Removing obsolete app ID={}", appID);
                        BackgroundController.get(appContext).removeObsoleteAppID(appID);
                    }
                }

                // In all cases, reset the scan-pending flag...
                sessionState.setEnabledAppScanPending(false);
            }
        });
    }

    void updateAppID(String appID, SessionStateModel sessionState) {
        // Rejects null as well as empty IDs.
        if (TextUtils.isEmpty(appID)) {
            throw new IllegalArgumentException(
                    "Cannot insertOrUpdate an unspecified appID");
        }

        sessionState.requireEditSession();

        // Rebuild a spec for the application...
        EnabledAppMetaData appMetaData = EnabledAppMetaData.get(appContext);
        EnabledAppSpec spec = appMetaData.getEnabledAppSpec(appID);
        // A null spec means the app is not an enabled app. Nothing is written and the pending flag
        // keeps its value.
        if (spec == null) {
            LOGGER.warn(
                    "Ignoring attempt to update an application that isn't an enabled app: appID={}",
                    appID);
        } else {
            // Perform insertion/update as needed; a pending full scan stays pending for the update.
            insertOrUpdate(spec, sessionState);
        }
    }

    private void insertOrUpdate(EnabledAppSpec cacheEntrySpec, SessionStateModel sessionState) {
        if (cacheEntrySpec == null) {
            throw new IllegalArgumentException("Cannot insertOrUpdate a NULL cache entry spec!");
        }

        String appID = cacheEntrySpec.getAppID();

        // An existing row means update, otherwise insert. A difference in version key, version
        // code or version name is enough to rewrite the row.
        EnabledAppEntry existingEntry = getEnabledApp(appID);
        boolean isUpdate = (existingEntry != null);

        boolean isChange = false;

        if (isUpdate) {
            // An existing enabled app that we are presently tracking...

            if (TextUtils.equals(cacheEntrySpec.getVersionKey(), existingEntry.getVersionKey())
                    && (cacheEntrySpec.getAndroidVersionCode() == existingEntry
                            .getAndroidVersionCode())
                    && TextUtils.equals(cacheEntrySpec.getAndroidVersionName(),
                            existingEntry.getAndroidVersionName())) {
                // Nothing appears to have changed, so ignore/skip this one...
                LOGGER.info("Nothing appears to have changed for appID={}", appID);
            } else {
                // Something changed - continue with update...

                LOGGER.info("Updating existing enabled app: appID={}", appID);
                enabledAppDAO.update(cacheEntrySpec);
                isChange = true;
            }

        } else {
            // A new enabled app that we have never seen...

            LOGGER.info("Adding new enabled app: appID={}", appID);
            enabledAppDAO.insert(cacheEntrySpec);
            isChange = true;
        }

        // Only an insert or a rewritten row flags the device manifest. Unchanged apps leave the
        // flag alone.
        if (isChange) {
            // Signal that the device manifest needs to be updated
            sessionState.setDeviceManifestUpdatePending(true);
        }
    }

    int remove(String appID) {
        // The DAO's deleted row count is 0 when no entry had this ID, and nothing is logged in
        // that case.
        int rowsDeleted = enabledAppDAO.delete(appID);
        if (rowsDeleted > 0) {
            LOGGER.info("Removed existing enabled app: appID={}", appID);
        }
        return rowsDeleted;
    }

    int removeAll() {
        return enabledAppDAO.deleteAll();
    }
}
