/*
 * Initializes by running a background update with empty arguments, then answers with an empty
 * bundle. The workflow arguments are never read, so options sent by the client have no effect.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.controller.BackgroundController;

public class TestManagerServiceInitWorkflow extends TestManagerServiceWorkflow {

    private static TestManagerServiceInitWorkflow sInstance;

    /**
     * Lazy singleton guarded by the class lock; calls after the first ignore their context.
     */
    public static TestManagerServiceInitWorkflow get(final Context context) {
        synchronized (TestManagerServiceInitWorkflow.class) {
            if (sInstance == null) {
                sInstance = new TestManagerServiceInitWorkflow(context);
            }
            return sInstance;
        }
    }

    public TestManagerServiceInitWorkflow(Context context) {
        super(context);
    }

    // *************************************************************************
    // Impl
    // *************************************************************************

    @Override
    protected Bundle doServiceMethod(final Context context, final Bundle workflowArgs) {
        // Init by taking background update
        BackgroundController.get(context).update(Bundle.EMPTY);

        return Bundle.EMPTY;
    }
}
