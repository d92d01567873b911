/*
 * Abstract Workflow base that keeps only the application context, so a workflow does not hold on
 * to the context passed in.
 */
package com.htc.cs.util.workflow;

import android.content.Context;

/**
 * Base of the workflows: holds the application context they work in.
 */
public abstract class CoreWorkflow implements Workflow {

    protected Context appContext;

    protected CoreWorkflow(Context context) {
        appContext = context.getApplicationContext();
    }
}
