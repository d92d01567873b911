package com.htc.cs.dm.controller;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.content.EnabledAppMetaData;
import com.htc.cs.dm.exception.internal.DMAuthenticationException;
import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.dm.exception.internal.DMServerCommunicationException;
import com.htc.cs.dm.exception.internal.DMServiceUnavailableException;
import com.htc.cs.dm.exception.internal.NetworkUnavailableException;
import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.dm.model.FactoryPresets;
import com.htc.cs.dm.model.SessionStateController;
import com.htc.cs.dm.model.SessionStateController.InvariantStatus;
import com.htc.cs.dm.model.SessionStateController.SessionCallable;
import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.provider.ProvDbConnectionManager;
import com.htc.cs.dm.receiver.NetworkChangeReceiver;
import com.htc.cs.dm.util.Perf;
import com.htc.cs.dm.workflow.UpdateWorkflow;
import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.Model.ResetType;
import com.htc.cs.util.workflow.WorkflowService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>BackgroundController</code> governs background processing:
 * updates of the enabled app cache, the config cache and the account
 * binding, and resets of the DM client state.
 */
public class BackgroundController {
    
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(BackgroundController.class);
    
    /** Behavior option: update account binding */
    private static final String OPTION_UPDATE_ACCOUNT_BINDING = "updateAccountBinding";
    
    /** Singleton instance */
    private static BackgroundController sInstance = null;
    
    
    /**
     * Internal update state.
     */
    private static enum UpdateState {
        /** Idle, uninitialized */
        IDLE,
            
        /** Initialize update state */
        INIT,
            
        /** Update is running */
        RUNNING,
            
        /** The network is not available */
        ERROR_NETWORK_UNAVAILABLE,
            
        /** The server has indicated that it is temporarily unavailable */
        ERROR_SERVICE_UNAVAILABLE,
            
        /** A communication error occurred */
        ERROR_COMMUNICATION,
            
        /** Update failed for un-specified reason */
        ERROR_FAILED,
            
        /** Operation completed successfully */
        SUCCESS,
            
        /** Abort: no further action should be taken */
        ABORT
    };
    
    
    /**
     * Holds contextual state information related to an update operation
     * such as the current status of the operation.
     */
    private static class UpdateContext {
        /**
         * withServerErrorHandling sets this before any work. It stays IDLE only if the session
         * callback never runs.
         */
        public UpdateState state = UpdateState.IDLE;
        /**
         * This is set only when the server signals temporary unavailability. It stays null for all
         * other outcomes.
         */
        public Date retryAfter = null;
    }
    
    
    /**
     * A block of code that performs operations and throws
     * exceptions.
     */
    private interface UpdateClosure {
        /**
         * Performs operations.
         *
         * @param session the current session state
         * @throws DMClientException on errors
         */
        void run(SessionStateModel session) throws DMClientException;
    }
    
