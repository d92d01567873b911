/*
 * Forwards connectivity-change broadcasts to NetworkChangeWorkflow, packing the whole original
 * intent into the workflow's Bundle. Static helpers switch this receiver component on or off
 * through PackageManager and report whether it is active. Callers can use them to turn delivery of
 * these broadcasts on and off at runtime.
 */
package com.htc.cs.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.htc.cs.dm.workflow.NetworkChangeWorkflow;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent networkChangeIntent) 
    {
        LOGGER.debug("onReceive: intent={}", networkChangeIntent);

        if (networkChangeIntent != null) 
        {
            String intentAction = networkChangeIntent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction))
            {
                Bundle args = new Bundle();
                // The intent itself travels as a Parcelable, so the workflow sees the same action
                // and extras the system delivered.
                args.putParcelable(NetworkChangeWorkflow.BUNDLE_KEY_INTENT, networkChangeIntent);
                WorkflowService.startLocalWorkflow(context, NetworkChangeWorkflow.class, args);
            }
        }
    }

    public static void enableReceiver(Context context)
    {
        LOGGER.debug("Enable network change receiver");
        ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);
        PackageManager pm = context.getPackageManager();
        
        // DONT_KILL_APP keeps the running process alive while the component state changes. The new
        // state persists across restarts until it is set again.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void disableReceiver(Context context)
    {
        LOGGER.debug("Disable network change receiver");
        ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);
        PackageManager pm = context.getPackageManager();
        
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Reports true for ENABLED and for DEFAULT, the state a component has before either helper has
     * ever set it. DISABLED and every other state give false.
     */
    public static boolean isReceiverEnabled(Context context)
    {
        ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);
        PackageManager pm = context.getPackageManager();

        LOGGER.debug("Receiver enabled state: {}", pm.getComponentEnabledSetting(receiver));
        return (pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }
}
