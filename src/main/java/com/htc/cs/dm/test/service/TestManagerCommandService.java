/*
 * Receives test-command intents one at a time on the IntentService worker thread and routes each
 * to a workflow. Before routing, it checks that the intent carries an action, extras and a
 * ResultReceiver. Action strings and extra keys come from TestManagerCommandServiceTask, so the
 * sending and receiving sides stay in step only through those constants. Each dispatch method
 * builds the workflow arguments, or uses Bundle.EMPTY, and starts a local workflow class with the
 * client's receiver. Only an unknown action is answered from here directly.
 */
package com.htc.cs.dm.test.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.htc.cs.util.service.ServiceTask;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extending IntentService means requests are handled one after another, in arrival order, off the
 * main thread, so two commands never run this dispatch code at the same time.
 */
public class TestManagerCommandService extends IntentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestManagerCommandService.class);

    public TestManagerCommandService() {
        // The name given to IntentService labels its worker thread.
        super("TestManager Service");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        LOGGER.info("*** TestManagerService: call");
        final String action = intent.getAction();
        // An intent without an action cannot be routed. No receiver has been read yet, so the
        // request is dropped with only a log entry and the client is never answered.
        if (action == null) {
            LOGGER.warn("No action from client...ignoring request.");
        } else {
            final Bundle requestExtras = intent.getExtras();
            // Without extras there is neither a receiver nor options, so the request is again
            // dropped with only a warning.
            if (requestExtras == null) {
                LOGGER.warn("No extras from client...ignoring request.");
            } else {
                final ResultReceiver clientReceiver = requestExtras
                        .getParcelable(TestManagerCommandServiceTask.REQUEST_EXTRA_KEY_RESULT_RECEIVER);
                // With no receiver there is nowhere to reply. A request that reaches this point is
                // ignored even if its action is unknown, instead of getting an error reply.
                if (clientReceiver == null) {
                    LOGGER.warn("No ResultReceiver available from client...ignoring request.");
                } else {
                    // Options are optional. When the client sent none, options is null and that
                    // null reaches the dispatch methods unchanged.
                    final Bundle options = requestExtras
                            .getParcelable(TestManagerCommandServiceTask.REQUEST_EXTRA_KEY_OPTIONS);

                    // Actions are matched with equals against the shared constants, so the intent
                    // action must match one of them exactly. The branch order does not matter
                    // because the constants are all distinct.
                    if (TestManagerCommandServiceTask.ACTION_INIT.equals(action)) {
                        LOGGER.info("*** initDM: options={}", options);
                        dispatchInitWorkflow(options, clientReceiver);
                    } else if (TestManagerCommandServiceTask.ACTION_RESET.equals(action)) {
                        LOGGER.info("*** resetDM: options={}", options);
                        dispatchResetWorkflow(options, clientReceiver);
                    } else if (TestManagerCommandServiceTask.ACTION_REFRESH.equals(action)) {
                        LOGGER.info("*** refresh: options={}", options);
                        dispatchRefreshWorkflow(options, clientReceiver);
                    } else if (TestManagerCommandServiceTask.ACTION_GET_BUILD_INFO.equals(action)) {
                        LOGGER.info("*** getBuildInfo: options={}", options);
                        dispatchGetBuildInfoWorkflow(options, clientReceiver);
                    } else if (TestManagerCommandServiceTask.ACTION_GET_DEVICE_MANIFEST.equals(action)) {
                        LOGGER.info("*** getDeviceManifest: options={}", options);

                        dispatchGetDeviceManifestWorkflow(options, clientReceiver);
                    } else if (TestManagerCommandServiceTask.ACTION_GET_CONFIG.equals(action)) {
                        LOGGER.info("*** getConfig: options={}", options);
                        dispatchGetConfigWorkflow(options, clientReceiver);
                    } else if (TestManagerCommandServiceTask.ACTION_GET_PREFS.equals(action)) {
                        LOGGER.info("*** getPrefs: options={}", options);
                        dispatchGetPrefsWorkflow(options, clientReceiver);
                    } else if (TestManagerCommandServiceTask.ACTION_APPLY_PREFS.equals(action)) {
                        LOGGER.info("*** applyPrefs: options={}", options);
                        dispatchApplyPrefsWorkflow(options, clientReceiver);
                    } else if (TestManagerCommandServiceTask.ACTION_RESTORE_PREFS.equals(action)) {
                        LOGGER.info("*** restorePrefs: options={}", options);
                        dispatchRestorePrefsWorkflow(options, clientReceiver);
                    } else if (TestManagerCommandServiceTask.ACTION_TRIGGER_SELF_UPDATE.equals(action)) {
                        LOGGER.info("*** triggerSelfUpdate: options={}", options);
                        dispatchTriggerSelfUpdateWorkflow(options, clientReceiver);
                    } else {
                        LOGGER.warn("*** Unknown action: action={}", action);

                        // Unknown actions are the only case this class answers itself. The client
                        // gets ERROR_OPCODE_BAD_ARGUMENTS with a message such as "Unknown action:
                        // a.b.C" under ERROR_BUNDLE_KEY_MESSAGE.
                        final Bundle bundle = new Bundle();
                        final String errorMessage = "Unknown action: " + action;
                        bundle.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, errorMessage);
                        clientReceiver.send(ServiceTask.ERROR_OPCODE_BAD_ARGUMENTS, bundle);
                    }
                }
            }
        }
    }

    /**
     * Init takes no input: options are only logged and the workflow starts with Bundle.EMPTY. This
     * method sends nothing to the receiver itself.
     */
    private void dispatchInitWorkflow(final Bundle options, final ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch initDM: options={}", options);
        WorkflowService.startLocalWorkflow(this, TestManagerServiceInitWorkflow.class, Bundle.EMPTY,
                clientReceiver);
    }

    /**
     * The client's options are nested under the workflow's own WORKFLOW_ARG_OPTIONS key, so the
     * reset workflow can read them back from its argument bundle.
     */
    private void dispatchResetWorkflow(final Bundle options, final ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch resetDM: options={}", options);

        final Bundle workflowArgs = new Bundle();
        workflowArgs.putBundle(TestManagerServiceResetWorkflow.WORKFLOW_ARG_OPTIONS, options);

        WorkflowService.startLocalWorkflow(this, TestManagerServiceResetWorkflow.class, workflowArgs, clientReceiver);
    }

    /**
     * TestManagerServiceRefreshWorkflow reads its WORKFLOW_ARG_OPTIONS key to get the options it
     * forwards to RefreshWorkflow, so the key used here must be the workflow's own constant.
     */
    private void dispatchRefreshWorkflow(final Bundle options, final ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch refresh: options={}", options);

        final Bundle workflowArgs = new Bundle();
        workflowArgs.putBundle(TestManagerServiceRefreshWorkflow.WORKFLOW_ARG_OPTIONS, options);

        WorkflowService.startLocalWorkflow(this, TestManagerServiceRefreshWorkflow.class, workflowArgs,
                clientReceiver);
    }

    /**
     * Build info needs no input, so options are only logged and Bundle.EMPTY is passed.
     */
    private void dispatchGetBuildInfoWorkflow(final Bundle options, final ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch getBuildInfo: options={}", options);
        WorkflowService.startLocalWorkflow(this, TestManagerServiceGetBuildInfoWorkflow.class, Bundle.EMPTY,
                clientReceiver);
    }

    /**
     * The manifest workflow reads no arguments, so options go only to the log.
     */
    private void dispatchGetDeviceManifestWorkflow(Bundle options, ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch getDeviceManifest: options={}", options);
        WorkflowService.startLocalWorkflow(this, TestManagerServiceGetDeviceManifestWorkflow.class, Bundle.EMPTY,
                clientReceiver);
    }

    /**
     * The get-config workflow uses this nested bundle to choose between the current configuration
     * and a per-app configuration, so the options must keep the client's keys intact.
     */
    private void dispatchGetConfigWorkflow(Bundle options, ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch getConfig: options={}", options);

        final Bundle workflowArgs = new Bundle();
        workflowArgs.putBundle(TestManagerServiceGetConfigWorkflow.WORKFLOW_ARG_OPTIONS, options);

        WorkflowService.startLocalWorkflow(this, TestManagerServiceGetConfigWorkflow.class, workflowArgs,
                clientReceiver);
    }

    /**
     * Reading prefs needs no input; Bundle.EMPTY is passed and options are only logged.
     */
    private void dispatchGetPrefsWorkflow(Bundle options, ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch getPrefs: options={}", options);
        WorkflowService.startLocalWorkflow(this, TestManagerServiceGetPrefsWorkflow.class, Bundle.EMPTY,
                clientReceiver);
    }

    /**
     * For this action the client's options bundle is the preferences themselves. It is stored
     * under WORKFLOW_ARG_PREFS, the key the apply workflow reads.
     */
    private void dispatchApplyPrefsWorkflow(final Bundle prefs, final ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch applyPrefs: options={}", prefs);

        final Bundle workflowArgs = new Bundle();
        workflowArgs.putBundle(TestManagerServiceApplyPrefsWorkflow.WORKFLOW_ARG_PREFS, prefs);

        WorkflowService.startLocalWorkflow(this, TestManagerServiceApplyPrefsWorkflow.class, workflowArgs,
                clientReceiver);
    }

    /**
     * Restore is started with Bundle.EMPTY, so whatever the client sent is only logged.
     */
    private void dispatchRestorePrefsWorkflow(final Bundle prefs, final ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch restorePrefs: options={}", prefs);
        WorkflowService.startLocalWorkflow(this, TestManagerServiceRestorePrefsWorkflow.class, Bundle.EMPTY,
                clientReceiver);
    }

    /**
     * Self-update is routed to TestManagerServiceNoOpWorkflow, whose doServiceMethod just returns
     * Bundle.EMPTY, so the client only gets completion and the options are only logged.
     */
    private void dispatchTriggerSelfUpdateWorkflow(Bundle options, ResultReceiver clientReceiver) {
        LOGGER.debug("Dispatch triggerSelfUpdate: options={}", options);
        WorkflowService.startLocalWorkflow(this, TestManagerServiceNoOpWorkflow.class, Bundle.EMPTY,
                clientReceiver);
    }
}
