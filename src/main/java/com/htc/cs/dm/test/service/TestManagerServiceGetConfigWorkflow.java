/*
 * Answers a get-config request in one of two ways, chosen from the client's options. It returns
 * either the current DM client configuration from DMConfigController, or one app's configuration
 * fetched through ConfigManagerController. The options arrive nested under WORKFLOW_ARG_OPTIONS,
 * as placed there by the dispatcher. A DMException from the per-app fetch is rethrown as a
 * TestApiException.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.controller.ConfigManagerController;
import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.dm.test.TestApiException;
import com.htc.cs.dm.test.TestManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestManagerServiceGetConfigWorkflow extends TestManagerServiceWorkflow {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestManagerServiceGetConfigWorkflow.class);

    private static TestManagerServiceGetConfigWorkflow sInstance;

    /**
     * Singleton creation is guarded by the class lock; a context passed after the first call is
     * ignored.
     */
    public static TestManagerServiceGetConfigWorkflow get(final Context context) {
        synchronized (TestManagerServiceGetConfigWorkflow.class) {
            if (sInstance == null) {
                sInstance = new TestManagerServiceGetConfigWorkflow(context);
            }
            return sInstance;
        }
    }

    public TestManagerServiceGetConfigWorkflow(Context context) {
        super(context);
    }

    // *************************************************************************
    // Impl
    // *************************************************************************

    @Override
    protected Bundle doServiceMethod(final Context context, final Bundle workflowArgs)
            throws TestApiException {
        // Unpack test manager service call options
        final Bundle testOptions = workflowArgs.getBundle(WORKFLOW_ARG_OPTIONS);
        String appID = null;
        boolean getCurrent = false;
        // If the app ID key is present, getCurrent stays false even when the current-config flag
        // is also set; otherwise the flag decides and defaults to true. For example, empty options
        // give the current config, while options holding only the flag set to false give the
        // config for this app's package.
        if (testOptions.containsKey(TestManager.OPTIONS_GET_CONFIG_APP_ID)) {
            appID = testOptions.getString(TestManager.OPTIONS_GET_CONFIG_APP_ID);
        } else {
            getCurrent = testOptions.getBoolean(TestManager.OPTIONS_GET_CONFIG_CURRENT_DM_CONFIG, true);
        }

        // Take different path for current config
        Bundle result = null;
        if (getCurrent) {
            LOGGER.debug("Getting current DM client configuration...");

            // Ensure we have current config
            DMConfigController.get(context).ensureDMConfig();

            // Get current config
            result = DMConfigController.get(context).getConfigBundle();
        } else {

            // Filter options for just ConfigManager
            final Bundle options = new Bundle(testOptions);
            // The copy leaves the client's bundle untouched while the two selector keys are
            // stripped, so ConfigManagerController receives only the remaining options.
            options.remove(TestManager.OPTIONS_GET_CONFIG_CURRENT_DM_CONFIG);
            options.remove(TestManager.OPTIONS_GET_CONFIG_APP_ID);

            // Use my package name if none specified
            if (TextUtils.isEmpty(appID)) {
                // An absent or empty app ID falls back to this app's package name. This happens
                // when only the current flag was set to false, or when the app ID key holds null.
                LOGGER.info("Using my package name for getConfig.");
                appID = context.getPackageName();
            }

            LOGGER.debug("Getting DM configuration: appID={}, options={}", appID, options);
            try {
                result = ConfigManagerController.get(context).getConfig(appID, options);
            } catch (DMException ex) {
                // Only the DMException message is kept, as in "Unable to get config: [msg]"; the
                // original exception is not attached as the cause.
                throw new TestApiException(String.format("Unable to get config: [%s]", ex.getMessage()));
            }
        }

        return result;
    }

    // *************************************************************************
    // Types
    // *************************************************************************

    static final String WORKFLOW_ARG_OPTIONS = TestManagerCommandServiceTask.REQUEST_EXTRA_KEY_OPTIONS;
}
