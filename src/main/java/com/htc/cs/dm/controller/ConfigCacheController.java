/*
 * Keeps the local per-app config cache in step with the server and turns each stored change into
 * config and authorization change events. A run starts from update or refresh, both of which need
 * an edit session. If a device manifest update is pending, the manifest is sent and the app
 * configs in the response are written. Otherwise cached entries are fetched again from each
 * entry's nextUri: only stale ones for update, all of them for refresh. Every resulting spec goes
 * through insertOrUpdate, which compares stored hashes before and after the write, and the
 * gathered events are broadcast once at the end; remove and removeAll delete entries and broadcast
 * remove events directly.
 */
package com.htc.cs.dm.controller;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.dm.config.AuthorizationChangeEvent;
import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.dm.content.ConfigCacheEntry;
import com.htc.cs.dm.content.ConfigCacheSpec;
import com.htc.cs.dm.content.ExpirationTime;
import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.representation.AppConfigResponse;
import com.htc.cs.dm.representation.DeviceManifestResponse;
import com.htc.cs.dm.rest.resource.ConfigClientResourceController;
import com.htc.cs.env.BuildEnv;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton: the constructor fetches the DAO and the event and manifest controllers
 * once, and every call shares them.
 */
class ConfigCacheController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigCacheController.class);

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still
     * build only one; a null context is rejected even after the instance exists.
     */
    static ConfigCacheController get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (ConfigCacheController.class) {
            if (sInstance == null) {
                sInstance = new ConfigCacheController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }
    
    /**
     * Keeps the application context, not the caller's, because the instance lives as long as the
     * process and later builds server resource controllers from it.
     */
    private ConfigCacheController(Context context) {
        appContext = context.getApplicationContext();
        configDAO  = ConfigCacheDAO.get(context);
        eventCtrl  = EventController.get(context);
        deviceManifestCtrl = DeviceManifestController.get(context);
    }
    
    /**
     * Stale-only pass: when no manifest update is pending, only entries the DAO reports as stale
     * are fetched again.
     */
    void update(SessionStateModel sessionState) throws DMClientException {
        doUpdateCache(sessionState, true, null);
    }

    /**
     * Full pass: every cached entry that has a nextUri is fetched again, stale or not; a pending
     * manifest update still takes precedence.
     */
    void refresh(SessionStateModel sessionState) throws DMClientException {
        doUpdateCache(sessionState, false, null);
    }

    /**
     * Picks exactly one source of specs. A pending device manifest update wins over everything
     * else, an empty appID means a scan of the cache, and a non-empty appID refreshes that single
     * entry; both callers in this class pass null.
     */
    private void doUpdateCache(SessionStateModel sessionState, boolean refreshStaleOnly,
            String appID) throws DMClientException {

        if (refreshStaleOnly) {
            LOGGER.info("*** Updating config cache...");
        } else {
            LOGGER.info("*** Refreshing config cache...");
        }
        // Fails before any server or cache work when the session is not in edit mode; the manifest
        // path below also changes session state.
        sessionState.requireEditSession();

        List<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();

        if (sessionState.isDeviceManifestUpdatePending()) {
            LOGGER.info("*** Device manifest update is pending...");
            changeEvents.addAll(doDeviceManifestUpdate(sessionState));

        } else if (TextUtils.isEmpty(appID)) {
            changeEvents.addAll(doScanAllAndUpdate(refreshStaleOnly));

        } else {
            changeEvents.addAll(doRefresh(appID));
        }

        // An empty list is never handed to the event controller, whereas removeAll passes its list
        // along even when it is empty.
        if (changeEvents.isEmpty()) {
            LOGGER.info("No changes need to be broadcasted.");
        } else {
            eventCtrl.broadcastChangeEvents(changeEvents);
        }
    }

    /**
     * Sends the manifest, records the account binding URI it returns, and writes every app config
     * in the response to the cache. The pending flag is cleared only after those steps, so if
     * sending throws, the flag stays set and the next update or refresh takes this path again.
     */
    private List<ChangeEvent> doDeviceManifestUpdate(SessionStateModel sessionState)
            throws DMClientException {

        LOGGER.info("*** Sending device manifest...");
        DeviceManifestResponse responseRepresentation = deviceManifestCtrl.sendDeviceManifest(sessionState);

        // Update the current account binding resourceUri
        final URI accountBindingUri = responseRepresentation.getAccountBindingUri();
        if (BuildEnv.SECURITY_DEBUG_BUILD) {
            LOGGER.debug("Account binding URI: {}", accountBindingUri);
        }
        sessionState.updateAccountBindingResourceUri(accountBindingUri);

        // Update the cache based on the returned entries
        List<AppConfigResponse> appConfigResponses = responseRepresentation.getAppConfigs();
        // One spec per returned app config; updateCache only inserts or updates, so cached apps
        // missing from the response keep their entries.
        List<ConfigCacheSpec> cacheEntrySpecs = ConfigCacheSpec.createFromRepresentation(appConfigResponses);
        final List<ChangeEvent> changeEvents = updateCache(cacheEntrySpecs);

        // Clear the pending update status of the device manifest updating flag
        sessionState.setDeviceManifestUpdatePending(false);

        return changeEvents;
    }

    /**
     * Fetches each eligible entry again from its own nextUri and applies all the results in one
     * updateCache call at the end. Because all fetches run first, a DMClientException from any one
     * of them aborts the pass with nothing written, including entries fetched earlier in the loop.
     */
    private List<ChangeEvent> doScanAllAndUpdate(boolean staleOnly) throws DMClientException {

        if (staleOnly) {
            LOGGER.info("*** Updating stale config cache entries...");
        } else {
            LOGGER.info("*** Refreshing all config cache entries...");
        }

        List<ConfigCacheEntry> eligibleEntries;
        if (staleOnly) {
            // Find the stale config cache entries
            eligibleEntries = configDAO.findAllStaleConfigCacheEntry();
        } else {
            // Find all config cache entries
            eligibleEntries = configDAO.findAllConfigCacheEntry();
        }

        List<ConfigCacheSpec> updateSpecs = new ArrayList<ConfigCacheSpec>();
        for (ConfigCacheEntry eligibleEntry : eligibleEntries) {
            final String appID      = eligibleEntry.getAppID();
            final String versionKey = eligibleEntry.getVersionKey();
            final URI    nextUri    = eligibleEntry.getNextUri();

            // Without a nextUri an entry cannot be fetched again, so it keeps its current cached
            // content.
            if (nextUri == null) {
                LOGGER.info("No nextUri available for appID={}...ignoring update", appID);
                continue;
            }

            final ConfigCacheSpec cacheEntrySpec =
                    getConfigCacheEntrySpecUsingServer(appID, versionKey, nextUri);
            updateSpecs.add(cacheEntrySpec);
        }

        // Update the cache based on the retrieved entries
        return updateCache(updateSpecs);
    }

    /**
     * Single-entry form of the scan. An unknown appID returns no events without contacting the
     * server; a missing nextUri also skips the server and calls updateCache with an empty list,
     * which writes nothing.
     */
    private List<ChangeEvent> doRefresh(String appID) throws DMClientException {

        LOGGER.info("*** Refreshing config cache entry for appID={}...", appID);

        // Find the config cache entry for the given app ID
        final ConfigCacheEntry cacheEntry = configDAO.findConfigCacheEntryByAppID(appID);
        if (cacheEntry == null) {
            LOGGER.info("No matching cache entry: appID={}", appID);
            return Collections.emptyList();
        }

        final List<ConfigCacheSpec> updateSpecs = new ArrayList<ConfigCacheSpec>();
        final String versionKey = cacheEntry.getVersionKey();
        final URI nextUri = cacheEntry.getNextUri();

        if (nextUri == null) {
            LOGGER.info("No nextUri available for appID={}...ignoring update", appID);
        } else {
            // Get the new config cache entry
            final ConfigCacheSpec cacheEntrySpec =
                    getConfigCacheEntrySpecUsingServer(appID, versionKey, nextUri);
            updateSpecs.add(cacheEntrySpec);
        }

        // Update the cache based on the retrieved entries
        final List<ChangeEvent> changeEvents = updateCache(updateSpecs);

        return changeEvents;
    }

    /**
     * Fetches the app's current config from nextUri and converts it to a spec. An appID or
     * versionKey in the response that differs from the request is only logged as a warning, and
     * the spec is still built from the response and returned.
     */
    private ConfigCacheSpec getConfigCacheEntrySpecUsingServer(
            String appID, String versionKey, URI nextUri) throws DMClientException {
        final ConfigClientResourceController controller =
                ConfigClientResourceController.create(appContext, nextUri);

        LOGGER.info("Getting config update from server: appID={}, versionKey={}, nextUri={}",
                appID, versionKey, nextUri);
        final AppConfigResponse appConfigResponse = controller.getConfig();

        // TextUtils.equals treats two nulls as equal, so a null on both sides is not reported.
        if (!TextUtils.equals(appID, appConfigResponse.getAppID())) {
            LOGGER.warn("Mismatched appID: requested appID={}, server response appID={}",
                    appID, appConfigResponse.getAppID());
        }
        if (!TextUtils.equals(versionKey, appConfigResponse.getVersionKey())) {
            LOGGER.warn("Mismatched versionKey: requested versionKey={}, server response versionKey={}",
                    versionKey, appConfigResponse.getVersionKey());
        }

        return ConfigCacheSpec.createFromRepresentation(appConfigResponse);
    }

    /**
     * Applies specs in list order and concatenates their events, so the broadcast keeps that
     * per-app order; a null list is a caller error, and an empty one yields no events.
     */
    private List<ChangeEvent> updateCache(List<ConfigCacheSpec> cacheEntrySpecs) {
        if (cacheEntrySpecs == null) {
            throw new IllegalArgumentException("Null cache entries!");
        }

        LOGGER.info("*** Update config cache: updating {} entries...", cacheEntrySpecs.size());

        final List<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();

        for (ConfigCacheSpec cacheEntrySpec : cacheEntrySpecs) {
            LOGGER.info("  update entry: {}", cacheEntrySpec);
            final List<ChangeEvent> entryChangeEvents = insertOrUpdate(cacheEntrySpec);
            LOGGER.debug("Updated config for appID={}: changeEvents={}",
                    cacheEntrySpec.getAppID(), entryChangeEvents);
            changeEvents.addAll(entryChangeEvents);
        }

        return changeEvents;
    }

    /**
     * Chooses insert or update by whether the DAO already holds an entry for the spec's appID.
     * Nothing is broadcast here; the returned events reach receivers only if the caller passes
     * them on.
     */
    List<ChangeEvent> insertOrUpdate(ConfigCacheSpec cacheEntrySpec) {
        if (cacheEntrySpec == null) {
            throw new IllegalArgumentException("Cannot insertOrUpdate a NULL cache entry spec!");
        }

        if (configDAO.exists(cacheEntrySpec.getAppID())) {
            return update(cacheEntrySpec);
        } else {
            return insert(cacheEntrySpec);
        }
    }

    /**
     * A new entry produces a config add event followed by an authorization add event, both built
     * from the row the DAO returns rather than from the spec. A spec whose status is not OK is
     * still passed to the DAO but yields no events.
     */
    private List<ChangeEvent> insert(ConfigCacheSpec spec) {
        LOGGER.trace("spec={}", spec);

        // Insert the new cache entry
        final ConfigCacheEntry insertedCacheEntry = configDAO.insertCacheEntry(spec);

        if (insertedCacheEntry == null) {
            LOGGER.info("No inserted cache entry: appID={}", spec.getAppID());
            return Collections.emptyList();
        }

        // config and authorization added
        List<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();
        if (spec.getStatusCode() == ConfigManager.RequestDispositionStatus.OK) {
            changeEvents.add(ConfigChangeEvent.createAddEvent(
                    insertedCacheEntry.getAppID(),
                    insertedCacheEntry.getConfigID(),
                    insertedCacheEntry.getConfigJson(),
                    insertedCacheEntry.getConfigHash()));
            changeEvents.add(AuthorizationChangeEvent.createAddEvent(
                    insertedCacheEntry.getAppID(),
                    insertedCacheEntry.getConfigID(),
                    insertedCacheEntry.getAuthorizationCode(),
                    insertedCacheEntry.getAuthorizationDataJson(),
                    insertedCacheEntry.getAuthorizationHash()));
        }

        return changeEvents;
    }

    /**
     * Reads the stored values before the DAO rewrites the row, then compares config and
     * authorization hashes separately, so one update can emit zero, one or two events. For
     * example, a new config hash with an unchanged authorization hash yields only a config update
     * event; with a non-OK status the row is still rewritten but no events are emitted.
     */
    private List<ChangeEvent> update(ConfigCacheSpec spec) {
        LOGGER.trace("spec={}", spec);

        final String appID = spec.getAppID();

        final ConfigCacheEntry existingCacheEntry = configDAO.findConfigCacheEntryByAppID(appID);
        if (existingCacheEntry == null) {
            LOGGER.info("No matching cache entry: appID={}", appID);
            return Collections.emptyList();
        }

        // Save hash and other info about config change and authorization change
        final String  oldConfigJson            = existingCacheEntry.getConfigJson();
        final String  oldConfigHash            = existingCacheEntry.getConfigHash();
        final int     oldAuthorizationCode     = existingCacheEntry.getAuthorizationCode();
        final String  oldAuthorizationDataJson = existingCacheEntry.getAuthorizationDataJson();
        final String  oldAuthorizationHash     = existingCacheEntry.getAuthorizationHash();

        final ConfigCacheEntry updatedEntry = configDAO.updateCacheEntry(spec);
        if (updatedEntry == null) {
            LOGGER.info("No updated cache entry: appID={}", appID);
            return Collections.emptyList();
        }

        // Get config ID, config info and authorization code
        final String configID = updatedEntry.getConfigID();
        final String newConfigJson = updatedEntry.getConfigJson();
        final String newConfigHash = updatedEntry.getConfigHash();
        final int newAuthorizationCode = updatedEntry.getAuthorizationCode();
        final String newAuthorizationDataJson = updatedEntry.getAuthorizationDataJson();
        final String newAuthorizationHash = updatedEntry.getAuthorizationHash();

        // Check to see whether config and authorization are changed
        final boolean isConfigChange = !oldConfigHash.equals(newConfigHash);
        final boolean isAuthorizationChange =
                !oldAuthorizationHash.equals(newAuthorizationHash);

        List<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();

        if (isConfigChange) {
            LOGGER.debug("Config change: {} -> {}", oldConfigJson, newConfigJson);
            if (spec.getStatusCode() == ConfigManager.RequestDispositionStatus.OK) {
                changeEvents.add(ConfigChangeEvent.createUpdateEvent(
                        appID, configID, newConfigJson, newConfigHash));
            }
        } else {
            LOGGER.debug("No config change.");
        }

        // Add an authorization change event if authorization has been changed
        if (isAuthorizationChange) {
            LOGGER.debug("Authorization change: code: {}, data: {} -> code: {}, data: {}.",
                    oldAuthorizationCode, oldAuthorizationDataJson,
                    newAuthorizationCode, newAuthorizationDataJson);
            if (spec.getStatusCode() == ConfigManager.RequestDispositionStatus.OK) {
                changeEvents.add(AuthorizationChangeEvent.createUpdateEvent(appID, configID,
                        newAuthorizationCode, newAuthorizationDataJson, newAuthorizationHash));
            }
        } else {
            LOGGER.debug("No authorization change.");
        }

        return changeEvents;
    }

    /**
     * Returns whatever the DAO reports as the next expiration time; nothing is scheduled from it
     * in this class.
     */
    ExpirationTime getNextTtl() {
        return configDAO.findNextExpirationTime();
    }

    /**
     * Deleting one app removes both its config and its authorization, so both remove events are
     * sent together. Nothing is broadcast when the DAO deleted no rows, for example for an appID
     * that was never cached.
     */
    void remove(String appID) {
        if (TextUtils.isEmpty(appID)) {
            throw new IllegalArgumentException("Cannot remove an unspecified appID");
        }

        final int deleted = configDAO.delete(appID);
        if (deleted > 0) {
            LOGGER.info("Removed existing cache entry: appID={}", appID);
            // Since both config and authorization are removed for given app ID, we need to
            // broadcast both config remove and authorization remove events
            List<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();
            changeEvents.add(ConfigChangeEvent.createRemoveEvent(appID));
            changeEvents.add(AuthorizationChangeEvent.createRemoveEvent(appID));
            eventCtrl.broadcastChangeEvents(changeEvents);
        }
    }

    /**
     * Builds a config remove event and an authorization remove event for each appID the DAO
     * reports as deleted, and broadcasts the list even when the set is empty.
     */
    void removeAll() {
        final Set<String> effectedAppIDs = configDAO.deleteAll();

        // Broadcast config remove events and authorization remove events for effected app IDs
        List<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();
        for (String appID : effectedAppIDs) {
            changeEvents.add(ConfigChangeEvent.createRemoveEvent(appID));
            changeEvents.add(AuthorizationChangeEvent.createRemoveEvent(appID));
        }
        eventCtrl.broadcastChangeEvents(changeEvents);
    }

    private Context appContext;

    private ConfigCacheDAO         configDAO;
    private EventController        eventCtrl;
    private DeviceManifestController deviceManifestCtrl;

    private static ConfigCacheController sInstance = null;
}
