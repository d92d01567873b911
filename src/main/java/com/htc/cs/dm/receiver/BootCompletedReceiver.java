/*
 * Starts BootCompletedWorkflow locally once the system reports that boot has finished. A null
 * intent or any other action only produces the debug log, and the receiver does no work of its own
 * beyond this dispatch.
 */
package com.htc.cs.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.cs.dm.workflow.BootCompletedWorkflow;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootCompletedReceiver extends BroadcastReceiver
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BootCompletedReceiver.class);

    @Override
    public void onReceive(Context context, Intent bootIntent)
    {
        LOGGER.debug("onReceive: intent={}", bootIntent);

        if (bootIntent != null)
        {
            String intentAction = bootIntent.getAction();
            // Calling equals on the constant keeps a null action from throwing, since a missing
            // action simply fails to match.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction))
            {
                WorkflowService.startLocalWorkflow(context, BootCompletedWorkflow.class);
            }
        }
    }
}