    private SessionStateController sessionCtrl;
    private AlarmController alarmCtrl;
    private DMConfigController dmConfigCtrl;
    private ConfigCacheController configCacheCtrl;
    private EnabledAppController enabledAppCtrl;
    private HtcAccountController accntCtrl;
    private Context appContext;
    
    
    /**
     * Gets the singleton instance.
     * 
     * @param context the current context
     * @return the singleton instance
     */
    public static BackgroundController get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        
        synchronized(BackgroundController.class) {
            if (sInstance == null) {
                sInstance = new BackgroundController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
        }
        
        return sInstance;
    }
    
    
    private BackgroundController(Context context) {
        // The constructor obtains the other controllers' singletons, so creating this one also
        // creates those.
        this.appContext = context.getApplicationContext();
        this.sessionCtrl = SessionStateController.get(context);
        this.alarmCtrl = AlarmController.get(context);
        this.dmConfigCtrl = DMConfigController.get(context);
        this.configCacheCtrl = ConfigCacheController.get(context);
        this.enabledAppCtrl = EnabledAppController.get(context);
        this.accntCtrl = HtcAccountController.get(context);
    }
    
    
    /**
     * Updates client data, updating only the stale config cache entries.
     * Use {@link #refresh(Bundle)} to refresh all config cache entries.
     * <p/>
     * The sequence of events performed during an update:
     * <ol>
     *   <li>Invariant check, with a reset if the invariants changed</li>
     *   <li>Update enabled app cache</li>
     *   <li>Update config cache</li>
     *   <li>Queue an account binding update if one is pending</li>
     * </ol>
     * If the option <code>updateAccountBinding</code> is set, only the
     * account binding is updated instead of the caches.
     *
     * @param options behavior options
     */
    public void update(Bundle options) {
        doUpdate(options, true);
    }

    
    /**
     * Refreshes client data, refreshing all config cache entries.
     * <p/>
     * The sequence of events is the same as for {@link #update(Bundle)}.
     *
     * @param options behavior options
     */
    public void refresh(Bundle options) {
        doUpdate(options, false);
    }
    
    
    /**
     * The invariant check comes first because a reset clears the DM config. ensureDMConfig then
     * loads it again before any update uses it.
     */
    private void doUpdate(Bundle options, boolean refreshStaleOnly) {
        
        //check for possible invariants changes that could render the
        //DM client state invalid
        recordOrCheckInvariants();
        
        //First action: ensure the DM config is loaded
        dmConfigCtrl.ensureDMConfig();

        //-- handle options --
        if (options == null) {
            // Null options mean a cache update without an account binding update.
            options = Bundle.EMPTY;
        }
        
        // One run does either the binding update or the cache update, never both. A cache update
        // can queue a separate binding run.
        boolean updateAccountBinding = options.getBoolean(OPTION_UPDATE_ACCOUNT_BINDING, false);
        if (updateAccountBinding) {
            doAccountBindingUpdate();
        } else {
            doCacheUpdate(refreshStaleOnly);
        }
    }
    
    /**
     * Check for invariants or new device binding each time
     * the update is executed.
     * <p/>
     * If a device binding is not already in place, invariants
     * are recorded for later checking.
     * <p/>
     * If an invariant check identifies a change, either
     * a SOFT or HARD reset of the DM client state is necessary.
     * See {@link SessionStateController.InvariantStatus} for details.
     */
    private void recordOrCheckInvariants() {
        //make sure there are no edit sessions already held
        sessionCtrl.requireNoEditSession();
        
        // Invariants recorded while unbound are the baseline for checks once a device binding
        // exists.
        if (!sessionCtrl.isDeviceBound()) {
            //No binding is present: save the invariants for later checking.
            sessionCtrl.recordInvariants();
        } else {
            //Binding is present -- check for invariants
            
            InvariantStatus status = sessionCtrl.checkInvariants();
            LOGGER.debug("Invariant status: {}", status);
            
            switch (status) {
            case UNCHANGED:
                LOGGER.info("Invariants are unchanged.");
                break;
            case SOFT:
                LOGGER.info("!!! Invariants have changed!  Performing a SOFT reset.");
                // An empty bundle resets with the default NORMAL type.
                reset(Bundle.EMPTY);
                // The invariants are recorded again after the reset, so the next check compares
                // against the current values instead of the ones that triggered this reset.
                sessionCtrl.recordInvariants();
                break;
            case HARD:
                LOGGER.info("!!! Invariants have changed!  Performing a HARD reset.");
                Bundle options = new Bundle();
                // The type is passed as an ordinal; reset() maps it back through
                // ResetType.values().
                options.putInt(Model.RESET_TYPE_ARG, ResetType.HARD.ordinal());
                reset(options);
                sessionCtrl.recordInvariants();
                break;
            default: throw new IllegalStateException("Unknown invariant status: " + status);    
            }
        }
    }
    
    
    /**
     * Updates the enabled app and config caches.
     * If the account binding update is pending, queue the update.
     *
     * @param refreshStaleOnly if <code>true</code>, update only stale
     *                         config cache entries; if false, refresh
     *                         all entries
     */
    private void doCacheUpdate(final boolean refreshStaleOnly) {
        Perf.withPerf("*** Cache update", new Runnable() {
            public void run() {
                //update enabled app cache
                doEnabledAppCacheUpdate();
                
                //update config cache (with "only-stale" flag param passed from update and refresh methods)
                doConfigCacheUpdate(refreshStaleOnly);
               
                // The binding update is only queued here. It runs in its own workflow, where
                // doUpdate takes the binding branch.
                maybeQueueAccountBindingUpdate();
            }});
    }
    
    
    /**
     * Updates the enabled app cache within a session.
     * Server-related errors are not handled here and cause no retry.
     */
    /*package*/ void doEnabledAppCacheUpdate() {
        Perf.withPerf("*** Enabled app cache update", new Runnable() {
            public void run() {
                // This is not wrapped in withServerErrorHandling, so a failure here schedules no
                // retry or TTL alarm.
                sessionCtrl.withSession( new SessionCallable() {
                    public boolean callWithSession(SessionStateModel session) {
                        enabledAppCtrl.update(session);
                        return true;
                    }});
            }});
    }
    
