/*
 * Follows DM's config through its models. A fetch that waits with a short timeout fails when
 * nothing arrives, and a longer wait ends when the boot update brings the config, which also sets
 * the REST default socket timeout. Resets of CoreConfigModel and DMConfigController fall back to
 * defaults. A fetch that sees a changed config ID must report the old ID in both the core and the
 * binding change event. It must also leave the bus's handler set for DataBindingConfigAddEvent the
 * same size.
 */
package com.htc.cs.dm.config.model;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.config.TimeoutException;
import com.htc.cs.dm.config.model.event.CoreConfigChangeEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigAddEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigChangeEvent;
import com.htc.cs.dm.content.ContentDescriptor.ConfigV2;
import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.rest.config.RestConfigModel;
import com.htc.cs.util.model.event.ModelBusProvider;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dmserver.DMServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigModelTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds fetch options that make the fetch wait for the config to become available, for at
     * most the given number of seconds.
     */
    private static Bundle waitFor(int seconds) {
        Bundle options = new Bundle();
        options.putBoolean(DataBindingConfigModel.OPTIONS_WAIT_UNTIL_AVAILABLE, true);
        options.putInt(DataBindingConfigModel.OPTIONS_WAIT_UNTIL_AVAILABLE_TIMEOUT, seconds);
        return options;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dmConfigModelWaitsFetchesParsesAndResets() throws Exception {
        DMConfigController dmConfig = DMConfigController.get(app());
        try {
            // With no server and no update, a 1-second wait ends in a TimeoutException, which the
            // future wraps in ExecutionException.
            dmConfig.fetch(waitFor(1), null).get();
            fail("expected a timeout");
        } catch (ExecutionException ex) {
            assertTrue(ex.getCause() instanceof TimeoutException);
        }
        // Saved before any update so the final reset can be checked to restore it.
        long defaultSocketTimeout = RestConfigModel.get(app()).getDefaultSocketTimeoutMs();

        // Waiting ends when DM's first run brings the config.
        Future<Void> waiting = dmConfig.fetch(waitFor(30), null);
        DMServer server = AndroidHost.startServer(temp.newFile().toPath());
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waiting.get(30, TimeUnit.SECONDS);
        assertEquals(30000, dmConfig.getConfig().getRetryInitialIntervalMs());
        // The socket timeout now equals the 30000 read above, which shows the update also set it
        // on RestConfigModel.
        assertEquals(30000, RestConfigModel.get(app()).getDefaultSocketTimeoutMs());

        // Clearing the core model drops the binding; a fetch fills it from the cache again.
        CoreConfigModel.get(app()).reset(Bundle.EMPTY);
        // After the core reset the binding reads 60000, the same value seen after the full reset
        // at the end. The fetch from cache then brings back the stored multiplier of 2.0.
        assertEquals(60000, dmConfig.getConfig().getRetryInitialIntervalMs());
        dmConfig.fetch(null, null).get(5, TimeUnit.SECONDS);
        assertEquals(2.0, dmConfig.getConfig().getRetryIntervalMultiplier(), 0);

        // A fetch that finds a new config ID reports the one it replaces, in both models.
        String previousID = CoreConfigModel.get(app()).getConfigID();
        ContentValues change = new ContentValues();
        change.put(ConfigV2.Columns.CONFIG_ID, "com.htc.cs.dm:next");
        // The stored config ID is changed in the provider directly, so the next fetch sees a new
        // ID while previousID still names the one held in the models.
        app().getContentResolver().update(ConfigV2.RESOURCE_COLLECTION_URI, change, "app_id=?", new String[] {"com.htc.cs.dm"});
        List<String> replacedIDs = new ArrayList<String>();
        Object listener = new Object() {
            @Subscribe
            public void onCoreChange(CoreConfigChangeEvent event) {
                replacedIDs.add(event.getOldConfigID());
            }

            @Subscribe
            public void onBindingChange(DataBindingConfigChangeEvent<?> event) {
                replacedIDs.add(event.getOldConfigID());
            }
        };
        ModelBusProvider.get().register(listener);
        // The config is there, so this fetch needs no wait and leaves no handler waiting for it.
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        Set<?> addHandlers = ((Map<?, Set<?>>) handlers.get(ModelBusProvider.get())).get(DataBindingConfigAddEvent.class);
        int addHandlerCount = addHandlers.size();
        dmConfig.fetch(waitFor(5), null).get(5, TimeUnit.SECONDS);
        ModelBusProvider.get().unregister(listener);
        // Only the first two entries are compared, one from the core event and one from the
        // binding event, and both carry the replaced ID.
        assertEquals(Arrays.asList(previousID, previousID), replacedIDs.subList(0, 2));
        assertEquals(addHandlerCount, addHandlers.size());

        // A full reset marks the binding unavailable and restores the socket timeout saved before
        // the update.
        dmConfig.reset(Bundle.EMPTY);
        assertFalse(dmConfig.isAvailable());
        assertEquals(60000, dmConfig.getConfig().getRetryInitialIntervalMs());
        assertEquals(defaultSocketTimeout, RestConfigModel.get(app()).getDefaultSocketTimeoutMs());
        server.stop();
    }
}
