/*
 * Base for test-API service methods. invokeServiceMethod logs the call, runs the subclass's
 * doServiceMethod and turns the outcome into a WorkflowResult. A returned bundle becomes the data
 * of an OK result. A TestApiException becomes a result whose code is the exception's op code and
 * whose data holds a message under ServiceTask's error key. Other exceptions are not caught here
 * and propagate.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.test.TestApiException;
import com.htc.cs.util.service.ServiceTask;
import com.htc.cs.util.service.ServiceWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test API service methods
 */
public abstract class TestManagerServiceWorkflow extends ServiceWorkflow {

	private static final Logger LOGGER = LoggerFactory.getLogger(TestManagerServiceWorkflow.class);
	
	protected TestManagerServiceWorkflow(Context context) {
		super(context);
	}
	
	/**
	 * Subclasses report expected failures by throwing TestApiException rather than by returning a
	 * special bundle.
	 */
	protected abstract Bundle doServiceMethod(Context context, Bundle args) throws TestApiException;
	
	/** {@inheritDoc} */
	@Override
	protected WorkflowResult invokeServiceMethod(Context context, Bundle args) {		

		
		LOGGER.info("*** Invoke: {}, args={}", getClass().getName(), args);
		
		WorkflowResult result;
		try {
			result = new WorkflowResult(WorkflowResult.OK, doServiceMethod(context, args));

		} catch (TestApiException ex) {
			LOGGER.trace("Test API exception", ex);

			// The exception's op code replaces OK as the result code, so callers can tell the kind
			// of failure.
			int opCode = ex.getOpCode();
			
			String message = buildErrorMessage(ex);
			
			Bundle errorData = new Bundle();
			errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, message);	
			
			result = new WorkflowResult(opCode, errorData);
		}
		return result;
	}
	
}
