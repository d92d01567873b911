/*
 * Runs the get-config service call: it takes an app ID and an options bundle from the workflow
 * arguments and passes them to the controller's getConfig. The bundle that getConfig returns
 * becomes the successful result, and the inherited invokeServiceMethod maps any DMException to an
 * error result.
 */
package com.htc.cs.dm.config.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.controller.ConfigManagerController;

public class ConfigManagerServiceGetConfigWorkflow extends ConfigManagerServiceWorkflow {

	/** ARG: appID. */
	static final String WORKFLOW_ARG_APP_ID  = "appID";
	/** ARG: options. */
	static final String WORKFLOW_ARG_OPTIONS = "options";
	
	// singleton
	
	private static ConfigManagerServiceGetConfigWorkflow sInstance = null;

	/**
	 * The first call creates the single shared instance under the class lock; contexts passed in
	 * later calls are not used.
	 */
	public static ConfigManagerServiceGetConfigWorkflow get(Context context) {
		synchronized (ConfigManagerServiceGetConfigWorkflow.class) {
			if (sInstance == null) {
				sInstance = new ConfigManagerServiceGetConfigWorkflow(context);
			}
			return sInstance;
		}
	}
	
	public ConfigManagerServiceGetConfigWorkflow(Context context) {
			super(context);
	}

	@Override
	protected Bundle doServiceMethod(Context context, Bundle args) throws DMException {
		// Bundle getters return null for an absent key, so either value may be null; both go to
		// the controller unchecked.
		String appID = args.getString(WORKFLOW_ARG_APP_ID);
		Bundle options = args.getBundle(WORKFLOW_ARG_OPTIONS);
		return ConfigManagerController.get(context).getConfig(appID, options);
	}
}
