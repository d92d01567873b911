/*
 * Turns identity account broadcasts into HtcAccountChangeWorkflow runs. An added account starts
 * the workflow with the ADD operation, and a removed account starts it with REMOVE. Canceled adds
 * and renewed auth tokens are only logged, and any other action or a null intent does nothing. The
 * operation reaches the workflow as an enum ordinal stored in a Bundle under ARGS_KEY_OP.
 */
package com.htc.cs.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.dm.workflow.HtcAccountChangeWorkflow;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityReceiver extends BroadcastReceiver
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityReceiver.class);

    /**
     * Matching uses equals, so each action string must equal the broadcast's action exactly,
     * character for character, or the broadcast falls through every branch and is ignored.
     */
    private static final String ACTION_ACCOUNT_ADDED   = "com.htc.cs.identity.ADD_ACCOUNT_COMPLETED";
    private static final String ACTION_ACCOUNT_REMOVED = "com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED";
    private static final String ACTION_ADD_ACCOUNT_CANCELED = "com.htc.cs.identity.ADD_ACCOUNT_CANCELED";
    private static final String ACTION_AUTH_TOKEN_RENEWED = "com.htc.cs.identity.AUTH_TOKEN_RENEWED";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LOGGER.debug("onReceive: intent={}", intent);

        if (intent != null)
        {
            if (ACTION_ACCOUNT_ADDED.equals(intent.getAction()))
            {
                LOGGER.info("==================================================");
                LOGGER.info("Identity ADD_ACCOUNT_COMPLETED.");
                LOGGER.info("==================================================");

                Bundle workflowArgs = new Bundle();
                // The operation is stored as an int ordinal rather than the enum itself. The
                // reading side must map the int back using the same Operation order, or ADD and
                // REMOVE could be confused.
                workflowArgs.putInt(HtcAccountChangeWorkflow.ARGS_KEY_OP, HtcAccountChangeWorkflow.Operation.ADD.ordinal());

                WorkflowService.startLocalWorkflow(context, HtcAccountChangeWorkflow.class, workflowArgs);
            }
            else if (ACTION_ACCOUNT_REMOVED.equals(intent.getAction()))
            {
                LOGGER.info("==================================================");
                LOGGER.info("Identity ACCOUNT_REMOVED.");
                LOGGER.info("==================================================");

                Bundle workflowArgs = new Bundle();
                workflowArgs.putInt(HtcAccountChangeWorkflow.ARGS_KEY_OP, HtcAccountChangeWorkflow.Operation.REMOVE.ordinal());

                WorkflowService.startLocalWorkflow(context, HtcAccountChangeWorkflow.class, workflowArgs);
            }
            else if (ACTION_ADD_ACCOUNT_CANCELED.equals(intent.getAction()))
            {
                 // Matched only so the event is logged, and no workflow starts.
                 LOGGER.info("Received add account canceled notification...ignore.");
            }
            else if (ACTION_AUTH_TOKEN_RENEWED.equals(intent.getAction()))
            {
                LOGGER.info("Received auth token renewed notification...ignore");
            }
        }
    }
}
