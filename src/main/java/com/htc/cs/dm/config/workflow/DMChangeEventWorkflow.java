/*
 * Handles one change event passed in the workflow arguments and dispatches on its runtime type. A
 * config change updates the config representation held by CoreConfigModel, and an authorization
 * change updates the authorization representation. Any other event type is only logged. When the
 * call returns normally the result is always WorkflowResult.EMPTY, so a caller learns of a failure
 * only through a thrown exception.
 */
package com.htc.cs.dm.config.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.config.AuthorizationChangeEvent;
import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigChangeEvent;
import com.htc.cs.dm.config.model.CoreConfigModel;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies config and authorization change events to the config model.
 */
public class DMChangeEventWorkflow extends CoreWorkflow {

	/** Change Event. */
	public static final String ARG_CHANGE_EVENT  = "changeEvent";

	private static final Logger LOGGER = LoggerFactory.getLogger(DMChangeEventWorkflow.class);
	
	// singleton
	//
	private static DMChangeEventWorkflow sInstance = null;

	/**
	 * A null context is rejected before the lock is taken; the first valid context builds the
	 * single shared instance, and later contexts are not used.
	 */
	public static DMChangeEventWorkflow get(Context context) {
		if (context == null) throw new IllegalArgumentException("context is null");
		synchronized (DMChangeEventWorkflow.class) {
			if (sInstance == null) {
				sInstance = new DMChangeEventWorkflow(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}

	// ********************************************************************************************************************
	
	private DMChangeEventWorkflow(Context context) {
		super(context);
	}
	
	// ********************************************************************************************************************
	
	@Override
	public WorkflowResult call(Context context, Bundle args) throws Exception {
		// getParcelable returns null when the key is missing, and that case becomes an
		// IllegalArgumentException rather than a silent no-op.
		ChangeEvent event = args.getParcelable(ARG_CHANGE_EVENT);
		if (event == null) {
			throw new IllegalArgumentException("No change event in workflow arguments!");
		}
		if (event instanceof ConfigChangeEvent) {
			LOGGER.debug("Processing config change event: {}", event);
			CoreConfigModel model = CoreConfigModel.get(context);
			model.updateConfigRepresentationFromChangeEvent(context, (ConfigChangeEvent)event);
		}
		else if (event instanceof AuthorizationChangeEvent) {
			LOGGER.debug("Processing authorization change event: {}", event);
			CoreConfigModel.get(context).updateAuthorizationRepresentationFromChangeEvent(context, (AuthorizationChangeEvent)event);
		}
		else {
			// An unknown type is not treated as an error: the event is dropped and EMPTY is still
			// returned.
			LOGGER.debug("Ignoring unknown change event type: {} ({})", event, event.getClass().getName());
		}
		return WorkflowResult.EMPTY;
	}

}
