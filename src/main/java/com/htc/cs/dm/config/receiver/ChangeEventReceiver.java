/*
 * Receives config and authorization change broadcasts. It takes the parcelled ChangeEvent out of
 * the Intent and hands it to DMChangeEventWorkflow as a local workflow through WorkflowService.
 * Broadcasts with any other action, or with no event extra, are logged and dropped. A null Intent
 * is ignored without any log beyond the debug line.
 */
package com.htc.cs.dm.config.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.config.workflow.DMChangeEventWorkflow;
import com.htc.cs.env.BuildEnv;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEventReceiver extends BroadcastReceiver
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeEventReceiver.class);
    /**
     * Copied once from BuildEnv. When it is true, the full event content is logged at info level
     * as it arrives, while other builds skip that log.
     */
    private static final boolean SECURITY_DEBUG_BUILD = BuildEnv.SECURITY_DEBUG_BUILD;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LOGGER.debug("onReceive: intent={}", intent);
        
        if (intent != null)
        {
            String intentAction = intent.getAction();
            // Both actions take the same path. Only the event is forwarded, not the action string,
            // so the workflow sees no difference between the two broadcasts except what the event
            // itself holds.
            if (!ConfigManager.ACTION_CONFIG_CHANGE.equals(intentAction) &&
                !ConfigManager.ACTION_AUTHORIZATION_CHANGE.equals(intentAction))
            {
                LOGGER.info("Ignoring unknown change event action: [{}]", intentAction);
            }
            else
            {
                ChangeEvent event = intent.getParcelableExtra(ConfigManager.EXTRA_CHANGE_EVENT);
                if (event != null)
                {
                    if (SECURITY_DEBUG_BUILD)
                    {
                        LOGGER.info("vvv Receive change event: {}", event);
                    }
                    
                    // The event is moved from the EXTRA_CHANGE_EVENT key to
                    // DMChangeEventWorkflow.ARG_CHANGE_EVENT in a fresh Bundle. No other extra
                    // from the broadcast is passed on.
                    Bundle args = new Bundle();
                    args.putParcelable(DMChangeEventWorkflow.ARG_CHANGE_EVENT, event);

                    WorkflowService.startLocalWorkflow(context, DMChangeEventWorkflow.class, args);
                }
                else
                {
                    LOGGER.warn("No change event available in broadcast Intent");
                }
            }
        }
    }
}