    /**
     * Updates the cached configuration data.  On server communication and
     * similar errors, alarms are scheduled and the method returns normally.
     *
     * @param refreshStaleOnly if <code>true</code>, update only stale
     *                         entries; if false, refresh all entries
     */
    private void doConfigCacheUpdate(final boolean refreshStaleOnly) {
        Perf.withPerf("*** Config cache update", new Runnable() {
            public void run() {
                // Wrapping this means success schedules the next TTL, and failures lead to retry,
                // service-unavailable or network-wait handling.
                withServerErrorHandling( new UpdateClosure(){
                    public void run(SessionStateModel session) throws DMClientException {
                        if (refreshStaleOnly) {
                            configCacheCtrl.update(session);
                        } else {
                            configCacheCtrl.refresh(session);
                        }
                    }});
            }});
    }
    
    
    private void maybeQueueAccountBindingUpdate() {
        if (accntCtrl.isUpdatePending()) {
            LOGGER.info("*** Queueing an account binding update since an account binding update is pending.");
            Bundle options = new Bundle();
            options.putBoolean(OPTION_UPDATE_ACCOUNT_BINDING, true);
            // This starts a new workflow instead of calling doAccountBindingUpdate, so the binding
            // gets its own invariant check and error handling.
            WorkflowService.startLocalWorkflow(appContext,UpdateWorkflow.class, options);
        }
    }
    
    
    private void doAccountBindingUpdate() {
        
        Perf.withPerf("*** Account binding update", new Runnable() {
            public void run() {
                withServerErrorHandling( new UpdateClosure(){
                    public void run(SessionStateModel session) throws DMClientException {
                        accntCtrl.update(session);
                    }});
            }});
    }
    
    
    /**
     * Performs an update operation but catches server-related exceptions
     * and schedules alarms for them.  On success, the next TTL alarm is
     * scheduled and the retry state is reset.
     *
     * @param closure a closure that performs the update operation
     */
    private void withServerErrorHandling(final UpdateClosure closure) {
        // This holder carries the outcome out of the anonymous callback, since only final locals
        // are visible there. It decides the alarms in the second session.
        final UpdateContext context = new UpdateContext();
        
        //run the update operation if possible
        sessionCtrl.withSession( new SessionCallable() {
            public boolean callWithSession(SessionStateModel session) {
                try {
                    context.state = UpdateState.RUNNING;
                    try {
                        // Authentication failures are swallowed and count as success: the TTL is
                        // scheduled, the retry state is reset and the receiver is disabled.
                        closure.run(session);
                    } catch (DMAuthenticationException ex) {
                        //swallow this -- authentication errors do not cause a retry
                        LOGGER.info("Authentication problem...ignoring: {}", ex.toString());
                    }

                    //schedule the next TTL
                    alarmCtrl.scheduleNextTtlAlarm(configCacheCtrl.getNextTtl());
                    
                    //reset retry state: success!
                    alarmCtrl.resetRetryAlarmState();
                    
                    //disable the network change receiver
                    NetworkChangeReceiver.disableReceiver(appContext);
                    
                    // The TTL, reset and receiver steps sit inside the try, so an exception from
                    // them also lands in one of the catch blocks below.
                    context.state = UpdateState.SUCCESS;
                    return true;
                } catch (NetworkUnavailableException e) {
                    // No retry alarm is set for this case. The network change receiver is enabled
                    // in the follow-up session instead.
                    context.state = UpdateState.ERROR_NETWORK_UNAVAILABLE;
                } catch (DMServiceUnavailableException ex) {
                    LOGGER.info("The server has indicated that it is temporarily unavailable.");
                    
                    context.retryAfter = ex.getRetryAfter();
                    // Without a retry-after date the error is handled as a plain failure, using
                    // the back-off retry.
                    context.state = (context.retryAfter == null) ? UpdateState.ERROR_FAILED : UpdateState.ERROR_SERVICE_UNAVAILABLE;
                } catch (DMServerCommunicationException ex) {
                    LOGGER.info("Unable to communicate with the server...ignore and retry: {}", ex.toString());
                    context.state = UpdateState.ERROR_COMMUNICATION;
                } catch (Throwable th) {
                    LOGGER.info("Exception during update transaction...ignoring.", th);
                    context.state = UpdateState.ERROR_FAILED;
                }
                return false;
            }});

        // A second session records the failure handling even though the first callback returned
        // false.
        if (context.state != UpdateState.SUCCESS) {
            //Update did not succeed.  Log it and arrange any alarms.
            sessionCtrl.withSession( new SessionCallable() {
                public boolean callWithSession(SessionStateModel session) {
                    switch (context.state) {
                    case ERROR_NETWORK_UNAVAILABLE:
                        LOGGER.info("*** Network unavailable!");
                        // Resetting here makes the next communication failure start the back-off
                        // at its initial interval.
                        alarmCtrl.resetRetryAlarmState();
                        NetworkChangeReceiver.enableReceiver(appContext); //enable NetworkChangeReceiver
                        session.setInfo("Waiting for network to become available.");
                        break;
                    case ERROR_SERVICE_UNAVAILABLE:
                        LOGGER.info("*** Service unavailable!  Retry after: {}", context.retryAfter);
                        alarmCtrl.scheduleServiceUnavailableAlarm(context.retryAfter);
                        break;
                    case ERROR_COMMUNICATION:
                        LOGGER.info("*** Server communication error!");
                        alarmCtrl.scheduleRetryAlarm();
                        break;
                    case ERROR_FAILED:
                        LOGGER.info("*** Operation failed!");
                        alarmCtrl.scheduleRetryAlarm();
                        break;
                    default:
                        // This is only reached when the state is IDLE, INIT, RUNNING or ABORT.
                        // Every path in the first callback sets another state, so IDLE remains
                        // only if that callback never ran.
                        throw new IllegalStateException("Unknown state: " + context.state);
                    }
                    return true;
                }});
        }
    }
    

