/*
 * The workflow step reached from both service front ends. It reads appID and options from the
 * argument Bundle, which both services fill under these keys, and hands them to
 * ConfigManagerController.getAuthorization; the Bundle returned there is returned from
 * doServiceMethod. A lazily created shared instance is also available through get(Context).
 */
package com.htc.cs.dm.config.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.controller.ConfigManagerController;

public class ConfigManagerServiceGetAuthorizationWorkflow extends ConfigManagerServiceWorkflow
{

    static final String WORKFLOW_ARG_APP_ID = "appID";
    static final String WORKFLOW_ARG_OPTIONS = "options";

    private static ConfigManagerServiceGetAuthorizationWorkflow sInstance;
    
    /**
     * Synchronising on the class means concurrent first calls create only one instance. Only the
     * first caller's Context reaches the constructor, and later calls ignore their argument.
     */
    public static ConfigManagerServiceGetAuthorizationWorkflow get(Context context)
    {
        synchronized (ConfigManagerServiceGetAuthorizationWorkflow.class)
        {
            if (sInstance == null)
            {
                sInstance = new ConfigManagerServiceGetAuthorizationWorkflow(context);
            }
            return sInstance;
        }
    }
    
    public ConfigManagerServiceGetAuthorizationWorkflow(Context context)
    {
        super(context);
    }



    @Override
    protected Bundle doServiceMethod(Context context, Bundle args) throws DMException
    {
        String appID = args.getString(WORKFLOW_ARG_APP_ID);
        // May be null, because both services pass on whatever options the client sent.
        Bundle options = args.getBundle(WORKFLOW_ARG_OPTIONS);

        return ConfigManagerController.get(context).getAuthorization(appID, options);
    }

}
