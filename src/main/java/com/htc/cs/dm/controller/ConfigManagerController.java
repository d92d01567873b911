/*
 * Serves cached config and authorization bundles to app callers after a fixed chain of checks.
 * Both public entry points treat a null options bundle as empty, read the include-meta flag and
 * make sure the DM config is loaded. They then run checkPreconditions, which throws
 * UnavailableException carrying a disposition status whenever the cache cannot be used. Config
 * reads also require the cached authorization code to be AUTHORIZED, while authorization reads
 * return the authorization bundle whatever its code.
 */
package com.htc.cs.dm.controller;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.UnauthorizedException;
import com.htc.cs.dm.config.UnavailableException;
import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.dm.content.EnabledAppDAO;
import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.dm.model.SessionStateController;
import com.htc.cs.dm.workflow.UpdateWorkflow;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManagerController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManagerController.class);

    /**
     * The same lazy, class-locked singleton as the other controllers; a null context is rejected
     * even after the instance exists.
     */
    public static ConfigManagerController get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (ConfigManagerController.class) {
            if (sInstance == null) {
                sInstance = new ConfigManagerController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private ConfigManagerController(Context context) {
        appContext = context.getApplicationContext();

        configDAO    = ConfigCacheDAO.get(context);
        enabledAppDAO = EnabledAppDAO.get(context);
        sessionCtrl  = SessionStateController.get(context);
    }

    /**
     * A null appID is rejected here, while an empty one passes and is rejected by getConfigBundle
     * only after the DM config has been loaded.
     */
    public Bundle getConfig(String appID, Bundle requestOptions) throws DMException {
        if (appID == null) {
            throw new IllegalArgumentException("Must supply an app ID.");
        }

        // Bundle.EMPTY makes a missing options bundle act like one without the include-meta key,
        // which reads as false.
        final Bundle options = (requestOptions == null ? Bundle.EMPTY : requestOptions);
        final boolean includeMeta = options.getBoolean(ConfigManager.OPTIONS_INCLUDE_META, false);

        LOGGER.info("*** getConfig: appID={} includeMeta={}", appID, includeMeta);

        // Make sure the DM config is loaded
        DMConfigController dmConfigCtrl = DMConfigController.get(appContext);
        dmConfigCtrl.ensureDMConfig();

        return getConfigBundle(appID, includeMeta);
    }

    /**
     * Public, so it can be called without the ensureDMConfig step that getConfig performs.
     * Preconditions are checked before the authorization code, so an app that is both unavailable
     * and unauthorized gets UnavailableException.
     */
    public Bundle getConfigBundle(String appID, boolean includeMeta) throws DMException {
        if (TextUtils.isEmpty(appID)) {
            throw new IllegalArgumentException("Cannot getConfigBundle for an unspecified appID");
        }

        checkPreconditions(appID);

        // check authorization code
        final int authCode = configDAO.findAuthorizationCodeByAppID(appID);
        // Any code other than AUTHORIZED blocks the config; the authorization data JSON, read
        // without meta, travels in the exception alongside the code.
        if (authCode != ConfigManager.AuthorizationCode.AUTHORIZED) {
            String authData = configDAO.findAuthorizationBundleByAppID(appID, false)
                    .getString(ConfigManager.RESULT_AUTHORIZATION_DATA_JSON);

            LOGGER.info("App is unauthorized: appID={}, authCode={}, authData={}",
                    appID, authCode, authData);
            throw new UnauthorizedException(authCode, authData, String.format(
                    "Requested configuration for appID=[%s] code=%d: unauthorized.", appID, authCode));
        }

        LOGGER.info("Retrieving config content from cache: appID={} includeMeta={}", appID, includeMeta);
        return configDAO.findConfigBundleByAppID(appID, includeMeta);
    }

    public Bundle getAuthorization(String appID, Bundle requestOptions) throws DMException {
        if (TextUtils.isEmpty(appID)) {
            throw new IllegalArgumentException("Cannot getAuthorization for an unspecified appID");
        }

        final Bundle options = (requestOptions == null ? Bundle.EMPTY : requestOptions);
        final boolean includeMeta = options.getBoolean(ConfigManager.OPTIONS_INCLUDE_META, false);

        LOGGER.info("*** getAuthorization: appID={} includeMeta={}", appID, includeMeta);

        // Make sure the DM config is loaded
        DMConfigController dmConfigCtrl = DMConfigController.get(appContext);
        dmConfigCtrl.ensureDMConfig();

        return getAuthorizationBundle(appID, includeMeta);
    }

    /**
     * Unlike getConfigBundle, this does not check the authorization code, so an unauthorized app
     * still receives its authorization bundle.
     */
    private Bundle getAuthorizationBundle(String appID,  boolean includeMeta)
            throws DMException {
        checkPreconditions(appID);

        LOGGER.info("Retrieving authorization content from cache: appID={} includeMeta={}", appID, includeMeta);
        return configDAO.findAuthorizationBundleByAppID(appID, includeMeta);
    }

    /**
     * Checks run in a fixed order and the first failure throws: device bound, session invariants
     * unchanged, app declared as enabled, a cache entry present, and a stored status of OK. Only
     * the invariant check has a side effect: it starts the local UpdateWorkflow before throwing.
     */
    private void checkPreconditions(String appID) throws DMException {
        if (!sessionCtrl.isDeviceBound()) {
            LOGGER.info("DM has not yet been triggered to run the first time.  There is no cached content available.  appID={}.", appID);
            throw new UnavailableException(ConfigManager.RequestDispositionStatus.NO_CONTENT, null,
                    "DM has not yet been triggered to run the first time.  There is no cached content available.");
        }

        // Cached content should not be used when the session invariants have changed.
        if (sessionCtrl.checkInvariants() != SessionStateController.InvariantStatus.UNCHANGED) {
            // The workflow is only started, not awaited, so this request still fails with
            // NO_CONTENT.
            LOGGER.info("Invariant change detected.  Current cached content (if any) is invalid.  appID={}", appID);
            // Start a local workflow to perform the update.
            WorkflowService.startLocalWorkflow(appContext, UpdateWorkflow.class);
            throw new UnavailableException(ConfigManager.RequestDispositionStatus.NO_CONTENT, null,
                    "Invariant change detected.  Current cached content (if any) is invalid.");
        }

        if (enabledAppDAO.getEnabledApp(appID) == null) {
            LOGGER.info("Not known as a DM enabled app: appID={}", appID);
            throw new UnavailableException(ConfigManager.RequestDispositionStatus.UNDECLARED_APP, null,
                    "Not known as a DM enabled app.");
        }

        if (!configDAO.exists(appID)) {
            LOGGER.info("There is no cached content available: appID={}", appID);
            throw new UnavailableException(ConfigManager.RequestDispositionStatus.NO_CONTENT, null,
                    "There is no cached content available.");
        }

        // If status code of a given app ID is not OK, then that status code will be thrown out to
        // the caller.
        final Bundle statusBundle = configDAO.findStatusBundleByAppID(appID);
        // A missing status code counts as UNKNOWN_APP_ID and missing status data as an empty
        // string, so an entry with no stored status is reported as unavailable rather than served.
        final int statusCode = statusBundle.getInt(ConfigCacheDAO.RESULT_STATUS_CODE,
                ConfigManager.RequestDispositionStatus.UNKNOWN_APP_ID);
        final String statusDataJson = statusBundle.getString(ConfigCacheDAO.RESULT_STATUS_DATA_JSON, "");
        if (ConfigManager.RequestDispositionStatus.OK != statusCode) {
            LOGGER.info("Request disposition status is not OK: appID={}, statusCode={}, statusData={}",
                    appID, statusCode, statusDataJson);
            throw new UnavailableException(statusCode, statusDataJson,
                    String.format("Request disposition status: appID=[%s] code=%d.", appID, statusCode));
        }
    }

    private Context appContext;

    private ConfigCacheDAO      configDAO;
    private EnabledAppDAO        enabledAppDAO;
    private SessionStateController sessionCtrl;

    private static ConfigManagerController sInstance = null;
}
