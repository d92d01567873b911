/*
 * Dispatches package add, replace and remove events for other apps to BackgroundController. The
 * operation travels as an Operation ordinal and the package name as a string. Events naming this
 * app's own package are logged and dropped before dispatch. ADD and REPLACE both trigger
 * updateAfterPackageChange, REMOVE triggers updateAfterPackageRemove, and UNDEFINED only logs a
 * warning.
 */
package com.htc.cs.dm.workflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.dm.controller.BackgroundController;
import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageUpdateWorkflow extends CoreWorkflow {

	public static final String ARGS_KEY_OP = "operation";
	public static final String ARGS_KEY_PACKAGE_NAME = "packageName";
	
	/**
	 * Ordinals are sent in args, so the order of these constants is part of the format callers
	 * rely on.
	 */
	public enum Operation {

		UNDEFINED,
		
		ADD,
		
		REPLACE,

		REMOVE;
	}
	private static final Logger LOGGER = LoggerFactory.getLogger(PackageUpdateWorkflow.class);

	/**
	 * A null context is rejected before the lock; only the first context creates the instance.
	 */
	public static PackageUpdateWorkflow get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (PackageUpdateWorkflow.class) {
			if (sInstance == null) {
				sInstance = new PackageUpdateWorkflow(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	private static PackageUpdateWorkflow sInstance = null;
	
	private PackageUpdateWorkflow(Context context) {
		super(context);
	}
	
	/** {@inheritDoc} */
	@Override
	public WorkflowResult call(Context context, Bundle args) throws DMClientException {
		
		onUpdate(context, args);
		return WorkflowResult.EMPTY;
	}
	
	private void onUpdate(Context context, Bundle args) throws DMClientException {
		
		// A missing key decodes to UNDEFINED; e.g. 2 decodes to REPLACE.
		int opCodeOrdinal = args.getInt(ARGS_KEY_OP, Operation.UNDEFINED.ordinal());
		Operation opCode = Operation.values()[opCodeOrdinal];
		
		String targetPackageName = args.getString(ARGS_KEY_PACKAGE_NAME);
		String myPackageName = context.getPackageName();
		
		LOGGER.info("==================================================");
		LOGGER.info("Package update: package={}, operation={}", targetPackageName, opCode);
		LOGGER.info("==================================================");
		
		// TextUtils.equals treats two nulls as equal, while a null name compared with this app's
		// name is unequal and goes on to the switch. Own-package events return here whatever the
		// operation, even UNDEFINED.
		if (TextUtils.equals(myPackageName, targetPackageName)) {
			
			LOGGER.info("Ignoring operation {} for DM client.", opCode);
			return;
		}
		
		switch (opCode) {
		
		// Example: operation=1 (ADD) with package "com.example.app" calls
		// updateAfterPackageChange("com.example.app").
		case ADD:
			BackgroundController.get(appContext).updateAfterPackageChange(targetPackageName);
			break;
			
		case REPLACE:
			BackgroundController.get(appContext).updateAfterPackageChange(targetPackageName);
			break;
			
		case REMOVE:
			BackgroundController.get(appContext).updateAfterPackageRemove(targetPackageName);
			break;
			
		default: {
			LOGGER.warn("Unknown operation code: {}", opCode);
			
			break;
		}
		}
	}
}
