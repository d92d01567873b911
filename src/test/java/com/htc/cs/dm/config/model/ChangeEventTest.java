/*
 * Checks that change-event broadcasts about DM's own app ID reach its config models, and that
 * events for another app ID do not. Broadcasts go to the receiver registered by
 * ChangeEventReceiverController. Each accepted event updates DMConfigController and posts a core
 * event and then a data-binding event on the model bus, which Recorder logs by type. The send
 * order matters: the add stores id-1, so the following update can report it as the old ID.
 */
package com.htc.cs.dm.config.model;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.config.model.event.CoreConfigAddEvent;
import com.htc.cs.dm.config.model.event.CoreConfigChangeEvent;
import com.htc.cs.dm.config.model.event.CoreConfigRemoveEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigAddEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigChangeEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigRemoveEvent;
import com.htc.cs.dm.config.receiver.ChangeEventReceiverController;
import com.htc.cs.dm.model.DMConfig;
import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.util.model.event.ModelBusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeEventTest {

    /** Records the model events each subscriber type is given. */
    public static class Recorder {
        final List<String> events = new ArrayList<String>();
        /**
         * Holds the last CoreConfigChangeEvent so its old ID, new ID and JSON can be checked after
         * the update.
         */
        CoreConfigChangeEvent change;

        @Subscribe public void on(CoreConfigAddEvent e) { events.add("CoreAdd"); }
        @Subscribe public void on(CoreConfigChangeEvent e) { events.add("CoreChange"); change = e; }
        @Subscribe public void on(CoreConfigRemoveEvent e) { events.add("CoreRemove"); }
        /**
         * The binding events are generic, but type arguments are erased at run time, so these
         * handlers are matched by the raw event class.
         */
        @Subscribe public void on(DataBindingConfigAddEvent<DMConfig> e) { events.add("BindingAdd"); }
        @Subscribe public void on(DataBindingConfigChangeEvent<DMConfig> e) { events.add("BindingChange"); }
        @Subscribe public void on(DataBindingConfigRemoveEvent e) { events.add("BindingRemove"); }
    }

    /**
     * setPackage aims the broadcast at this app's package, and the event travels in
     * EXTRA_CHANGE_EVENT, where the receiver reads it.
     */
    private static void send(ChangeEvent event) throws Exception {
        AndroidHost.broadcast(new Intent(event.getBroadcastAction()).setPackage(app().getPackageName())
                .putExtra(ConfigManager.EXTRA_CHANGE_EVENT, event));
    }

    @Test
    public void ownConfigChangesReachTheModelsOthersAreIgnored() throws Exception {
        DMConfigController dmConfig = DMConfigController.get(app());
        Recorder recorder = new Recorder();
        ModelBusProvider.get().register(recorder);
        ChangeEventReceiverController.get(app()).registerReceiver();

        send(ConfigChangeEvent.createAddEvent("com.htc.cs.dm", "id-1", "{\"retryInitialIntervalMs\":1000}", "h1"));
        assertEquals(1000, dmConfig.getConfig().getRetryInitialIntervalMs());
        send(ConfigChangeEvent.createUpdateEvent("com.htc.cs.dm", "id-2", "{\"retryInitialIntervalMs\":2000}", "h2"));
        assertEquals(2000, dmConfig.getConfig().getRetryInitialIntervalMs());
        assertEquals("id-1", recorder.change.getOldConfigID());
        assertEquals("id-2", recorder.change.getConfigID());
        assertEquals("{\"retryInitialIntervalMs\":2000}", recorder.change.getConfigJson());
        assertEquals("id-2", dmConfig.getConfigID());

        // A weather update and then DM's own remove: the expected list has no entry for the
        // weather event, and the remove adds CoreRemove and BindingRemove.
        send(ConfigChangeEvent.createUpdateEvent("com.example.weather", "w-1", "{}", "h3"));
        send(ConfigChangeEvent.createRemoveEvent("com.htc.cs.dm"));
        // Every accepted event yields its core event first and its binding event second, in send
        // order.
        assertEquals(Arrays.asList("CoreAdd", "BindingAdd", "CoreChange", "BindingChange", "CoreRemove", "BindingRemove"),
                recorder.events);
    }
}
