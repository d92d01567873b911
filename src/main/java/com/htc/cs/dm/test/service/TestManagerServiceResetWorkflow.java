/*
 * Test-API service method that resets data-management state from a nested options bundle.
 * doServiceMethod reads two flags and builds a reset bundle that names a HARD reset type only when
 * asked. With clear-only set it calls BackgroundController.reset directly; otherwise it runs the
 * full ResetWorkflow, which the log text describes as clearing and then initializing. Instances
 * are shared through get.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.controller.BackgroundController;
import com.htc.cs.dm.test.TestManager;
import com.htc.cs.dm.workflow.ResetWorkflow;
import com.htc.cs.util.model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestManagerServiceResetWorkflow extends TestManagerServiceWorkflow {

	private static final Logger LOGGER = LoggerFactory.getLogger(TestManagerServiceResetWorkflow.class);

	/**
	 * Key for the nested options bundle; doServiceMethod reads it without a null check, so args
	 * must contain it.
	 */
	static final String WORKFLOW_ARG_OPTIONS = "options";
	
	/**
	 * Lazily creates the shared instance under the class lock; only the first caller's context is
	 * used and later contexts are ignored.
	 */
	public static TestManagerServiceResetWorkflow get(Context context) {
		synchronized (TestManagerServiceResetWorkflow.class) {
			if (sInstance == null) {
				sInstance = new TestManagerServiceResetWorkflow(context);
			}
			return sInstance;
		}
	}
	private static TestManagerServiceResetWorkflow sInstance;

	public TestManagerServiceResetWorkflow(Context context) {
		super(context);
	}

	@Override
	protected Bundle doServiceMethod(Context context, Bundle args) {
		
		Bundle options = args.getBundle(WORKFLOW_ARG_OPTIONS);	
		// Defaults to true, so an options bundle with neither flag set takes the clear-only path
		// with a soft reset.
		boolean clearOnly = options.getBoolean(TestManager.OPTIONS_RESET_CLEAR_ONLY, true);
		
		// Stays empty unless hard is requested; e.g. hard=false and clearOnly=true passes an empty
		// bundle to reset.
		Bundle resetOptions = new Bundle();
		boolean resetHard = options.getBoolean(TestManager.OPTIONS_RESET_HARD, false );
		if (resetHard){
			resetOptions.putInt(Model.RESET_TYPE_ARG, Model.ResetType.HARD.ordinal());
		}
				
		if (clearOnly) {
			if (resetHard) {
				LOGGER.debug("resetDM: clear all data...");
			} else {
				LOGGER.debug("resetDM: clear data...");
			}
			BackgroundController.get(context).reset(resetOptions);
		} else {
			if (resetHard) {
				LOGGER.debug("resetDM: clear all data and initialize...");
			} else {
				LOGGER.debug("resetDM: clear data and initialize...");
			}
			ResetWorkflow.get(context).call(context, resetOptions);
		}
		return Bundle.EMPTY;
	}
}
