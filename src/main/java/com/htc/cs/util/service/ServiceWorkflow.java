/*
 * Runs a subclass's service method inside the workflow's call and turns any throwable it raises
 * into a WorkflowResult instead of letting it escape. Each handled exception type maps to one of
 * the ServiceTask error opcodes, and the error bundle carries a readable message under
 * ServiceTask.ERROR_BUNDLE_KEY_MESSAGE. That message comes from buildErrorMessage, which also logs
 * it.
 */
package com.htc.cs.util.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.exception.internal.OperationCanceledException;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow which invokes a service method and converts its exceptions into
 * error results with the matching service operation codes.
 */
public abstract class ServiceWorkflow extends CoreWorkflow {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceWorkflow.class);

	/**
	 * constructor
	 * @param context - app context
	 */
	protected ServiceWorkflow(Context context) {
		super(context);
	}

    @Override
    public WorkflowResult call(Context context, Bundle args) throws Exception {
        WorkflowResult result;

        // The specific catches must stay ahead of the Throwable catch; otherwise every failure
        // would be reported as an internal error.
        try {
            result = invokeServiceMethod(context, args);
        }
        catch (OperationCanceledException ex) {
            LOGGER.trace("Operation canceled exception", ex);
            String errorMessage = buildErrorMessage(ex);
            Bundle errorData = new Bundle();
            errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, errorMessage);
            // Opcode 400 is read by the task side as a cancellation, so the caller's future is
            // cancelled rather than failed.
            result = new WorkflowResult(ServiceTask.ERROR_OPCODE_OPERATION_CANCELED, errorData);
        }
        catch (UnsupportedOperationException ex) {
            LOGGER.trace("UnsupportedOperationException", ex);
            String errorMessage = buildErrorMessage(ex);
            Bundle errorData = new Bundle();
            errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, errorMessage);
            result = new WorkflowResult(ServiceTask.ERROR_OPCODE_UNSUPPORTED_OPERATION, errorData);
        }
        catch (IllegalArgumentException ex) {
            LOGGER.trace("IllegalArgumentException", ex);
            String errorMessage = buildErrorMessage(ex);
            Bundle errorData = new Bundle();
            errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, errorMessage);
            result = new WorkflowResult(ServiceTask.ERROR_OPCODE_BAD_ARGUMENTS, errorData);
          }
        catch (Throwable th) {
            LOGGER.error("Uncaught throwable", th);
            String errorMessage = buildErrorMessage(th);
            Bundle errorData = new Bundle();
            errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, errorMessage);
            result = new WorkflowResult(ServiceTask.ERROR_OPCODE_INTERNAL_ERROR, errorData);
        }

        return result;
    }

	/**
	 * Builds and logs an error message describing the throwable and its cause.
	 * @param th - throwable
	 * @return error msg
	 */
    protected String buildErrorMessage(Throwable th) {
        String message;
        Throwable cause = th.getCause();
        if (cause != null) {
            // Example: IllegalArgumentException("bad id") caused by a NumberFormatException with
            // no message gives "java.lang.IllegalArgumentException: message=[bad id]
            // cause=[java.lang.NumberFormatException]".
            message = String.format("%s: message=[%s] cause=[%s]",
                    th.getClass().getName(),
                    th.getMessage() == null ? th.toString() : th.getMessage(),
                    cause.getMessage() == null ? cause.toString() : cause.getMessage());
        }
        else {
            message = String.format("%s: message=[%s]",
                    th.getClass().getName(), th.getMessage() == null ? th.toString() : th.getMessage());
        }
        // Logged at error level for every mapped exception, cancellations included.
        LOGGER.error(message);
        return message;
    }

    /**
     * A result returned normally is passed through unchanged.
     */
    protected abstract WorkflowResult invokeServiceMethod(Context context, Bundle params);

}
