package com.htc.cs.dm.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.dm.representation.DeviceManifestBuilder;
import com.htc.cs.dm.util.UriComposer;
import com.htc.cs.env.BuildEnv;
import com.htc.cs.env.DeviceEnv;
import com.htc.cs.env.config.EnvConfigModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SessionStateController runs edits of the SessionStateModel within edit sessions and records and checks the session invariants.
 */
public class SessionStateController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionStateController.class);

    /**
     * HARD means the serial number, identifier or profile hash differs. SOFT means only the
     * composed bootstrap URI differs. HARD takes precedence over SOFT.
     */
    public static enum InvariantStatus {
        UNCHANGED, SOFT, HARD, 
    }

    public interface SessionCallable {
        /**
         * Transfer CRUD behavior from the caller constrained to the current edit session.
         * 
         * @param model The actively managed SessionStateModel.
         * @return <code>true</code> to commit changes to the model, <code>false</code> to abort editing and discard changes to the model.
         */
        public boolean callWithSession(SessionStateModel model);
    }

    /**
     * Gets the singleton instance of this controller, creating it if necessary.
     */
    public static SessionStateController get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (SessionStateController.class) {
            if (sInstance == null) {
                sInstance = new SessionStateController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private static SessionStateController sInstance = null;

    private Context appContext;
    private SessionStateModel model;

    private SessionStateController(Context context) {
        // Keeps the application context rather than the caller's, because this singleton outlives
        // any single component.
        appContext = context.getApplicationContext();
        model = SessionStateModel.get(context);
    }

    /**
     * Initialize session state invariants for an unregistered device.
     * <p>
     * This method captures the device serial number, device identifier and device profile hash,
     * as well as the composed bootstrap device manifest resource URI, and then marks the device as bound.
     * <p>
     * Invariants are checked by the {@link #checkInvariants} method.
     */
    public void recordInvariants() {
        LOGGER.info("Recording invariants...");
        // Invariants are recorded only once per binding. A bound device must be reset before it
        // can record them again.
        if (model.isDeviceBound()) {
            throw new IllegalStateException("Attempting to record invariants that are already recorded!");
        }
        // Set only after every step succeeds. Any exception aborts the edit in the finally block
        // and still propagates to the caller, unlike withSession.
        boolean transactionComplete = false;
        try {
            model.startEdit();
            
            // record device characteristics
            final String deviceSN = DeviceEnv.get(appContext).getDeviceSN();
            final String deviceId = DeviceEnv.get(appContext).getMobileEquipmentIdentifier();
            // Identifiers reach the log only on security debug builds with debug enabled.
            if (BuildEnv.SECURITY_DEBUG_BUILD && EnvConfigModel.get(appContext).isDebugEnabled()) {
                LOGGER.info("  Device SN: {}", deviceSN);
                LOGGER.info("  Device ID: {}", deviceId);
            }
            model.setBoundDeviceSN(deviceSN);
            model.setBoundDeviceId(deviceId);
            model.setBoundDeviceProfileHash(DeviceManifestBuilder.get(appContext).buildDeviceProfile().computeHash());
            
            // record configured device manifest resource URI
            final String configuredBootstrapDeviceManifestResourceUri = FactoryPresets.get(appContext).buildConfiguredBootstrapDeviceManifestResourceUri();
            if (BuildEnv.SECURITY_DEBUG_BUILD && EnvConfigModel.get(appContext).isDebugEnabled()) {
                LOGGER.info("  Configured bootstrap device manifest resource URI: {}", configuredBootstrapDeviceManifestResourceUri);
                LOGGER.info("  Composed bootstrap device manifest resource URI: {}", UriComposer.get(appContext).expandUri(configuredBootstrapDeviceManifestResourceUri));
            }
            // The model expands this configured value before storing it, so the stored form is the
            // composed URI that checkBootstrapDeviceManifestResourceUri compares against.
            model.setBootstrapDeviceManifestResourceUri(configuredBootstrapDeviceManifestResourceUri);
            
            // Mark device as bound
            model.bindDevice();
            
            transactionComplete = true;
        } finally {
            if (transactionComplete) {
                model.saveImmediate();
            } else {
                model.abortEdit();
            }
        }
    }

    /**
     * Determines the state of session invariants.
     * <p>
     * Returns HARD if the device serial number, device identifier or device profile has changed since the invariants were recorded.
     * Otherwise returns SOFT if the composed bootstrap device manifest resource URI has changed, and UNCHANGED if it has not.
     */
    public InvariantStatus checkInvariants() {
        LOGGER.info("Checking invariants...");
        if (!model.isDeviceBound()) {
            throw new IllegalStateException("Cannot check invariants prior to recording invariants!");
        }
        // Short-circuits: the serial number is checked first and the profile hash isn't computed
        // once identity differs. Only the first mismatch is logged.
        boolean hardUnchanged = checkDeviceIdentityInvariants() && checkDeviceProfileInvariants();
        if (!hardUnchanged) {
            return InvariantStatus.HARD;
        } else {
            // The URI is compared only when the hard invariants hold, so a device with both kinds
            // of change reports HARD.
            boolean softUnchanged = checkBootstrapDeviceManifestResourceUri();
            if (!softUnchanged) {
                return InvariantStatus.SOFT;
            } else {
                return InvariantStatus.UNCHANGED;
            }
        }
    }
    
    private boolean checkDeviceIdentityInvariants() {
        return checkDeviceSNInvariant() && checkDeviceIdInvariant();
    }
    
    private boolean checkDeviceSNInvariant() {
        final String currentDeviceSN = DeviceEnv.get(appContext).getDeviceSN();
        // TextUtils.equals treats two nulls as equal, so an unrecorded serial number and a null
        // current one count as unchanged.
        final boolean unchanged = TextUtils.equals(model.getBoundDeviceSN(), currentDeviceSN);
        if (!unchanged && BuildEnv.SECURITY_DEBUG_BUILD && EnvConfigModel.get(appContext).isDebugEnabled()) {
            LOGGER.info("!!! Device serial number invariant changed!  Was: [{}], now: [{}]", model.getBoundDeviceSN(), currentDeviceSN);
        }
        return unchanged;
    }
    
    private boolean checkDeviceIdInvariant() {
        final String currentDeviceId = DeviceEnv.get(appContext).getMobileEquipmentIdentifier();
        final boolean unchanged = TextUtils.equals(model.getBoundDeviceId(), currentDeviceId);
        if (!unchanged && BuildEnv.SECURITY_DEBUG_BUILD && EnvConfigModel.get(appContext).isDebugEnabled()) {
            LOGGER.info("!!! Device identifier invariant changed!  Was: [{}], now: [{}]", model.getBoundDeviceId(), currentDeviceId);
        }
        return unchanged;
    }
    
    private boolean checkDeviceProfileInvariants() {
        final String currentDeviceProfileHash = DeviceManifestBuilder.get(appContext).buildDeviceProfile().computeHash();
        final boolean unchanged = TextUtils.equals(model.getBoundDeviceProfileHash(), currentDeviceProfileHash);
        if (!unchanged && BuildEnv.SECURITY_DEBUG_BUILD && EnvConfigModel.get(appContext).isDebugEnabled()) {
            LOGGER.info("!!! Device profile invariant changed!  Was: [{}], now: [{}]", model.getBoundDeviceProfileHash(), currentDeviceProfileHash);
        }
        return unchanged;
    }
    
    private boolean checkBootstrapDeviceManifestResourceUri() {
        final String configuredBootstrapDeviceManifestResourceUri = FactoryPresets.get(appContext).buildConfiguredBootstrapDeviceManifestResourceUri();
        // The expansion runs on every check, so a change in either the presets or the expansion
        // result yields SOFT.
        final String composedBootstrapDeviceManifestResourceUri = UriComposer.get(appContext).expandUri(configuredBootstrapDeviceManifestResourceUri);
        final boolean unchanged = TextUtils.equals(model.getBootstrapDeviceManifestResourceUri(), composedBootstrapDeviceManifestResourceUri);
        if (!unchanged && BuildEnv.SECURITY_DEBUG_BUILD && EnvConfigModel.get(appContext).isDebugEnabled()) {
            LOGGER.info("!!! Composed bootstrap device manifest resource URI has changed!  Was: [{}], now: [{}]", model.getBootstrapDeviceManifestResourceUri(), composedBootstrapDeviceManifestResourceUri);
        }
        return unchanged;
    }

    public boolean isDeviceBound() {
        return model.isDeviceBound();
    }

    public void reset(Bundle args) {
        model.reset(args);
    }

    /**
     * Transfer CRUD behavior from the caller constrained to the current edit session.
     * If the callable throws, the changes are discarded and the error is not propagated.
     * 
     * @param callable An implementation of the SessionCallable interface.
     */
    public void withSession(SessionCallable callable) {
        // Throwable is caught, so errors as well as exceptions are swallowed and turn into an
        // abort. Only a true return commits.
        boolean transactionComplete = false;
        try {
            // begin transaction
            model.startEdit();
            
            transactionComplete = callable.callWithSession(model);
        } catch (Throwable e) {
            transactionComplete = false;
        }
        // conclude transaction
        if (transactionComplete) {
            model.saveImmediate();
        } else {
            model.abortEdit();
        }
    }

    /**
     * Require that no edit session is in progress.
     * 
     * @throws EditSessionInProgressException If an edit session is in progress.
     */
    public void requireNoEditSession() {
        model.requireNoEditSession();
    }

}