    /**
     * Performs an update after boot: resets the retry alarm state and
     * marks an enabled app scan as pending before updating.
     */
    public void updateAfterBoot() {
        LOGGER.info("*** Update after boot...");

        // Resetting before the update makes the first failure after boot start the back-off at its
        // initial interval.
        sessionCtrl.withSession( new SessionCallable() {
            public boolean callWithSession(SessionStateModel session) {
                alarmCtrl.resetRetryAlarmState();
                session.setEnabledAppScanPending(true);
                return true;
            }});
        
        update(Bundle.EMPTY);
    }
    
    
    /**
     * Updates the client state after a package change has occurred.
     *
     * @param appID the appID of the app whose package was changed
     */
    public void updateAfterPackageChange(final String appID) {
        //Do not process updates until initialization completes
        if (!sessionCtrl.isDeviceBound()) {
            // Nothing is queued for an ignored change; it is simply dropped.
            LOGGER.info("Ignoring package change for appID={} until initialization completes.", appID);
            return;
        }
        
        LOGGER.info("*** Processing package change for appID={}", appID);

        //First action: ensure the DM config is loaded
        dmConfigCtrl.ensureDMConfig();

        //check if app is enabled or not
        boolean isEnabledApp = EnabledAppMetaData.get(appContext).isEnabledApp(appID);
        // For an enabled app, a scan is marked pending, that app ID is updated, and then a full
        // update follows.
        if (isEnabledApp) {
            //Process updates for this app ID
            sessionCtrl.withSession(new SessionCallable() {
                public boolean callWithSession(SessionStateModel session) {
                    session.setEnabledAppScanPending(true);
                    enabledAppCtrl.updateAppID(appID,session);
                    return true;
                } });

            update(Bundle.EMPTY);
        } else {
            //App is not enabled: simply ensure it is not cached
            removeObsoleteAppID(appID);
            // The pending scan flag is cleared because no scan is needed for an app that is not
            // enabled.
            resetEnabledAppPending();
        }
    }
    
    
    /**
     * Updates client state after a package removal has occurred.
     *
     * @param appID the appID of the removed package
     */
    public void updateAfterPackageRemove(final String appID) {
      //Do not process updates until initialization completes
        if (!sessionCtrl.isDeviceBound()) {
            LOGGER.info("Ignoring package remove for appID={} until initialization completes.", appID);
            return;
        }

        LOGGER.info("*** Processing package remove for appID={}", appID);

        //First action: ensure the DM config is loaded
        dmConfigCtrl.ensureDMConfig();
        removeObsoleteAppID(appID);
        resetEnabledAppPending();
    }
    
    
    /**
     * Resets the pending enabled app scan flag.
     */
    private void resetEnabledAppPending() {
        sessionCtrl.withSession(new SessionCallable() {
            public boolean callWithSession(SessionStateModel session) {
                session.setEnabledAppScanPending(false);
                return true;
            }});
    }

    
    /**
     * Removes obsolete enabled app and config cache entries for the specified app ID.
     * Config cache entries are only removed if enabled app entries were removed.
     * 
     * @param appID the appID of the obsolete app
     */
    public void removeObsoleteAppID(String appID) {
        LOGGER.info("Ensure removal of obsolete app cache entries: appID={}", appID);
        // remove returns the number of entries removed. Config cache entries are dropped only when
        // at least one enabled app entry was removed.
        if (enabledAppCtrl.remove(appID) > 0) {
            configCacheCtrl.remove(appID);
        }
    }
    
