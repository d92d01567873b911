/*
 * Runs an update through BackgroundController from a single lazily created instance, and labels
 * the log banner with an optional reason taken from the argument bundle.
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

public class UpdateWorkflow extends CoreWorkflow {
  
  /**
   * Bundle key for the text shown in the log banner; it is only logged here, and the whole bundle
   * still goes to the controller.
   */
  public static final String WORKFLOW_ARG_REASON = "reason";

  private static final Logger LOGGER  = LoggerFactory.getLogger(UpdateWorkflow.class);

  private static UpdateWorkflow sInstance = null;

  public static UpdateWorkflow get(Context context) {
    if(context == null) {
      throw new IllegalArgumentException("context is null");
    }
    synchronized(UpdateWorkflow.class) {
      if (sInstance == null) {
        sInstance = new UpdateWorkflow(context);
        LOGGER.debug("Created new instance: {}", sInstance);
      }
      return sInstance;
    }    
  }

  private UpdateWorkflow(Context context) {
    super(context);
  }

  @Override
  public WorkflowResult call(Context context, Bundle args) throws DMClientException {
    onUpdate(args);
    return WorkflowResult.EMPTY;
  }
  
  private void onUpdate(Bundle args) throws DMClientException {
    // args must not be null; when the key is absent or holds null, Bundle.getString returns
    // "Update", so the banner reads "Update...", while a reason of "Nightly" gives "Nightly...".
    String reason = args.getString(WORKFLOW_ARG_REASON, "Update");
    LOGGER.info("==================================================");
    LOGGER.info("{}...", reason);
    LOGGER.info("==================================================");
    BackgroundController.get(appContext).update(args);
  }

}
