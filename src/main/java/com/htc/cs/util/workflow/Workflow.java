package com.htc.cs.util.workflow;

import android.content.Context;
import android.os.Bundle;

/**
 * This is the interface that all workflows are required to implement.  Workflows must
 * also provide a public static method with the following signature:
 * 
 * public static {workflow class} get(Context context);
 * 
 *
 */
public interface Workflow {

    /**
     * Invoked as part of actually executing the workflow.
     *  
     * @param context
     *            The application context.  GUI elements should not be retrieved from 
     *            this context.  It is intended to be used to access
     *            resources, preferences, databases, etc.  Applications are required to
     *            make any requisite initialization of their application objects in a way
     *            that is thread safe (i.e synchronize if necessary to ensure threads will
     *            see the initialization properly).  This is because workflows may be
     *            executed in a different thread than the one that runs the GUI.
     * @param args
     *            The arguments for the invocation of the workflow.  This may be an empty
     *            bundle, but it will not be null.
     * @return The result of the workflow.  The containing {@link WorkflowTask} will use 
     *         this result to notify any callback registered for completion of this 
     *         workflow execution.
     */
    public WorkflowResult call(Context context, Bundle args) throws Exception;

}
