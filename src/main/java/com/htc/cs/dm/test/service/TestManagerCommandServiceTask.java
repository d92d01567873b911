/*
 * Sends test commands to the service and lets the caller wait for their results. Each command
 * method builds an intent with the matching action, limits it to the target package, attaches the
 * caller's options and sends it through the inherited invokeService(Intent). Every command returns
 * this same object as its TestManagerFuture, so the caller waits on it through getResult. Error
 * replies are turned into exceptions by convertErrorToException, and getResult maps the future's
 * failure modes onto the test API's exception types. The action and key constants at the end are
 * shared with the service and workflows in this package.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.htc.cs.dm.config.OperationCanceledException;
import com.htc.cs.dm.test.TestApiException;
import com.htc.cs.dm.test.TestManagerCallback;
import com.htc.cs.dm.test.TestManagerFuture;
import com.htc.cs.util.service.CommandServiceTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestManagerCommandServiceTask extends CommandServiceTask implements
        TestManagerFuture {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestManagerCommandServiceTask.class);

    public TestManagerCommandServiceTask(Context context) {
        // Chains to the three-argument constructor with both callback and handler null. The
        // two-argument form supplies a callback but still no handler.
        this(context, null, null);
    }

    public TestManagerCommandServiceTask(final Context context, final TestManagerCallback callback) {
        this(context, callback, null);
    }

    public TestManagerCommandServiceTask(final Context context, final TestManagerCallback callback,
            final Handler callbackHandler) {
        super(context, callback, callbackHandler);
    }

    @Override
    public Bundle getResult() throws TestApiException {
        // Passing a null timeout makes the two-argument form use the untimed get(), so this blocks
        // until the task finishes or is canceled.
        return getResult(null, null);
    }

    @Override
    public Bundle getResult(final Long timeout, final TimeUnit unit) throws TestApiException {
        LOGGER.debug("getResult: timeout={} unit={}", timeout, unit);

        try {
            // With a non-null timeout the wait is bounded. For example, getResult(5L,
            // TimeUnit.SECONDS) gives up after five seconds and raises the config package's
            // TimeoutException.
            if (timeout == null) {
                return get();
            } else {
                return get(timeout, unit);
            }
        } catch (CancellationException ex) {
            throw new OperationCanceledException("Operation canceled", ex);
        } catch (TimeoutException ex) {
            throw new com.htc.cs.dm.config.TimeoutException("Operation timeout", ex);
        } catch (InterruptedException ex) {
            throw new OperationCanceledException("Operation interrupted", ex);
        } catch (ExecutionException ex) {
            // The cause is what the task failed with. Unchecked exceptions and TestApiException
            // are rethrown as they are, and any other checked cause is wrapped in
            // IllegalStateException.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else if (cause instanceof TestApiException) {
                throw (TestApiException) cause;
            } else {
                throw new IllegalStateException("Unknown exception type thrown when getting result", ex);
            }
        } finally {
            // cancel(true) runs after every outcome, including a normal return, so the future is
            // ended once getResult returns or throws.
            cancel(true);
        }
    }

    @Override
    protected Exception convertErrorToException(final int opCode, final Bundle errorData) {
        // ERROR_OPCODE_TEST_API replies become a TestApiException carrying the message from the
        // error bundle. Every other opcode is left to the base class's conversion.
        LOGGER.debug("convertErrorToException: opCode={} errorData={}", opCode, errorData);

        Exception e = null;
        switch (opCode) {
            case TestManagerTaskDefs.ERROR_OPCODE_TEST_API: {
                final String errorMessage = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
                e = new TestApiException(errorMessage);
                break;
            }
            default:
                e = super.convertErrorToException(opCode, errorData);
                break;
        }
        return e;
    }

    public TestManagerFuture initDM(Bundle options) {
        // The command methods differ only in their action string. The options bundle may be null
        // and is sent as is.
        return invokeService(ACTION_INIT, options);
    }

    public TestManagerFuture resetDM(Bundle options) {
        return invokeService(ACTION_RESET, options);
    }

    public TestManagerFuture refresh(Bundle options) {
        return invokeService(ACTION_REFRESH, options);
    }

    public TestManagerFuture getBuildInfo(Bundle options) {
        return invokeService(ACTION_GET_BUILD_INFO, options);
    }

    public TestManagerFuture getDeviceManifest(Bundle options) {
        return invokeService(ACTION_GET_DEVICE_MANIFEST, options);
    }

    public TestManagerFuture getConfig(Bundle options) {
        return invokeService(ACTION_GET_CONFIG, options);
    }

    public TestManagerFuture getPrefs(final Bundle options) {
        return invokeService(ACTION_GET_PREFS, options);
    }

    public TestManagerFuture applyPrefs(final Bundle prefs) {
        return invokeService(ACTION_APPLY_PREFS, prefs);
    }

    public TestManagerFuture restorePrefs(final Bundle options) {
        return invokeService(ACTION_RESTORE_PREFS, options);
    }

    public TestManagerFuture triggerSelfUpdate(final Bundle options) {
        return invokeService(ACTION_TRIGGER_SELF_UPDATE, options);
    }

    private TestManagerFuture invokeService(final String action, final Bundle options) {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction(action);
        // setPackage limits intent resolution to components in REQUEST_TARGET_PACKAGE, so the
        // command reaches only a service in that package.
        serviceIntent.setPackage(REQUEST_TARGET_PACKAGE);

        // Options go under REQUEST_EXTRA_KEY_OPTIONS, the key the service's onHandleIntent reads
        // them back from.
        serviceIntent.putExtra(REQUEST_EXTRA_KEY_OPTIONS, options);

        invokeService(serviceIntent);
        // Returning this lets a caller chain getResult directly onto the command call.
        return this;
    }

    private static final String REQUEST_TARGET_PACKAGE = "com.htc.cs.dm";
    /**
     * The service compares actions with exact string equality. Adding a command therefore takes a
     * constant here, a branch in TestManagerCommandService and a workflow class.
     */
    static final String ACTION_INIT = "com.htc.cs.dm.intent.action.test.INIT";
    static final String ACTION_RESET = "com.htc.cs.dm.intent.action.test.RESET";
    static final String ACTION_REFRESH = "com.htc.cs.dm.intent.action.test.REFRESH";
    static final String ACTION_GET_BUILD_INFO = "com.htc.cs.dm.intent.action.test.GET_BUILD_INFO";
    static final String ACTION_GET_DEVICE_MANIFEST = "com.htc.cs.dm.intent.action.test.GET_DEVICE_MANIFEST";
    static final String ACTION_GET_CONFIG = "com.htc.cs.dm.intent.action.test.GET_CONFIG";
    static final String ACTION_GET_PREFS = "com.htc.cs.dm.intent.action.test.GET_PREFS";
    static final String ACTION_APPLY_PREFS = "com.htc.cs.dm.intent.action.test.APPLY_PREFS";
    static final String ACTION_RESTORE_PREFS = "com.htc.cs.dm.intent.action.test.RESTORE_PREFS";
    static final String ACTION_TRIGGER_SELF_UPDATE = "com.htc.cs.dm.intent.action.test.TRIGGER_SELF_UPDATE";

    /**
     * The service reads these extra keys. REQUEST_EXTRA_KEY_OPTIONS is also reused as
     * WORKFLOW_ARG_OPTIONS by the get-config and refresh workflows.
     */
    static final String REQUEST_EXTRA_KEY_RESULT_RECEIVER = "resultReceiver";
    static final String REQUEST_EXTRA_KEY_OPTIONS = "options";
    static final String REQUEST_EXTRA_KEY_APP_ID = "appID";
}
