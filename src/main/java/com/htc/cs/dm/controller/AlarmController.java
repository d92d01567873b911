package com.htc.cs.dm.controller;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.htc.cs.dm.content.ExpirationTime;
import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.workflow.UpdateWorkflow;
import com.htc.cs.util.workflow.WorkflowService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the DM client's alarms.
 */
class AlarmController {
    
    /** Alarm service code for {@link UpdateWorkflow} */
    private static final int UPDATE_ALARM_SERVICE_CODE = 10;
    
    /** Reason for the update workflow: next TTL */
    private static final String REASON_TTL = "TTL update";
    
    /** Reason for the update workflow: retry */
    private static final String REASON_RETRY = "Retry update";
    
    /** Reason for the update workflow: service unavailable retry */
    private static final String REASON_SERVICE_UNAVAILABLE = "Service unavailable retry";
    
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmController.class);
    
    /**
     * Formats epoch millis for log lines and for the info text stored in the session state; the
     * pattern includes the time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSS z");
    
    /** Singleton instance */
    private static AlarmController sInstance = null;
    
    
    private Context appContext;
    private DMConfigController dmConfigCtrl;
    private SessionStateModel sessionStateModel;
    
    
    /**
     * Gets the singleton instance.
     *
     * @param context the current context
     * @return the singleton instance
     */
    static AlarmController get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        
        // The class lock ensures that concurrent first calls create only one instance. The context
        // of the first caller is used, and later contexts are ignored.
        synchronized(AlarmController.class) {
            if (sInstance == null) {
                sInstance = new AlarmController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
        }
        
        return sInstance;
    }
    
    
    private AlarmController(Context context) {
        // The application context is kept because this singleton lives for the whole process.
        this.appContext = context.getApplicationContext();
        this.dmConfigCtrl = DMConfigController.get(context);
        this.sessionStateModel = SessionStateModel.get(context);
    }
    
    
    /**
     * Cancels all alarms.
     */
    void cancelAlarms() {
        LOGGER.debug("cancelAlarms");
        // Every alarm scheduled here uses the update workflow pending intent with the same request
        // code, so cancelling that one intent covers them all.
        cancelUpdateAlarm();
    }
    
    
    private void cancelUpdateAlarm() {
        LOGGER.debug("Cancel update alarm.");
        // PendingIntent matching ignores extras, so an intent built without a reason still matches
        // an alarm scheduled with any reason.
        cancelAlarm(getUpdateWorkflowPendingIntent(null));
    }
    
    
    private PendingIntent getUpdateWorkflowPendingIntent(String reason) {
        // All reasons share one request code, and FLAG_UPDATE_CURRENT overwrites the extras. As a
        // result only one update alarm is pending at a time: scheduling a TTL alarm replaces a
        // pending retry alarm, and scheduling a retry replaces a pending TTL alarm.
        PendingIntent pintent = PendingIntent.getService(appContext, UPDATE_ALARM_SERVICE_CODE,
                                    getUpdateWorkflowIntent(reason), PendingIntent.FLAG_UPDATE_CURRENT);
        return pintent;
    }
    
    
    private Intent getUpdateWorkflowIntent(String reason) {
        Bundle args = new Bundle();
        // With no reason the workflow receives an empty argument bundle.
        if (reason != null) {
            args.putString(UpdateWorkflow.WORKFLOW_ARG_REASON,reason);
        }
        
        Intent workflowIntent = WorkflowService.getStartLocalWorkflowIntent(
                    appContext, UpdateWorkflow.class, args);
        return workflowIntent;
    }
    
    /**
     * Schedules the next TTL event.
     *
     * @param nextExpirationTime the next expiration time
     */
    void scheduleNextTtlAlarm(ExpirationTime nextExpirationTime) {
        // A pending alarm is not cancelled here, so an earlier TTL or retry alarm stays in place.
        if (nextExpirationTime == null) {
            LOGGER.warn("Attempting to schedule next TTL, but no expiration specified.  No TTL alarm will be scheduled.");
            sessionStateModel.setInfo("No TTL alarm is scheduled.");
        } else {
            long currentTimeMs = System.currentTimeMillis();
            long nextExpirationTimeMs = nextExpirationTime.getExpirationTime();
            String expiringAppID = nextExpirationTime.getAppID();
            
            // An expiration equal to now counts as past. It is moved forward from now, not from
            // the old time. For example, now=1,000,000 ms with a shift of 60,000 ms gives
            // 1,060,000 ms.
            if (nextExpirationTimeMs <= currentTimeMs) {
                /*
                 * Set next TTL to be in the future rather than in the past.
                 * The config controls the time shift.
                 */
                Long upgradedExpirationTimeMs = currentTimeMs
                                        + dmConfigCtrl.getConfig().getExpiredTtlForwardShiftMs();
                LOGGER.info("Upgrading next TTL alarm expiration time into the future: [requested={}, upgraded={}]",
                        DATE_FORMATTER.format(nextExpirationTimeMs),
                        DATE_FORMATTER.format(upgradedExpirationTimeMs));
                nextExpirationTimeMs = upgradedExpirationTimeMs; 
            }
            
            LOGGER.info("Scheduling TTL alarm for: {} (due to: {})", DATE_FORMATTER.format(nextExpirationTimeMs), expiringAppID);
            // This uses the wall clock because the expiration is an absolute epoch time.
            scheduleAlarmAtTime(nextExpirationTimeMs, getUpdateWorkflowPendingIntent(REASON_TTL));
            sessionStateModel.setInfo("Next TTL: " + DATE_FORMATTER.format(nextExpirationTimeMs)
                                        + " due to: " + expiringAppID);
        }
    }
    
    
    /**
     * Schedules an alarm using retry interval with the
     * <code>SERVICE_UNAVAILABLE</code> state as the basis.
     *
     * @param retryAfter the retry after date obtained from the last server
     *                   response
     */
    void scheduleServiceUnavailableAlarm(Date retryAfter) {
        /* Clear the retry interval because we will honor the server rather
         * than rely on our own retry scheme.
         */
        resetRetryAlarmState();
        
        // retryAfter must be non-null. The time is not shifted forward, so a retry-after time
        // already in the past makes the alarm fire at once.
        Long retryExpirationTimeMs = retryAfter.getTime();
        
        LOGGER.info("Scheduling SERVICE_UNAVAILABLE RETRY alarm for: {}", DATE_FORMATTER.format(retryExpirationTimeMs));
        scheduleAlarmAtTime(retryExpirationTimeMs, getUpdateWorkflowPendingIntent(REASON_SERVICE_UNAVAILABLE));
        sessionStateModel.setInfo("Service unavailable until: " + DATE_FORMATTER.format(retryExpirationTimeMs));
    }
    
    
    
    /**
     * Schedules a retry alarm using the configured retry interval.
     * Uses a form of back-off timer, increasing the interval until the
     * the maximum is reached.  If this method is called after each alarm
     * goes off, it will produce a sequence of intervals as defined by the
     * following algorithm:
     * 
     * <pre>
     * targetInterval = (this.current == 0)
     *                     ?  configuredInitialInterval
     *                     : (current * configuredMultiplier);
     * current = min(targetInterval, configuredMaximum);
     * </pre>
     * 
     * The above algorithm can be expressed in terms of an infinite
     * sequence of alarms.  Given three config settings
     * <code>INIT</code>, <code>MULT</code> and <code>MAX</code> and a
     * counter <code>i</code>, the sequence <code>S</code> is defined
     * as:
     * 
     * <pre>
     * S(0) = INIT
     * S(i > 0) = min(MULT^i * INIT, MAX)
     * </pre>
     * 
     */
    void scheduleRetryAlarm() {
        Long targetRetryIntervalMs;
        
        Long lastIntervalMs = sessionStateModel.getRetryLastIntervalMs();
        // A stored interval of 0 marks the back-off as reset: after resetRetryAlarmState or before
        // any retry.
        if (lastIntervalMs == 0) {
            //retry counter is reset: initialize
            targetRetryIntervalMs = dmConfigCtrl.getConfig().getRetryInitialIntervalMs();
            LOGGER.debug("Initial target retry interval: {}", targetRetryIntervalMs);
        } else {
            //retry counter is non-zero: apply multiplier to last interval
            Double multiplier = dmConfigCtrl.getConfig().getRetryIntervalMultiplier();
            // Example with INIT=30,000, MULT=2 and MAX=600,000: successive calls give 30,000,
            // 60,000, 120,000, 240,000, 480,000, then 600,000 on every later call.
            targetRetryIntervalMs = Math.round(lastIntervalMs * multiplier);
            LOGGER.debug("Apply multiplier {} to last retry interval {} -> {}", multiplier, lastIntervalMs, targetRetryIntervalMs);
        }
        
        Long maxRetryIntervalMs = dmConfigCtrl.getConfig().getRetryMaxIntervalMs();
        // The capped value is what gets stored. Once MAX is reached, the next target is MAX*MULT,
        // which is capped again.
        Long retryIntervalMs = Math.min(targetRetryIntervalMs, maxRetryIntervalMs);
        LOGGER.debug("Apply max retry interval {} to target interval {} -> {}", maxRetryIntervalMs, targetRetryIntervalMs, retryIntervalMs);
        LOGGER.debug("Using retry interval: {}", retryIntervalMs);
        
        // This wall-clock time is only used for display; the alarm itself uses elapsed realtime,
        // so changing the clock does not move a retry.
        Long retryExpirationTimeMs = System.currentTimeMillis() + retryIntervalMs;
        LOGGER.info("Scheduling RETRY alarm in {} ms ({})", retryIntervalMs, DATE_FORMATTER.format(retryExpirationTimeMs));
        scheduleAlarmAtInterval(retryIntervalMs, getUpdateWorkflowPendingIntent(REASON_RETRY));
        // This is stored only after scheduling; the next call multiplies this value.
        sessionStateModel.setRetryLastIntervalMs(retryIntervalMs);
        sessionStateModel.setInfo("Next retry: " + DATE_FORMATTER.format(retryExpirationTimeMs));
    }
    
    
    /**
     * Resets the retry alarm state.
     */
    void resetRetryAlarmState() {
        LOGGER.debug("Reset retry alarm state.");
        sessionStateModel.resetRetryLastIntervalMs();
    }
    
    
    /**
     * Schedules an alarm to fire at the specified time.
     * Uses the system real-time clock.
     *
     * @param triggerTimeMs the time (in epoch millis) at which the event
     *                      is to be triggered
     * @param operation the pending intent to execute when the alarm goes off
     */
    private void scheduleAlarmAtTime(long triggerTimeMs, PendingIntent operation) {
        // RTC does not wake the device; an alarm due while it sleeps is delivered at the next
        // wake.
        int type = AlarmManager.RTC;
        LOGGER.debug("Scheduling RTC alarm at {} ms ({})", triggerTimeMs, DATE_FORMATTER.format(triggerTimeMs));
        AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with a PendingIntent that matches a pending one replaces the earlier
        // alarm.
        alarmManager.set(type, triggerTimeMs, operation);
    }
    
    /**
     * Schedules an alarm to fire after the specified interval has elapsed.
     * Uses the system "elapsed real-time" clock.
     *
     * @param intervalMs the interval in milliseconds.
     * @param operation the pending intent to execute when the alarm goes off
     */
    private void scheduleAlarmAtInterval(long intervalMs, PendingIntent operation) {
        // Elapsed realtime counts from boot, including sleep, and ignores wall-clock changes. It
        // does not wake the device.
        int type = AlarmManager.ELAPSED_REALTIME;
        long triggerTimeMs = SystemClock.elapsedRealtime() + intervalMs;
        LOGGER.debug("Scheduling alarm at {} ms from now", intervalMs);
        AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(type, triggerTimeMs, operation);
    }
    
    
    /**
     * Schedules a repeating alarm to fire at every interval plus a slight 
     * amount of variance.
     *
     * @param triggerIntervalMs the initial trigger interval
     * @param periodicIntervalMs the periodic trigger interval
     * @param operation the pending intent to execute when the alarm goes off
     */
    private void scheduleRepeatingAlarm(long triggerIntervalMs, long periodicIntervalMs, PendingIntent operation) {
        int type = AlarmManager.ELAPSED_REALTIME;
        long triggerTimeMs = SystemClock.elapsedRealtime() + triggerIntervalMs;
        LOGGER.debug("Scheduling repeating alarm at {} ms from now, recurring every {} ms", triggerIntervalMs, periodicIntervalMs);
        AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // The inexact repeating form lets the system batch deliveries, so firings can drift from
        // the exact interval.
        alarmManager.setInexactRepeating(type, triggerTimeMs, periodicIntervalMs, operation);
    }
    
    
    
    /**
     * Cancels the alarm associated with the provided operation.
     *
     * @param operation the pending intent whose alarm is cancelled
     */
    private void cancelAlarm(PendingIntent operation) {
        
        AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        // Cancelling with no matching alarm pending does nothing.
        alarmManager.cancel(operation);
        
    }
}
