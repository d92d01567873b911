/*
 * Workflow run after device boot. call logs a banner, then asks BackgroundController to run its
 * after-boot update using the appContext field inherited from CoreWorkflow, and returns an empty
 * result. One shared instance is created lazily through get.
 */
package com.htc.cs.dm.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.controller.BackgroundController;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootCompletedWorkflow extends CoreWorkflow {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BootCompletedWorkflow.class);

	/**
	 * A null context is rejected before the lock; the instance is built from the first caller's
	 * context only.
	 */
	public static BootCompletedWorkflow get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (BootCompletedWorkflow.class) {
			if (sInstance == null) {
				sInstance = new BootCompletedWorkflow(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	private static BootCompletedWorkflow sInstance = null;
	
	private BootCompletedWorkflow(Context context) {
		super(context);
	}
	
	/** {@inheritDoc} */
	@Override
	public WorkflowResult call(Context context, Bundle args) throws Exception {
		
		onBootCompleted(args);
		// Reached only after updateAfterBoot returns; an exception from it propagates out of call.
		return WorkflowResult.EMPTY;
	}
	
	private void onBootCompleted(Bundle args) {
		LOGGER.info("==================================================");
		LOGGER.info("Boot completed");
		LOGGER.info("==================================================");
		
		BackgroundController.get(appContext).updateAfterBoot();
	}
}
