/*
 * Workflow run when this app's own package is replaced. It copies the incoming args and forces a
 * HARD reset type into the copy. It then runs ResetWorkflow synchronously with the inherited
 * appContext and returns an empty result.
 */
package com.htc.cs.dm.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.util.model.Model;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyPackageReplacedWorkflow extends CoreWorkflow {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MyPackageReplacedWorkflow.class);

	/**
	 * A null context is rejected before the lock; the first context builds the shared instance.
	 */
	public static MyPackageReplacedWorkflow get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (MyPackageReplacedWorkflow.class) {
			if (sInstance == null) {
				sInstance = new MyPackageReplacedWorkflow(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	private static MyPackageReplacedWorkflow sInstance = null;
	
	private MyPackageReplacedWorkflow(Context context) {
		super(context);
	}
	
	/** {@inheritDoc} */
	@Override
	public WorkflowResult call(Context context, Bundle args) throws Exception {
		
		onMyPackageReplaced(args);
		
		return WorkflowResult.EMPTY;
	}
	
	private void onMyPackageReplaced(Bundle args) {
		LOGGER.info("==================================================");
		LOGGER.info("My packaged replaced");
		LOGGER.info("==================================================");
		
		// Copies the args so the caller's bundle is not changed by the put below.
		Bundle options = new Bundle(args);
		// Overwrites any reset type already present in args, so this path always requests a HARD
		// reset.
		options.putInt(Model.RESET_TYPE_ARG, Model.ResetType.HARD.ordinal());
		
		// Called inline rather than scheduled, so call returns only after the reset call has
		// returned.
		ResetWorkflow.get(appContext).call(appContext, options);
	}
}
