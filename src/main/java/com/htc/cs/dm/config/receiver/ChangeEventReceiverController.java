/*
 * Process-wide singleton that registers and unregisters one ChangeEventReceiver for config and
 * authorization change broadcasts. get creates the instance once under a class lock. The
 * synchronized register and unregister methods treat a non-null receiver field as the registered
 * state, so repeating either call has no effect.
 */
package com.htc.cs.dm.config.receiver;

import android.content.Context;
import android.content.IntentFilter;

import com.htc.cs.dm.config.ConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the app's {@link ChangeEventReceiver} for the change events that DM sends it.
 */
public class ChangeEventReceiverController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeEventReceiverController.class);

    private static ChangeEventReceiverController sInstance = null;

    private Context appContext;

    private ChangeEventReceiver receiver;

    public static ChangeEventReceiverController get(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (ChangeEventReceiverController.class)
        {
            if (sInstance == null)
            {
                // Only the first caller's context is used; get ignores any context passed in
                // later.
                sInstance = new ChangeEventReceiverController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private ChangeEventReceiverController(Context context)
    {
        // Keeps the application context rather than the given one, so this long-lived singleton
        // does not hold on to the caller's context.
        appContext = context.getApplicationContext();
    }

    /**
     * Registers the receiver, unless it is registered already. Only senders holding
     * {@link ConfigManager#PERMISSION_SEND_CHANGE_EVENT} reach it.
     */
    public synchronized void registerReceiver()
    {
        if (receiver == null)
        {
            IntentFilter filter = new IntentFilter(ConfigManager.ACTION_CONFIG_CHANGE);
            filter.addAction(ConfigManager.ACTION_AUTHORIZATION_CHANGE);
            receiver = new ChangeEventReceiver();
            appContext.registerReceiver(receiver, filter, ConfigManager.PERMISSION_SEND_CHANGE_EVENT, null);
            LOGGER.debug("Change event receiver registered");
        }
    }

    public synchronized void unregisterReceiver()
    {
        if (receiver != null)
        {
            appContext.unregisterReceiver(receiver);
            // Clearing the field lets a later registerReceiver call register a fresh receiver.
            receiver = null;
            LOGGER.debug("Change event receiver unregistered");
        }
    }
}
