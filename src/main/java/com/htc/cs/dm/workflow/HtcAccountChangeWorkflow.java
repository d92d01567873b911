/*
 * Handles account change events. The operation arrives in args as an Operation ordinal and is
 * decoded and logged. For ADD or REMOVE, the whole args bundle is passed to
 * BackgroundController.update. UNDEFINED, which is also the value when no operation is given, only
 * logs a warning. A single instance is shared through get.
 */
package com.htc.cs.dm.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.controller.BackgroundController;
import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtcAccountChangeWorkflow extends CoreWorkflow {

	/**
	 * Holds Operation.ordinal() as an int; e.g. 2 decodes to REMOVE.
	 */
	public static final String ARGS_KEY_OP = "operation";
	
	/**
	 * Ordinals are what travel in args, so reordering these constants changes how sent values
	 * decode.
	 */
	public enum Operation {

		UNDEFINED,
		
		ADD,

		REMOVE;
	}
	private static final Logger LOGGER = LoggerFactory.getLogger(HtcAccountChangeWorkflow.class);

	/**
	 * A null context is rejected before locking; later contexts do not replace the first instance.
	 */
	public static HtcAccountChangeWorkflow get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (HtcAccountChangeWorkflow.class) {
			if (sInstance == null) {
				sInstance = new HtcAccountChangeWorkflow(context);
				LOGGER.debug("Created new instance: {}", sInstance);
			}
			return sInstance;
		}
	}
	private static HtcAccountChangeWorkflow sInstance = null;
	
	private HtcAccountChangeWorkflow(Context context) {
		super(context);
	}
	
	/** {@inheritDoc} */
	@Override
	public WorkflowResult call(Context context, Bundle args) throws DMClientException {

		onChange(context, args);
		return WorkflowResult.EMPTY;
	}
	
	private void onChange(Context context, Bundle args) throws DMClientException {
		
		// A missing key yields 0, which is UNDEFINED.
		int opCodeOrdinal = args.getInt(ARGS_KEY_OP, Operation.UNDEFINED.ordinal());
		Operation opCode = Operation.values()[opCodeOrdinal];
		
		LOGGER.info("==================================================");
		LOGGER.info("HTC account change: operation={}", opCode);
		LOGGER.info("==================================================");
		switch (opCode) {
		
		// ADD falls through into REMOVE, so both make the same update call with the full args.
		case ADD:
			
		case REMOVE:
			BackgroundController.get(appContext).update(args);
			break;
			
		default: {
			LOGGER.warn("Unknown operation code: {}", opCode);
			
			break;
		}
		}
	}
}
