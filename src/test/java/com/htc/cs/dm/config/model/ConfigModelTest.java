package com.htc.cs.dm.config.model;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.config.TimeoutException;
import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.rest.config.RestConfigModel;

import dmserver.DMServer;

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

    private static Bundle waitFor(int seconds) {
        Bundle options = new Bundle();
        options.putBoolean(DataBindingConfigModel.OPTIONS_WAIT_UNTIL_AVAILABLE, true);
        options.putInt(DataBindingConfigModel.OPTIONS_WAIT_UNTIL_AVAILABLE_TIMEOUT, seconds);
        return options;
    }

    @Test
    public void dmConfigModelWaitsFetchesParsesAndResets() throws Exception {
        DMConfigController dmConfig = DMConfigController.get(app());
        try {
            dmConfig.fetch(waitFor(1), null).get();
            fail("expected a timeout");
        } catch (ExecutionException ex) {
            assertTrue(ex.getCause() instanceof TimeoutException);
        }
        long defaultSocketTimeout = RestConfigModel.get(app()).getDefaultSocketTimeoutMs();

        // Waiting ends when DM's first run brings the config.
        Future<Void> waiting = dmConfig.fetch(waitFor(30), null);
        DMServer server = AndroidHost.startServer(temp.newFile().toPath());
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waiting.get(30, TimeUnit.SECONDS);
        assertEquals(30000, dmConfig.getConfig().getRetryInitialIntervalMs());
        assertEquals(30000, RestConfigModel.get(app()).getDefaultSocketTimeoutMs());

        // Clearing the core model drops the binding; a fetch fills it from the cache again.
        CoreConfigModel.get(app()).reset(Bundle.EMPTY);
        assertEquals(60000, dmConfig.getConfig().getRetryInitialIntervalMs());
        dmConfig.fetch(null, null).get(5, TimeUnit.SECONDS);
        assertEquals(2.0, dmConfig.getConfig().getRetryIntervalMultiplier(), 0);

        dmConfig.reset(Bundle.EMPTY);
        assertFalse(dmConfig.isAvailable());
        assertEquals(60000, dmConfig.getConfig().getRetryInitialIntervalMs());
        assertEquals(defaultSocketTimeout, RestConfigModel.get(app()).getDefaultSocketTimeoutMs());
        server.stop();
    }
}
