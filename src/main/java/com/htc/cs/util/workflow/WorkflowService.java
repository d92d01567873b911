package com.htc.cs.util.workflow;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link WorkflowService} is an mechanism for executing a named workflow in the 
 * background.  Applications can define workflows and invoke 
 * {@link WorkflowService#startLocalWorkflow(Context, Class)} to execute this code in 
 * the workflow service.  Workflows must implement the {@link Workflow} interface and
 * return an instance to be executed when the static {@code get} method is called.  The  
 * {@code get} method will be called using reflection and must have the following
 * signature:
 * 
 * public static {workflow class} get(Context context);
 * 
 * The resulting workflow will have its {@code call} method invoked on a background thread.
 *  
 * @see WorkflowService#startLocalWorkflow(Context, Class, android.os.Bundle, ResultReceiver)
 *
 */
public class WorkflowService extends IntentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowService.class);

    private static final String WORKFLOW_CLASS_NAME_EXTRA_KEY = "workflowClassName";

    private static final String WORKFLOW_RESULT_RECEIVER_EXTRA_KEY = "workflowResultReceiver";

    private static final String WORKFLOW_ARGS_BUNDLE_EXTRA_KEY = "workflowArgs";

    private static final String EXECUTE_WORKFLOW_ACTION = "com.htc.cs.action.EXECUTE_WORKFLOW";

    /**
     * Convenience method for starting a local workflow.  The workflow will execute
     * asynchronously.
     * 
     * @param context
     *            An application context.  This will be used as a context to
     *            call {@link Context#startService(Intent)}.
     * @param workflowClass
     *            The workflow class to invoke.
     * @see WorkflowService#startLocalWorkflow(Context, Class, android.os.Bundle, ResultReceiver) 
     */
    public static void startLocalWorkflow(Context context,
            Class<? extends Workflow> workflowClass) {
        startLocalWorkflow(context, workflowClass, null, null);
    }

    /**
     * Convenience method for starting a local workflow.  The workflow will execute
     * asynchronously.
     * 
     * @param context
     *            An application context.  This will be used as a context to
     *            call {@link Context#startService(Intent)}.
     * @param workflowClass
     *            The workflow class to invoke.
     * @param args
     *            Any arguments to the workflow.
     * @see WorkflowService#startLocalWorkflow(Context, Class, android.os.Bundle, ResultReceiver) 
     */
    public static void startLocalWorkflow(Context context,
            Class<? extends Workflow> workflowClass, Bundle args) {
        startLocalWorkflow(context, workflowClass, args, null);
    }

    /**
     * Start the named workflow.  The workflow will execute asynchronously.  If a 
     * non-null result receiver is supplied, it will be notified on completion of
     * the workflow.
     * 
     * @param context
     *            An application context.  This will be used as a context to
     *            call {@link Context#startService(Intent)}.
     * @param workflowClass
     *            The workflow class to invoke.
     * @param args
     *            Any arguments to the workflow.
     * @param resultReceiver
     *            A result receiver to notify on completion of the workflow.
     */
    public static void startLocalWorkflow(Context context,
            Class<? extends Workflow> workflowClass, Bundle args, ResultReceiver resultReceiver) {
        Intent workflowIntent = getStartLocalWorkflowIntent(context, workflowClass, args, 
                resultReceiver);
        LOGGER.info("Start local workflow: class=[{}] args=[{}]", workflowClass.getName(),
                args);
        // startService returns null when no matching service can be found, typically because
        // WorkflowService is not declared in the manifest.
        if (context.startService(workflowIntent) == null) {
            throw new IllegalStateException("Unable to start local workflow service.  Have you registered a service receiver?");
        }
    }

    /**
     * Return an intent for starting a workflow.
     * 
     * @param context
     *            An application context.
     * @param workflowClass
     *            The workflow class to invoke.
     * @param args
     *            Any arguments.
     * @return An intent for starting the workflow.
     * @see #getStartLocalWorkflowIntent(Context, Class, Bundle, ResultReceiver)
     */
    public static Intent getStartLocalWorkflowIntent(Context context,
            Class<? extends Workflow> workflowClass, Bundle args) {
        return getStartLocalWorkflowIntent(context, workflowClass, args, null);
    }

    /**
     * Return an intent for starting a workflow.
     * 
     * @param context
     *            An application context.  This will be used as a context for
     *            building the intent.
     * @param workflowClass
     *            The workflow class to invoke.
     * @param args
     *            Any arguments.
     * @param resultReceiver
     *            A result receiver that will be notified on completion of the 
     *            workflow.
     * @return An intent for starting the workflow.
     */
    public static Intent getStartLocalWorkflowIntent(Context context,
            Class<? extends Workflow> workflowClass, Bundle args, ResultReceiver resultReceiver) {
        // Only the class name goes into the intent, because a Class object cannot be stored as an
        // extra; getWorkflow resolves the name again.
        return getStartWorkflowIntent(context, true, workflowClass.getName(), args, resultReceiver);
    }

    private static Intent getStartWorkflowIntent(Context context, boolean local,
            String workflowClassName, Bundle args, ResultReceiver resultReceiver) {
        Intent workflowIntent = new Intent();
        if (local) {
            // Only local intents get an explicit component. Without it, delivery depends on the
            // action being resolved to a service.
            workflowIntent.setClass(context, WorkflowService.class);
        }
        workflowIntent.setAction(EXECUTE_WORKFLOW_ACTION);
        workflowIntent.putExtra(WORKFLOW_CLASS_NAME_EXTRA_KEY, workflowClassName);
        workflowIntent.putExtra(WORKFLOW_ARGS_BUNDLE_EXTRA_KEY,
                (args != null) ? args : Bundle.EMPTY);
        if (resultReceiver != null) {
            workflowIntent.putExtra(WORKFLOW_RESULT_RECEIVER_EXTRA_KEY, resultReceiver);
        }
        workflowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return workflowIntent;
    }

    public WorkflowService() {
        super("Workflow Service");
        // Redelivery means that if the process dies while a workflow runs, the same intent is
        // delivered again. A workflow may therefore run more than once for a single start request.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOGGER.info("Starting workflow service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOGGER.info("Stopping workflow service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGGER.debug("Received workflow service command: intent={}, flags={}, startID={}",
                intent, flags,
                startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LOGGER.debug("Handling workflow service intent.");
        String action = intent.getAction();
        // Everything is caught so that one bad intent does not end the worker thread or crash the
        // process. The caller gets no failure report from this path.
        try {
            if (EXECUTE_WORKFLOW_ACTION.equals(action)) {
                LOGGER.debug("Processing workflow service intent: action={}",
                        action);
                String workflowClassName = intent.getStringExtra(WORKFLOW_CLASS_NAME_EXTRA_KEY);
                Bundle workflowArgs = intent
                        .getParcelableExtra(WORKFLOW_ARGS_BUNDLE_EXTRA_KEY);
                ResultReceiver workflowResultReceiver = intent
                        .getParcelableExtra(WORKFLOW_RESULT_RECEIVER_EXTRA_KEY);
                executeWorkflow(workflowClassName, workflowArgs, workflowResultReceiver);
            } else {
                LOGGER.error("Unknown workflow service action: {}", action);
            }
        } catch (Throwable th) {
            // Just log uncaught exceptions.. no one else will do anything with them
            LOGGER.error("Uncaught throwable whilst attempting to process workflow service intent", th);
        }
    }

    private void executeWorkflow(String workflowClassName, Bundle workflowArgs,
            ResultReceiver resultReceiver) {
        // A null or empty class name is rejected before any lookup.
        if (TextUtils.isEmpty(workflowClassName)) {
            throw new IllegalArgumentException("Must specify a workflow name!");
        }
        if (workflowArgs == null) {
            workflowArgs = Bundle.EMPTY;
        }
        /*
         * Find the workflow implementation class
         */
        long t1 = SystemClock.uptimeMillis();
        // A missing class or get method, or an exception from get, becomes a FAIL result like a
        // failing workflow, so the result receiver still hears of it.
        Workflow workflow = null;
        WorkflowResult workflowResult = null;
        try {
            workflow = getWorkflow(workflowClassName);
            /*
             * Execute the workflow
             */
            LOGGER.info("Executing workflow: workflow=[{}] args=[{}]", workflow, workflowArgs);
            // The service instance is the Context given to the workflow, and the call runs on the
            // service's worker thread.
            workflowResult = workflow.call(WorkflowService.this, workflowArgs);
            /*
             * Sanity check..
             */
            if (workflowResult == null) {
                workflowResult = WorkflowResult.EMPTY;
            }
            LOGGER.info("Workflow complete: workflow=[{}]", workflow);
        } catch (Throwable th) {
            /*
             * Convert a throwable into a workflow result.
             */
            LOGGER.warn("Uncaught throwable executing workflow [{}]", workflow, th);
            // Any throwable, including Errors, becomes a FAIL result, so the receiver is still
            // notified.
            workflowResult = WorkflowResult.buildWorkflowResultFromThrowable(th);
        }
        long t2 = SystemClock.uptimeMillis();
        // uptimeMillis stops during deep sleep, so this elapsed time excludes time the device
        // slept.
        long dt = t2 - t1;
        LOGGER.debug("Elapsed time for workflow [{}]: {} ms", workflow, dt);
        if (resultReceiver != null) {
            LOGGER.debug("Sending result for workflow [{}]: code={}, data={}", workflow,
                    workflowResult.getResultCode(), workflowResult.getResultData());
            // Only the code and bundle reach the receiver. The bundle may be the shared
            // Bundle.EMPTY.
            resultReceiver.send(workflowResult.getResultCode(), workflowResult.getResultData());
        }
    }

    private Workflow getWorkflow(String workflowClassName) {
        Class<?> workflowClass = null;
        /*
         * First try to get the class define by the workflow class name
         */
        try {
            // The class is resolved by name with this class's loader, so it must be loadable
            // inside the service's process. Renaming a workflow class breaks any intent still
            // waiting for redelivery.
            workflowClass = Class.forName(workflowClassName);
        } catch (ClassNotFoundException ex) {
            LOGGER.error("Workflow class [{}] not found", workflowClassName);
            throw new IllegalStateException("Workflow class [" + workflowClassName
                    + "] not found", ex);
        }
        /*
         * Use reflection to find the static get(Context context) method and invoke
         * it to return the workflow instance.
         */
        Method getMethod = null;
        Object workflow = null;
        try {
            // getMethod finds only public methods whose single parameter is declared exactly as
            // Context, so a get(Activity) overload will not match.
            getMethod = workflowClass.getMethod("get", Context.class);
        } catch (NoSuchMethodException ex) {
            LOGGER.error("Workflow class [{}] has no static get(Context) method", workflowClass);
            throw new IllegalStateException("Workflow class [" + workflowClassName
                    + "] has no static get(Context) method", ex);
        }
        try {
            // The null target assumes get is static. The service itself is passed as the Context.
            workflow = getMethod.invoke(null, this);
        } catch (IllegalArgumentException ex) {
            LOGGER.error("Invoking workflow static method [{}]: illegal argument", getMethod);
            throw new IllegalStateException("Invoking workflow static method [" + getMethod
                    + "]: illegal argument", ex);
        } catch (IllegalAccessException ex) {
            LOGGER.error("Invoking workflow static method [{}]: illegal access", getMethod);
            throw new IllegalStateException("Invoking workflow static method [" + getMethod
                    + "]: illegal access", ex);
        } catch (InvocationTargetException ex) {
            // InvocationTargetException wraps whatever get itself threw; it is kept as the cause.
            LOGGER.error("The workflow static method [{}] raised an exception: {}", getMethod, ex);
            throw new IllegalStateException("The workflow static method [" + getMethod
                    + "] raised an exception", ex);
        } catch (SecurityException ex) {
            LOGGER.error("Invoking workflow static method [{}]: security exception", getMethod);
            throw new IllegalStateException("Invoking workflow static method [" + getMethod
                    + "]: security exception", ex);
        }
        // This checks the class, not the object get returned. A non-Workflow return value fails at
        // the cast with ClassCastException. A null return is passed on, and the call in
        // executeWorkflow then throws NullPointerException, which becomes a FAIL result.
        if (Workflow.class.isAssignableFrom(workflowClass)) {
            return (Workflow) workflow;
        } else {
            throw new IllegalStateException("Workflow class [" + workflowClass.getName()
                    + "] does not implement the [" + Workflow.class.getName() + "] interface.");
        }
    }

}
