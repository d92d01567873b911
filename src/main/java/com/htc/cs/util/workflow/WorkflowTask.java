package com.htc.cs.util.workflow;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link WorkflowTask} can be used for background execution to guarantee
 * that work runs only one thread at a time.  It invokes a workflow
 * on a background thread and take steps to ensure the developer doesn't shoot
 * him/herself in the foot (e.g. the callback runs on the main thread and has 
 * a fully initialized Application and GUI Context).
 * 
 * If it is necessary to run different workflows on different task instances,
 * simply create multiple {@link WorkflowTask} classes.  Each task uses a
 * single execution thread.
 *
 */
public class WorkflowTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowTask.class);

    private Executor executor;

    private Context appContext;

    /**
     * Construct a {@link WorkflowTask} with the provided GUI context.
     * 
     * @param context 
     *        The GUI/Activity context.  This context is only used to invoke
     *        {@link Context#getApplicationContext()}.
     */
    public WorkflowTask(Context context) {
        // Only the application context is retained, so the Activity passed in is not held by the
        // task. A null context throws here.
        this.appContext = context.getApplicationContext();
        // getExecutor is called from the constructor, so an override runs before subclass field
        // initializers and must not depend on subclass fields.
        this.executor = getExecutor();
    }

    /**
     * Methods for constructing a running workflow task.  This implementation uses
     * a single thread executor, but subclasses may override it to customize this 
     * behavior to use executors that differ (e.g. pool executors).
     * 
     * @return An executor that will execute this work flow.
     */
    protected Executor getExecutor() {
        // With one thread, workflows submitted to the same task run one at a time in submission
        // order.
        return Executors.newSingleThreadExecutor();
    }

    /**
     * Execute the workflow asynchronously and without a callback.
     * 
     * @param workflow
     *            The workflow to execute.
     * @param workflowArgs
     *            The arguments to the workflow.
     * @return The Future for this workflow.
     */
    public Future<WorkflowResult> execute(Workflow workflow, Bundle workflowArgs) {
        return execute(workflow, workflowArgs, null, null);
    }

    /**
     * Execute the workflow asynchronously, with a callback if non-null callback
     * is supplied.  The callback runs on the main thread.
     * 
     * @param workflow
     *            The workflow to execute.
     * @param workflowArgs
     *            The arguments to the workflow.
     * @param callback
     *            The callback to invoke.
     * @return The Future for this workflow.
     */
    public Future<WorkflowResult> execute(Workflow workflow, Bundle workflowArgs,
            WorkflowCallback callback) {
        return execute(workflow, workflowArgs, null, callback);
    }

    /**
     * Execute the workflow asynchronously, with a callback if non-null callback
     * is supplied.  If the callback must run on a specific thread, specify a non-null
     * handler that routes to the callback thread.
     * 
     * @param workflow
     *            The workflow to execute.
     * @param workflowArgs
     *            The arguments to the workflow.
     * @param callbackHandler
     *            A handler for execution of the callback (e.g. if the callback may
     *            interact with GUI elements).  If null, the callback will run on
     *            the main thread of execution.
     * @param callback
     *            The callback to invoke.
     * @return The future for this workflow.
     */
    public Future<WorkflowResult> execute(final Workflow workflow, final Bundle workflowArgs,
            Handler callbackHandler, WorkflowCallback callback) {
        // Workflows never see a null bundle; null becomes the shared Bundle.EMPTY.
        final Bundle workflowArgsToPass =
                (workflowArgs != null) ? workflowArgs : Bundle.EMPTY;
        /*
         * Set up a callable that invokes the workflow
         */
        Callable<WorkflowResult> callable = new Callable<WorkflowResult>() {

            @Override
            public WorkflowResult call() throws Exception {
                long t1 = SystemClock.uptimeMillis();
                WorkflowResult workflowResult = null;
                try {
                    /*
                     * Execute the workflow
                     */
                    LOGGER.info("Executing workflow: workflow=[{}] args=[{}]",
                            workflow, workflowArgsToPass);
                    // The application context is passed, never the GUI context given to the
                    // constructor.
                    workflowResult = workflow.call(appContext, workflowArgsToPass);
                    /*
                     * Sanity check..
                     */
                    if (workflowResult == null) {
                        workflowResult = WorkflowResult.EMPTY;
                    }
                    LOGGER.info("Workflow complete: workflow=[{}], code={}, data={}", workflow,
                            workflowResult.getResultCode(), workflowResult.getResultData());
                } catch (Throwable th) {
                    /*
                     * Convert this throwable into a WorkflowResult
                     */
                    LOGGER.warn("Error executing workflow [{}]: {}", workflow, th);
                    // Because every throwable is converted here, Future.get returns a FAIL result
                    // instead of throwing ExecutionException.
                    workflowResult = WorkflowResult.buildWorkflowResultFromThrowable(th);
                }
                long t2 = SystemClock.uptimeMillis();
                long dt = t2 - t1;
                LOGGER.debug("Elapsed time for workflow [{}]: {} ms", workflow, dt);
                return workflowResult;
            }
        };
        /*
         * Build a future task from this callable
         */
        WorkflowFutureTask futureTask =
                new WorkflowFutureTask(appContext, callable, callback, callbackHandler);
        /*
         * Execute the task
         */
        executor.execute(futureTask);
        // Cancelling this future also triggers done(), so the callback still runs; get() on it
        // then throws CancellationException.
        return futureTask;
    }

    private static class WorkflowFutureTask extends FutureTask<WorkflowResult> {

        private WorkflowCallback callback;

        private Handler handler;

        public WorkflowFutureTask(Context appContext, Callable<WorkflowResult> callable,
                WorkflowCallback callback, Handler callbackHandler) {
            super(callable);
            this.callback = callback;
            /*
             * Set up the handler.  If non-null, use it (we assume the caller ensures
             * it will run on a single thread).  If the callback handler is null,
             * then default to the main thread, since that's what Android expects for
             * GUI objects in callbacks.
             */
            this.handler =
                    (callbackHandler != null) ? callbackHandler : new Handler(
                            appContext.getMainLooper());
        }

        @Override
        protected void done() {
            LOGGER.debug("The future has completed");
            if (callback != null) {
                /*
                 * Post an invocation of the callback with this future
                 */
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.run(WorkflowFutureTask.this);
                    }
                });
            }
        }

    }

    /**
     * This is a callback interface for use with a {@link WorkflowTask}.  Applications
     * may create an implementation of this task to handle the result of a workflow
     * execution.  By default this callback will be executed on the main thread (i.e. the
     * same thread that runs the GUI), unless a different handler was supplied.
     *
     */
    public interface WorkflowCallback {

        /**
         * This method will be invoked through the task's handler (by default on the
         * main thread) when an associated workflow has completed.
         * 
         * @param future
         *            The future for which this work has completed.  Its
         *            {@link WorkflowResult} can be retrieved using {@link Future#get()}.
         *            If the workflow threw an exception, the result has code
         *            {@link WorkflowResult#FAIL} and describes that exception.
         */
        public void run(Future<WorkflowResult> future);

    }

}
