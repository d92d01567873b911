/*
 * Runs the refresh workflow with the client's options and returns an empty bundle on success. The
 * options are taken from WORKFLOW_ARG_OPTIONS, where the dispatcher nested them. A
 * DMClientException is rethrown as a TestApiException whose message embeds the original one.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.dm.test.TestApiException;
import com.htc.cs.dm.workflow.RefreshWorkflow;

public class TestManagerServiceRefreshWorkflow extends TestManagerServiceWorkflow {

    private static TestManagerServiceRefreshWorkflow sInstance;

    /**
     * Lazy singleton guarded by the class lock; contexts passed after the first call are ignored.
     */
    public static TestManagerServiceRefreshWorkflow get(final Context context) {
        synchronized (TestManagerServiceRefreshWorkflow.class) {
            if (sInstance == null) {
                sInstance = new TestManagerServiceRefreshWorkflow(context);
            }
            return sInstance;
        }
    }

    public TestManagerServiceRefreshWorkflow(Context context) {
        super(context);
    }

    // *************************************************************************
    // Impl
    // *************************************************************************

    @Override
    protected Bundle doServiceMethod(final Context context, final Bundle workflowArgs) throws TestApiException {
        // Unpack test manager service call options
        final Bundle options = workflowArgs.getBundle(WORKFLOW_ARG_OPTIONS);

        // Call refresh workflow
        try {
            // The options may be null when the client sent none, and they are passed to
            // RefreshWorkflow unchanged.
            RefreshWorkflow.get(context).call(context, options);
        } catch (final DMClientException ex) {
            // Only the message survives, as in "Unable to refresh: [msg]"; the DMClientException
            // is not attached as the cause.
            throw new TestApiException(String.format("Unable to refresh: [%s]", ex.getMessage()));
        }

        // On success the caller gets no data back, only an empty bundle.
        return Bundle.EMPTY;
    }

    // *************************************************************************
    // Types
    // *************************************************************************

    static final String WORKFLOW_ARG_OPTIONS = TestManagerCommandServiceTask.REQUEST_EXTRA_KEY_OPTIONS;
}
