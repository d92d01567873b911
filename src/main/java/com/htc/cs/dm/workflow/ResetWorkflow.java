/*
 * Resets the client and then updates it, through one lazily created instance shared by every
 * caller of get.
 */
package com.htc.cs.dm.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.controller.BackgroundController;
import com.htc.cs.util.workflow.CoreWorkflow;
import com.htc.cs.util.workflow.WorkflowResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reset the whole client and run an update. */
public class ResetWorkflow extends CoreWorkflow {
  
  private static final Logger LOGGER  = LoggerFactory.getLogger(ResetWorkflow.class);
  
  private static ResetWorkflow sInstance = null;

  /**
   * Synchronizing on the class means concurrent first calls create only one instance; later
   * callers get that instance whatever context they pass.
   */
  public static ResetWorkflow get(Context context) {
    if(context == null) {
      throw new IllegalArgumentException("context is null");
    }
    synchronized(ResetWorkflow.class) {
      if (sInstance == null) {
        sInstance = new ResetWorkflow(context);
        LOGGER.debug("Created new instance: {}", sInstance);
      }
      return sInstance;
    }    
  }

  private ResetWorkflow(Context context) {
    super(context);
  }

  @Override
  public WorkflowResult call(Context context, Bundle args) {
    onReset(args);
    return WorkflowResult.EMPTY;
  }

  /**
   * Order matters: update runs only after reset returns and gets the same bundle, so an exception
   * thrown by reset skips the update.
   */
  private void onReset(Bundle args) {
    LOGGER.info("==================================================");
    LOGGER.info("Reset and update...");
    LOGGER.info("==================================================");
    BackgroundController.get(appContext).reset(args);
    BackgroundController.get(appContext).update(args);
  }

}
