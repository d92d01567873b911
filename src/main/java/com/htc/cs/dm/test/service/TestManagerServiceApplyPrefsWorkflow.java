/*
 * Applies a preferences bundle sent by the client, then runs a background update, and answers with
 * an empty bundle. The dispatcher stores the prefs under WORKFLOW_ARG_PREFS. doServiceMethod reads
 * them from there and hands them to PrefsController before calling BackgroundController.update, so
 * the update always starts after the prefs are applied.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.controller.BackgroundController;
import com.htc.cs.dm.controller.PrefsController;

public class TestManagerServiceApplyPrefsWorkflow extends TestManagerServiceWorkflow {

    private static TestManagerServiceApplyPrefsWorkflow sInstance;

    /**
     * Lazily created singleton. The class lock ensures concurrent first calls build only one
     * instance; later calls ignore their context argument.
     */
    public static TestManagerServiceApplyPrefsWorkflow get(final Context context) {
        synchronized (TestManagerServiceApplyPrefsWorkflow.class) {
            if (sInstance == null) {
                sInstance = new TestManagerServiceApplyPrefsWorkflow(context);
            }
            return sInstance;
        }
    }

    public TestManagerServiceApplyPrefsWorkflow(Context context) {
        super(context);
    }

    // *************************************************************************
    // Impl
    // *************************************************************************

    @Override
    protected Bundle doServiceMethod(final Context context, final Bundle workflowArgs) {
        // Get the prefs
        final Bundle prefs = workflowArgs.getBundle(WORKFLOW_ARG_PREFS);

        // Apply
        PrefsController.get(context).applyPrefsBundle(prefs);

        // Trigger update
        BackgroundController.get(context).update(Bundle.EMPTY);

        return Bundle.EMPTY;
    }

    // *************************************************************************
    // Types
    // *************************************************************************

    static final String WORKFLOW_ARG_PREFS = "prefs";
}
