/*
 * Reacts to a connectivity change. call requires the broadcast Intent under BUNDLE_KEY_INTENT and
 * logs a description of it at debug level. It then checks whether a network is connected. Only
 * when one is does it log the active network, if debug is on, and pass the whole args bundle to
 * BackgroundController.update. On disconnection nothing further happens. One instance is shared
 * through get.
 */
package com.htc.cs.dm.workflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.StringBuilderPrinter;

import com.htc.cs.dm.controller.BackgroundController;
import com.htc.cs.env.NetworkEnv;
import com.htc.cs.util.IntentUtils;
import com.htc.cs.util.NetworkUtils;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkChangeWorkflow extends CoreWorkflow {
	
	/**
	 * Key under which callers must place the network change Intent as a Parcelable.
	 */
	public static final String BUNDLE_KEY_INTENT = "networkChangeIntent";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkChangeWorkflow.class);

	public static NetworkChangeWorkflow get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (NetworkChangeWorkflow.class) {
			if (sInstance == null) {
				sInstance = new NetworkChangeWorkflow(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	private static NetworkChangeWorkflow sInstance = null;
	
	private NetworkChangeWorkflow(Context context) {
		super(context);
	}
	
	/** {@inheritDoc} */
	@Override
	public WorkflowResult call(Context context, Bundle args) throws Exception {
		
		onNetworkChange(context, args);
		
		return WorkflowResult.EMPTY;
	}
	
	private void onNetworkChange(Context context, Bundle args) {
		
		Intent networkChangeIntent = args.getParcelable(BUNDLE_KEY_INTENT);
		if (networkChangeIntent == null) {
			// Thrown before any logging or update, so a caller that omits the Intent gets an
			// exception out of call.
			throw new IllegalArgumentException("No network change Intent!");
		}
		
		describeNetworkChange(appContext, networkChangeIntent);
		
		// Connectivity is read from NetworkEnv at this moment rather than taken from the Intent's
		// extras.
		final boolean isNetworkAvailable = NetworkEnv.get(context).isNetworkConnected();
		
		LOGGER.info("==================================================");
		LOGGER.info("NetworkChange: networkAvailable={}", isNetworkAvailable);
		LOGGER.info("==================================================");
		if (isNetworkAvailable) {
			
			// Describing the active network is skipped unless debug logging is enabled.
			if (LOGGER.isDebugEnabled()) {
				describeActiveNetwork(appContext);
			}
			
			// args still contains the Intent, so it reaches the update as well.
			BackgroundController.get(appContext).update(args);
		}
	}
	
	private void describeNetworkChange(Context context, Intent networkChangeIntent) {
		// Collects the text written through the StringBuilderPrinter and logs it as one debug
		// message.
		StringBuilder sb = new StringBuilder();
		StringBuilderPrinter sbPrinter = new StringBuilderPrinter(sb);
		IntentUtils.describeNetworkChange(context, networkChangeIntent, sbPrinter);
		
		LOGGER.debug("{}", sb);
	}
	
	private void describeActiveNetwork(Context context) {
		StringBuilder sb = new StringBuilder();
		StringBuilderPrinter sbPrinter = new StringBuilderPrinter(sb);
		NetworkUtils.describeActiveNetwork(context, sbPrinter);
		
		LOGGER.debug("{}", sb);
	}
}
