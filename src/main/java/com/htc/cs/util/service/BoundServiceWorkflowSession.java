package com.htc.cs.util.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service session runs a single service workflow in its own handler thread
 * and sends the workflow result to the caller's responder. All
 * synchronization for a session is confined to a single thread.
 */
public class BoundServiceWorkflowSession extends HandlerThread {

	private static final Logger LOGGER = LoggerFactory.getLogger(BoundServiceWorkflowSession.class);

	/**
	 * Accepts a null responder, in which case workflow results are not delivered to anyone.
	 */
	private BoundServiceResponseProxy responseProxy;
	private Context context;
	private Class<? extends ServiceWorkflow> workflowClass;
	private Bundle workflowArgs;

	/**
	 * session constructor
	 * @param context - the context
	 * @param name - session name
	 * @param workflowClass - the workflow type
	 * @param workflowArgs - args to workflow
	 */
	public BoundServiceWorkflowSession(Context context, String name, Class<? extends ServiceWorkflow> workflowClass, Bundle workflowArgs) {
		this(context, name, workflowClass, workflowArgs, null);
	}

	/**
	 * session constructor
	 * @param context - the context
	 * @param name - session name
	 * @param workflowClass - the workflow type
	 * @param workflowArgs - args to workflow
	 * @param serviceResponse - the callback
	 */
	public BoundServiceWorkflowSession(Context context, String name, Class<? extends ServiceWorkflow> workflowClass, Bundle workflowArgs,
			IServiceResponse serviceResponse) {
		super(name);
		// Built in the constructor, so the death link to the responder exists before the thread
		// starts.
		responseProxy = new BoundServiceResponseProxy(serviceResponse);
		this.context = context;
		this.workflowClass = workflowClass;
		this.workflowArgs = workflowArgs;
	}

	@Override
	public void run() {
		LOGGER.debug("New service workflow session: name={} PID={} TID={}", getName(), android.os.Process.myPid(), android.os.Process.myTid());	
		super.run();
	}

	/**
	 * Starts the handler thread for this session and then employs a client
	 * handler to startup the workflow in the session thread.
	 */
	public void invokeWorkflow() {
		// start() must come first: getLooper() returns null for a thread that has not started, and
		// otherwise blocks until its looper is prepared. A second call throws from start().
		this.start();
		Handler sessionThreadHandler = new Handler(getLooper());
        sessionThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                startWorkflow();
            }
        });
	}

	/**
	 * Executes the workflow in the session thread.
	 */
	private void startWorkflow() {
		// Bound to the session looper so onReceiveResult runs on the session thread, keeping all
		// session state on that one thread.
		Handler sessionThreadHandler = new Handler(this.getLooper());
        final String workflowName = workflowClass.getSimpleName();
        // Uptime excludes deep sleep; e.g. start 1000 and end 1350 logs 350 ms.
        final long startTime = SystemClock.uptimeMillis();
		final ResultReceiver resultReceiver = new ResultReceiver(sessionThreadHandler) {
			@Override
			protected void onReceiveResult(int workflowResultCode, Bundle workflowResultData) {
				LOGGER.debug("Receive workflow result: workflow={} code={} data={}", workflowName, workflowResultCode, workflowResultData);
				long endTime = SystemClock.uptimeMillis();
                long elapsedTime = endTime - startTime;
                LOGGER.debug("Elapsed time for workflow {}: {} ms", workflowName, elapsedTime);
				// Only code 0 is a success; every other code is passed to the responder unchanged
				// as the error code.
				if (workflowResultCode == ServiceTask.OPCODE_SUCCESS) {
					responseProxy.sendResponse(workflowResultData);
				}
				else {
					responseProxy.sendErrorResponse(workflowResultCode, workflowResultData);
				}
                // Stop the session thread looper once the result has been sent.
				quit();
			}			
		};

		// The session thread only quits from onReceiveResult; without a result it keeps running.
		WorkflowService.startLocalWorkflow(context, workflowClass, workflowArgs, resultReceiver);
	}
}
