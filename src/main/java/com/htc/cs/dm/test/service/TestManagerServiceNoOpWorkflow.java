/*
 * Completes at once without doing anything and returns Bundle.EMPTY. The dispatcher routes the
 * trigger-self-update action here.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

public class TestManagerServiceNoOpWorkflow extends TestManagerServiceWorkflow {

    private static TestManagerServiceNoOpWorkflow sInstance;

    /**
     * Lazy singleton under the class lock; only the first context is used.
     */
    public static TestManagerServiceNoOpWorkflow get(final Context context) {
        synchronized (TestManagerServiceNoOpWorkflow.class) {
            if (sInstance == null) {
                sInstance = new TestManagerServiceNoOpWorkflow(context);
            }
            return sInstance;
        }
    }

    public TestManagerServiceNoOpWorkflow(Context context) {
        super(context);
    }

    // *************************************************************************
    // Impl
    // *************************************************************************

    @Override
    protected Bundle doServiceMethod(final Context context, final Bundle workflowArgs) {
        return Bundle.EMPTY;
    }
}
