/*
 * Singleton workflow whose call logs a refresh-configuration marker at info level and returns an
 * empty result.
 */
package com.htc.cs.dm.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshConfigurationWorkflow extends CoreWorkflow {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RefreshConfigurationWorkflow.class);

	/**
	 * A null context is rejected before the lock; later calls get the instance built from the
	 * first context.
	 */
	public static RefreshConfigurationWorkflow get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (RefreshConfigurationWorkflow.class) {
			if (sInstance == null) {
				sInstance = new RefreshConfigurationWorkflow(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	private static RefreshConfigurationWorkflow sInstance = null;
	
	private RefreshConfigurationWorkflow(Context context) {
		super(context);
	}
	
	/** {@inheritDoc} */
	@Override
	public WorkflowResult call(Context context, Bundle args) throws Exception {
		
		// Returns WorkflowResult.EMPTY once the log call completes; no data is added to the
		// result.
		doRefreshConfiguration(args);
		return WorkflowResult.EMPTY;
	}
	
	private void doRefreshConfiguration(Bundle args) throws DMClientException {
		
		LOGGER.info("=== Refresh Configuration");
	}
}