    /**
     * Resets the DM client: cancels alarms and clears the caches, the DM
     * config and the session state.  A HARD reset also resets the factory
     * presets and drops and recreates the provisioning database.
     *
     * @param args reset arguments
     */
    public void reset(Bundle args) {
        LOGGER.info("*** Reset: args={}", args);
        if (args == null) { args = Bundle.EMPTY; }
        // Without a reset_type the type is NORMAL. An ordinal outside ResetType's range throws
        // ArrayIndexOutOfBoundsException.
        int typeOrdinal = args.getInt(Model.RESET_TYPE_ARG, ResetType.NORMAL.ordinal());
        ResetType type = ResetType.values()[typeOrdinal];
        LOGGER.info("Reset: type={}", type);
        
        //cancel all pending alarms
        alarmCtrl.cancelAlarms();
        
        //clear all model state
        configCacheCtrl.removeAll();
        // Alarms are cancelled before this, so no scheduled update remains for the state being
        // cleared.
        enabledAppCtrl.removeAll();
        dmConfigCtrl.reset(args);
        sessionCtrl.reset(args);
        
        // The receiver is enabled after every reset type, whatever its state before.
        NetworkChangeReceiver.enableReceiver(appContext); //enable NetworkChangeReceiver
        
        // Only a HARD reset touches the factory presets and the provisioning database.
        if (type.equals(ResetType.HARD)) {
            //reset the factory presets
            FactoryPresets.get(appContext).reset(args);
            
            //drop and recreate the provisioning database
            ProvDbConnectionManager.get(appContext).dropCreate();
        }
    }
    
    
}
