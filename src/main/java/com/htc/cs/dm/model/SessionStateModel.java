package com.htc.cs.dm.model;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.util.UriComposer;
import com.htc.cs.env.config.EnvSessionState;
import com.htc.cs.rest.config.RestSessionState;
import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.attribute.SharedPreferencesModel;
import com.htc.cs.util.model.exception.EditSessionInProgressException;
import com.htc.cs.util.model.exception.NoEditSessionException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session state is the internal application state, stored in shared preferences.  This class defines the observable application state and its underlying state management primitives.
 * <p>
 * The invariants recorded for a bound device are as follows:
 * <ul>
 *     <li>The device's serial number.</li>
 *     <li>The device identity (IMEI).</li>
 *     <li>The device profile hash.</li>
 *     <li>The bootstrap endpoint.</li>
 * </ul>
 */
public class SessionStateModel extends SharedPreferencesModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionStateModel.class);

    /**
     * Gets the singleton instance of this model, creating it if necessary.
     */
    public static SessionStateModel get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (SessionStateModel.class) {
            if (sInstance == null) {
                sInstance = new SessionStateModel(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private static final String MODEL_NAME = "SessionState";

    private static final String PREFS_NAME_SUFFIX = "_state";

    private static final String PREFS_IS_BOUND_FLAG = "dm.isBound";
    private static final String PREFS_BOUND_DEVICE_SN = "dm.boundDeviceSN";
    private static final String PREFS_BOUND_DEVICE_ID = "dm.boundDeviceId";
    private static final String PREFS_BOUND_DEVICE_PROFILE_HASH = "dm.boundDeviceProfileHash";
    private static final String PREFS_DEVICE_MANIFEST_RESOURCE_BOOTSTRAP_URI = "dm.deviceManifestResourceBootstrapUri";
    private static final String PREFS_DEVICE_MANIFEST_RESOURCE_CURRENT_URI = "dm.deviceManifestResourceCurrentUri";
    private static final String PREFS_DEVICE_MANIFEST_UPDATE_PENDING = "dm.deviceManifestUpdatePending";
    private static final String PREFS_ENABLED_APP_SCAN_PENDING = "dm.enabledAppScanPending";
    private static final String PREFS_RETRY_LAST_INTERVAL = "dm.retryLastInterval";
    private static final String PREFS_IS_ACCOUNT_BOUND_FLAG = "dm.isAccountBound";
    private static final String PREFS_ACCOUNT_BINDING_RESOURCE_URI = "dm.accountBindingResourceUri";
    private static final String PREFS_INFO = "dm.info";

    /**
     * Returned when no interval is stored, including after resetRetryLastIntervalMs.
     */
    public static final long RETRY_INTERVAL_INITIAL_STATE = 0L;
    /**
     * A fresh or reset state treats the manifest update and the app scan as pending until they are
     * explicitly cleared.
     */
    private static final boolean DEFAULT_DEVICE_MANIFEST_UPDATE_PENDING = true;
    private static final boolean DEFAULT_ENABLED_APP_SCAN_PENDING = true;

    private static SessionStateModel sInstance = null;

    private SessionStateModel(Context context) {
        super(context, MODEL_NAME, PREFS_NAME_SUFFIX);
    }

    @Override
    public void onReset(Model.ResetType resetType, Bundle resetArgs) {
        // The base reset runs first, then the related environment and REST session states are
        // reset with it.
        super.onReset(resetType, resetArgs);
        EnvSessionState.get(appContext).reset();
        RestSessionState.get(appContext).reset();
    }


    /**
     * Binding and invariant accessors are package-private, so only classes in this package, such
     * as SessionStateController, can change them.
     */
    boolean isDeviceBound() {
        return getBooleanAttribute(PREFS_IS_BOUND_FLAG, false);
    }

    void bindDevice() {
        setBooleanAttribute(PREFS_IS_BOUND_FLAG, true);
    }

    String getBoundDeviceSN() {
        // A null default marks an unrecorded value. Comparisons against the current value use
        // TextUtils.equals.
        return getStringAttribute(PREFS_BOUND_DEVICE_SN, null);
    }

    void setBoundDeviceSN(String deviceSN) {
        setStringAttribute(PREFS_BOUND_DEVICE_SN, deviceSN);
    }

    String getBoundDeviceId() {
        return getStringAttribute(PREFS_BOUND_DEVICE_ID, null);
    }

    void setBoundDeviceId(String deviceId) {
        setStringAttribute(PREFS_BOUND_DEVICE_ID, deviceId);
    }

    String getBoundDeviceProfileHash() {
        return getStringAttribute(PREFS_BOUND_DEVICE_PROFILE_HASH, null);
    }

    void setBoundDeviceProfileHash(String deviceProfileHash) {
        setStringAttribute(PREFS_BOUND_DEVICE_PROFILE_HASH, deviceProfileHash);
    }
    
    String getBootstrapDeviceManifestResourceUri() {
        return getStringAttribute(PREFS_DEVICE_MANIFEST_RESOURCE_BOOTSTRAP_URI, null);
    }

    void setBootstrapDeviceManifestResourceUri(String newUri) {
        // Stores the expanded form, so the getter returns the composed URI rather than the value
        // passed in.
        final String composedBootstrapDeviceManifestResourceUri = UriComposer.get(appContext).expandUri(newUri);
        setStringAttribute(PREFS_DEVICE_MANIFEST_RESOURCE_BOOTSTRAP_URI, composedBootstrapDeviceManifestResourceUri);
    }

    /**
     * Gets the current device manifest resource URI that reflects location overrides provided by registered device updates.
     * If no current URI has been set, the bootstrap device manifest resource URI is returned.
     * 
     * @return The current device manifest resource URI, which is either the bootstrap URI or a custom URI.
     */
    public String getCurrentDeviceManifestResourceUri() {
        // The bootstrap URI is read on every call as the fallback. With neither URI set, this
        // returns null.
        return getStringAttribute(PREFS_DEVICE_MANIFEST_RESOURCE_CURRENT_URI, getBootstrapDeviceManifestResourceUri());
    }

    /**
     * Sets the current device manifest resource URI to reflect location overrides provided by registered device updates.
     * The new URI is expanded by the UriComposer before it is stored.
     * 
     * @param newUri The new device manifest resource URI.
     * @return The expanded device manifest resource URI.
     */
    public String updateCurrentDeviceManifestResourceUri(String newUri) {
        final String composedDeviceManifestResourceUri = UriComposer.get(appContext).expandUri(newUri);
        setStringAttribute(PREFS_DEVICE_MANIFEST_RESOURCE_CURRENT_URI, composedDeviceManifestResourceUri);
        return composedDeviceManifestResourceUri;
    }
    
    
    public boolean isDeviceManifestUpdatePending() {
        return getBooleanAttribute(PREFS_DEVICE_MANIFEST_UPDATE_PENDING, DEFAULT_DEVICE_MANIFEST_UPDATE_PENDING);
    }
    
    public void setDeviceManifestUpdatePending(boolean newValue) {
        setBooleanAttribute(PREFS_DEVICE_MANIFEST_UPDATE_PENDING, newValue);
    }

    public boolean isEnabledAppScanPending() {
        return getBooleanAttribute(PREFS_ENABLED_APP_SCAN_PENDING, DEFAULT_ENABLED_APP_SCAN_PENDING);
    }
    
    public void setEnabledAppScanPending(boolean newValue) {
        setBooleanAttribute(PREFS_ENABLED_APP_SCAN_PENDING, newValue);
    }
    
    
    public Long getRetryLastIntervalMs() {
        return getLongAttribute(PREFS_RETRY_LAST_INTERVAL, RETRY_INTERVAL_INITIAL_STATE);
    }
    
    public void setRetryLastIntervalMs(Long interval) {
        setLongAttribute(PREFS_RETRY_LAST_INTERVAL, interval);
    }
    
    public void resetRetryLastIntervalMs() {
        resetAttribute(PREFS_RETRY_LAST_INTERVAL);
    }
    
    
    public boolean isAccountBound() {
        return getBooleanAttribute(PREFS_IS_ACCOUNT_BOUND_FLAG, false);
    }
    
    public void bindAccount() {
        setBooleanAttribute(PREFS_IS_ACCOUNT_BOUND_FLAG, true);
    }
    
    public void unbindAccount() {
        setBooleanAttribute(PREFS_IS_ACCOUNT_BOUND_FLAG, false);
    }
    
    
    public String getAccountBindingResourceUri() {
        return getStringAttribute(PREFS_ACCOUNT_BINDING_RESOURCE_URI, null);
    }

    public String updateAccountBindingResourceUri(URI newUri) {
        // A null URI is passed through as null rather than converted.
        return updateAccountBindingResourceUri(newUri == null? null: newUri.toString());
    }
    
    public String updateAccountBindingResourceUri(String newUri) {
        setStringAttribute(PREFS_ACCOUNT_BINDING_RESOURCE_URI, newUri);
        return newUri;
    }


    public String getInfo() {
        // Defaults to "" rather than null, unlike the other string attributes here.
        return getStringAttribute(PREFS_INFO, "");
    }
    
    public void setInfo(String data) {
        setStringAttribute(PREFS_INFO, data);
    }
    
    public void resetInfo() {
        resetAttribute(PREFS_INFO);
    }

    /**
     * Require that an edit session is in progress.
     * 
     * @throws NoEditSessionException If no edit session is in progress.
     */
    public void requireEditSession() {
        // A non-null editor is what marks an edit session as open.
        if (editor == null) {
            throw new NoEditSessionException(this);
        }
    }

    /**
     * Require that no edit session is in progress.
     * 
     * @throws EditSessionInProgressException If an edit session is in progress.
     */
    void requireNoEditSession() {
        if (editor != null) {
            throw new EditSessionInProgressException(this);
        }
    }

    /**
     * Saves the model data to persistent storage immediately.  Requires that an edit session is in progress!
     */
    void saveImmediate() {
        requireEditSession();
        // SharedPreferences.Editor.apply updates memory at once and writes to disk asynchronously.
        editor.apply();
        // Clearing the editor ends the session, so requireNoEditSession passes afterwards and a
        // new startEdit is needed for further writes.
        editor = null;
    }
}
