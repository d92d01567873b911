/*
 * Checks the client ConfigManager over the bound service. Before DM's first run nothing is cached
 * and getConfig reports NO_CONTENT. After a boot update it returns DM's own config with meta and
 * an AUTHORIZED code, and a call naming another app's ID is refused. The server is stopped before
 * the second read, so those results come from the cache the update filled.
 */
package com.htc.cs.dm.config;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.config.service.ConfigManagerBoundService;
import com.htc.cs.dm.config.service.IConfigManager;
import com.htc.cs.util.service.IServiceResponse;

import dmserver.DMServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void clientGetsItsConfigAndAuthorizationThroughTheBoundService() throws Exception {
        DMServer server = AndroidHost.startServer(temp.newFile().toPath());
        AndroidHost.bindServices();
        ConfigManager configManager = ConfigManager.get(app());
        try {
            // Nothing is cached before DM's first run.
            AndroidHost.offMain(() -> configManager.getConfig().getResult());
            fail("expected UnavailableException");
        } catch (UnavailableException ex) {
            assertEquals(ConfigManager.RequestDispositionStatus.NO_CONTENT, ex.getReasonCode());
        }

        // sendBroadcast only queues the boot intent; runStartedServices then runs the services it
        // started, before the server is stopped.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidHost.runStartedServices();
        server.stop();

        Bundle options = new Bundle();
        options.putBoolean(ConfigManager.OPTIONS_INCLUDE_META, true);
        Bundle config = AndroidHost.offMain(() -> configManager.getConfig(options).getResult());
        assertTrue(config.getString(ConfigManager.RESULT_CONFIG_JSON).contains("\"retryIntervalMultiplier\":2.0"));
        // The config ID of DM's own config starts with its app ID and a colon, so only that prefix
        // is checked.
        assertTrue(config.getBundle(ConfigManager.RESULT_META).getString(ConfigManager.MetaKeys.CONFIG_ID).startsWith("com.htc.cs.dm:"));

        Bundle authorization = AndroidHost.offMain(() -> configManager.getAuthorization().getResult());
        assertEquals(ConfigManager.AuthorizationCode.AUTHORIZED, authorization.getInt(ConfigManager.RESULT_AUTHORIZATION_CODE));

        // A caller asking for another app's config is refused.
        IBinder binder = Robolectric.buildService(ConfigManagerBoundService.class).create().get().onBind(new Intent());
        try {
            // A null response is passed since the call must throw before answering.
            IConfigManager.Stub.asInterface(binder).getConfig((IServiceResponse) null, "com.example.weather", Bundle.EMPTY);
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }
}
