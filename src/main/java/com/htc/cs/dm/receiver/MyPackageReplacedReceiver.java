/*
 * Starts MyPackageReplacedWorkflow locally when the system reports that this app's own package has
 * been replaced by an update. A null intent or any other action is dropped after the debug log.
 */
package com.htc.cs.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.cs.dm.workflow.MyPackageReplacedWorkflow;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyPackageReplacedReceiver extends BroadcastReceiver
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MyPackageReplacedReceiver.class);

    @Override
    public void onReceive(Context context, Intent myPackageReplacedIntent)
    {
        LOGGER.debug("onReceive: intent={}", myPackageReplacedIntent);

        if (myPackageReplacedIntent != null)
        {
            String intentAction = myPackageReplacedIntent.getAction();
            // Only ACTION_MY_PACKAGE_REPLACED starts the workflow, even if the receiver is
            // registered for further actions.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intentAction))
            {
                WorkflowService.startLocalWorkflow(context, MyPackageReplacedWorkflow.class);
            }
        }
    }
}
