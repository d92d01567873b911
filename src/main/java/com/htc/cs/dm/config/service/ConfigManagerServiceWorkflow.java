/*
 * Base for service workflows that turns a subclass's doServiceMethod outcome into a
 * WorkflowResult. invokeServiceMethod logs the call and runs doServiceMethod. On success it wraps
 * the returned bundle with WorkflowResult.OK. On failure it builds an error bundle holding a
 * message, plus a reason code and reason JSON for unavailable or unauthorized errors, and pairs
 * that bundle with the matching op code.
 */
package com.htc.cs.dm.config.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.UnauthorizedException;
import com.htc.cs.dm.config.UnavailableException;
import com.htc.cs.util.service.ServiceTask;
import com.htc.cs.util.service.ServiceWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigManagerServiceWorkflow extends ServiceWorkflow {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManagerServiceWorkflow.class);
	
	protected ConfigManagerServiceWorkflow(Context context) {
		super(context);
	}

	@Override
	protected WorkflowResult invokeServiceMethod(Context context, Bundle args) {
		LOGGER.info("*** Invoke: {}, args={}", getClass().getName(), args);
		WorkflowResult result;
		// Only these three exception types are caught; any other exception, such as a runtime
		// exception, propagates out of invokeServiceMethod.
		try {
			result = new WorkflowResult(WorkflowResult.OK, doServiceMethod(context, args));
		}
		catch (UnavailableException uax) {
			LOGGER.trace("Unavailable exception", uax);
			int opCode = uax.getOpCode();
			String errorMessage = uax.getMessage();
			Bundle errorData = new Bundle();
			errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, errorMessage);
			int reasonCode = uax.getReasonCode();
			String reasonJson = uax.getReasonJson();
			errorData.putInt("reasonCode", reasonCode);
			errorData.putString("reasonJson", reasonJson);
			result = new WorkflowResult(opCode, errorData);
		}
		catch (UnauthorizedException uax) {
			LOGGER.trace("Unauthorized exception", uax);
			int opCode = uax.getOpCode();
			String errorMessage = uax.getMessage();
			Bundle errorData = new Bundle();
			errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, errorMessage);
			int authCode = uax.getAuthorizationCode();
			String authDataJson = uax.getAuthorizationDataJson();
			// The authorization code and data are stored under the same reasonCode and reasonJson
			// keys used for unavailable errors, so both cases produce one error bundle layout.
			errorData.putInt("reasonCode", authCode);
			errorData.putString("reasonJson", authDataJson);
			result = new WorkflowResult(opCode, errorData);
		}
		catch (DMException dex) {
			LOGGER.trace("Unknown DMException", dex);
			// Any other DMException loses its own op code: the result always carries
			// ERROR_OPCODE_INTERNAL_ERROR and only the built message.
			String message = buildErrorMessage(dex);
			Bundle errorData = new Bundle();
			errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, message);
			result = new WorkflowResult(ServiceTask.ERROR_OPCODE_INTERNAL_ERROR, errorData);
		}
		return result;
	}

	protected abstract Bundle doServiceMethod(Context context, Bundle args) throws DMException;
}
