/*
 * Runs a full refresh through one process-wide instance: get lazily creates it under the class
 * lock, and call logs a banner, hands the argument bundle to BackgroundController's refresh and
 * returns an empty result.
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

public class RefreshWorkflow extends CoreWorkflow {

  private static final Logger   LOGGER    = LoggerFactory.getLogger(RefreshWorkflow.class);

  private static RefreshWorkflow sInstance = null;

  /**
   * A null context is rejected before locking; once the instance exists, later calls return it and
   * use their own context only for that null check.
   */
  public static RefreshWorkflow get(Context context) {
    if(context == null) {
      throw new IllegalArgumentException("context is null");
    }
    synchronized(RefreshWorkflow.class) {
      if (sInstance == null) {
        sInstance = new RefreshWorkflow(context);
        LOGGER.debug("Created new instance: {}", sInstance);
      }
      return sInstance;
    }    
  }

  private RefreshWorkflow(Context context) {
    super(context);
  }

  /**
   * The context parameter is not used; the controller is reached through the inherited appContext,
   * and a DMClientException from refresh propagates with no result returned.
   */
  @Override
  public WorkflowResult call(Context context, Bundle args) throws DMClientException {
    onRefresh(args);
    return WorkflowResult.EMPTY;
  }
  
  private void onRefresh(Bundle args) throws DMClientException {
    LOGGER.info("==================================================");
    LOGGER.info("Refresh all...");
    LOGGER.info("==================================================");
    BackgroundController.get(appContext).refresh(args);
  }

}
