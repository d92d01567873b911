/*
 * Returns PrefsController's preferences bundle as the whole result and does not read the workflow
 * arguments; the dispatcher passes Bundle.EMPTY anyway.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.controller.PrefsController;

public class TestManagerServiceGetPrefsWorkflow extends TestManagerServiceWorkflow {

    private static TestManagerServiceGetPrefsWorkflow sInstance;

    /**
     * Lazy singleton guarded by the class lock; only the first call's context is used.
     */
    public static TestManagerServiceGetPrefsWorkflow get(final Context context) {
        synchronized (TestManagerServiceGetPrefsWorkflow.class) {
            if (sInstance == null) {
                sInstance = new TestManagerServiceGetPrefsWorkflow(context);
            }
            return sInstance;
        }
    }

    public TestManagerServiceGetPrefsWorkflow(Context context) {
        super(context);
    }

    // *************************************************************************
    // Impl
    // *************************************************************************

    @Override
    protected Bundle doServiceMethod(final Context context, final Bundle workflowArgs) {
        // The controller's bundle is returned as is, with nothing filtered or copied here.
        return PrefsController.get(context).getPrefsBundle();
    }
}
