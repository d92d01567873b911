/*
 * Broadcasts configuration change events to apps, sending each event twice. The first copy goes
 * only to the package whose name equals the event's appID, and receivers must hold one permission.
 * The second copy is a category-tagged broadcast whose data URI ends with that appID, and any
 * package holding a broader permission can receive it. One instance is created lazily under the
 * class lock and keeps the application context for sending.
 */
package com.htc.cs.dm.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.env.BuildEnv;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles broadcasting change events to apps.
 */
class EventController {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventController.class);

    // the singleton...
    private static EventController sInstance = null;

    // injected dependencies...
    private Context appContext;

    /**
     * Gets an instance of this class.
     */
    static EventController get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // The class lock makes concurrent first calls share one instance; a context passed to any
        // later call is ignored.
        synchronized (EventController.class) {
            if (sInstance == null) {
                sInstance = new EventController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private EventController(Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to whichever component called get first.
        appContext = context.getApplicationContext();
    }

    void broadcastChangeEvents(List<ChangeEvent> changeEvents) {
        LOGGER.debug("broadcastChangeEvents");
        // Each event is sent directed first, then general, and both intents carry the same event
        // under EXTRA_CHANGE_EVENT.
        for (ChangeEvent changeEvent : changeEvents) {
            broadcastDirectedChangeEvent(changeEvent);
            broadcastChangeEvent(changeEvent);
        }
    }

    private void broadcastDirectedChangeEvent(ChangeEvent changeEvent) {
        String appID = changeEvent.appID;

        // Only security debug builds log the event's full string form; other builds log just its
        // type, action and appID.
        if (BuildEnv.SECURITY_DEBUG_BUILD) {
            LOGGER.debug("^^^ Broadcast directed change event: appID={}, event={}",
                    appID, changeEvent);
        } else {
            LOGGER.debug("^^^ Broadcast directed change event: type={}, action={}, appID={}",
                    changeEvent.getClass().getSimpleName(), changeEvent.action, changeEvent.appID);
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(changeEvent.getBroadcastAction());
        // setPackage limits delivery to the app whose package name is appID.
        broadcastIntent.setPackage(appID);
        broadcastIntent.putExtra(ConfigManager.EXTRA_CHANGE_EVENT, changeEvent);

        appContext.sendBroadcast(broadcastIntent,
                ConfigManager.PERMISSION_RECEIVE_CHANGE_EVENT);
    }

    private void broadcastChangeEvent(ChangeEvent changeEvent) {
        String appID = changeEvent.appID;
        LOGGER.debug("^^^ Broadcast config change event: type={}, action={}, appID={}",
                changeEvent.getClass().getSimpleName(), changeEvent.action, changeEvent.appID);

        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(ConfigManager.CATEGORY_ALL_CHANGE_EVENTS);
        broadcastIntent.setAction(changeEvent.getBroadcastAction());
        // The appID becomes the last path segment of the data URI, so receivers can filter per
        // app; appID "a.b" yields a URI ending in "/a.b".
        Uri changeUri = ConfigManager.CHANGE_EVENT_AUTHORITY_URI.buildUpon().appendPath(appID)
                .build();
        broadcastIntent.setData(changeUri);

        broadcastIntent.putExtra(ConfigManager.EXTRA_CHANGE_EVENT, changeEvent);

        appContext.sendBroadcast(broadcastIntent,
                ConfigManager.PERMISSION_RECEIVE_ALL_CHANGE_EVENTS);
    }

}
