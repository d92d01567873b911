/*
 * The IntentService side of the command protocol. Each request Intent names an action and carries
 * a ResultReceiver, an appID and an options Bundle in its extras. The service checks the request
 * in this order: action, extras, receiver, appID, then the action value. A valid request starts
 * the matching get-config or get-authorization workflow, with the receiver passed along for the
 * reply. IntentService delivers Intents one at a time on its worker thread.
 */
package com.htc.cs.dm.config.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.htc.cs.util.service.ServiceTask;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManagerCommandService extends IntentService
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManagerCommandService.class);

    
    public ConfigManagerCommandService()
    {
        // The name given to the IntentService worker thread.
        super("ConfigManager Service");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        LOGGER.info("*** ConfigManagerService: call");
        
        String action = intent.getAction();
        // The first three checks only log and return, so a client whose request fails them gets no
        // reply. From the appID check on, every failure is sent back through clientReceiver.
        if (action == null)
        {
            LOGGER.warn("No action from client...ignoring request.");
        }
        else
        {
            Bundle extras = intent.getExtras();
            if (extras == null)
            {
                LOGGER.warn("No extras from client...ignoring request.");
            }
            else
            {
                // This receiver is the only reply channel to the client; without it the request is
                // dropped.
                ResultReceiver clientReceiver = extras.getParcelable(ConfigManagerCommandServiceTask.REQUEST_EXTRA_KEY_RESULT_RECEIVER);
                if (clientReceiver == null)
                {
                    LOGGER.warn("No ResultReceiver available from client...ignoring request.");
                }
                else
                {
                    String appID = extras.getString(ConfigManagerCommandServiceTask.REQUEST_EXTRA_KEY_APP_ID);
                    
                    // TextUtils.isEmpty treats both null and "" as missing. Either one gets
                    // ERROR_OPCODE_BAD_ARGUMENTS with a message, and no workflow runs.
                    if (TextUtils.isEmpty(appID))
                    {
                        LOGGER.warn("No appID specified.");
                        
                        Bundle errorData = new Bundle();
                        String errorMessage = "No appID specified";
                        errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, errorMessage);
                        clientReceiver.send(ServiceTask.ERROR_OPCODE_BAD_ARGUMENTS, errorData);
                    }
                    else
                    {
                        // Options are optional; a null value goes straight into the workflow
                        // arguments.
                        Bundle options = extras.getParcelable(ConfigManagerCommandServiceTask.REQUEST_EXTRA_KEY_OPTIONS);
                        
                        // The action values come from ConfigManagerCommandServiceTask, which sets
                        // them on the request Intent. A value that matches neither constant ends
                        // in the unknown-action error below.
                        if (ConfigManagerCommandServiceTask.ACTION_GET_CONFIG.equals(action))
                        {
                            LOGGER.info("*** getConfig: appID={} options={}", appID, options);
                            dispatchGetConfigWorkflow(appID, options, clientReceiver);
                        }
                        else if (ConfigManagerCommandServiceTask.ACTION_GET_AUTHORIZATION.equals(action))
                        {
                            LOGGER.info("*** getAuthorization: appID={} options={}", appID, options);
                            dispatchGetAuthorizationWorkflow(appID, options, clientReceiver);
                        }
                        else
                        {
                            LOGGER.warn("*** Unknown action: appID={} action={}", appID, action);

                            Bundle errorData = new Bundle();
                            String errorMessage = "Unknown action: " + action;
                            errorData.putString(ServiceTask.ERROR_BUNDLE_KEY_MESSAGE, errorMessage);
                            // An unknown action is reported with the same bad-arguments opcode as
                            // a missing appID; only the message differs.
                            clientReceiver.send(ServiceTask.ERROR_OPCODE_BAD_ARGUMENTS, errorData);
                        }
                    }
                }
            }
        }    
    }
   
    /**
     * Copies appID and options under the workflow's own argument keys, then starts the workflow
     * locally with clientReceiver attached.
     */
    private void dispatchGetConfigWorkflow(String appID, Bundle options, ResultReceiver clientReceiver)
    {
        LOGGER.debug("Dispatch getConfig: appID={}, options={}", appID, options);
        
        Bundle args = new Bundle();
        args.putString(ConfigManagerServiceGetConfigWorkflow.WORKFLOW_ARG_APP_ID, appID);
        args.putBundle(ConfigManagerServiceGetConfigWorkflow.WORKFLOW_ARG_OPTIONS, options);

        WorkflowService.startLocalWorkflow(this, ConfigManagerServiceGetConfigWorkflow.class, args, clientReceiver);
    }
    
    private void dispatchGetAuthorizationWorkflow(String appID, Bundle options, ResultReceiver clientReceiver)
    {
        LOGGER.debug("Dispatch getAuthorization: appID={}, options={}", appID, options);

        Bundle args = new Bundle();
        args.putString(ConfigManagerServiceGetAuthorizationWorkflow.WORKFLOW_ARG_APP_ID, appID);
        args.putBundle(ConfigManagerServiceGetAuthorizationWorkflow.WORKFLOW_ARG_OPTIONS, options);

        WorkflowService.startLocalWorkflow(this, ConfigManagerServiceGetAuthorizationWorkflow.class, args, clientReceiver);
    }

}
