/*
 * Runs the boot broadcast against a local test server and checks everything it should produce. The
 * device is bound, the DM app's config row is stored in the content provider, and a config-change
 * broadcast announces an addition. A TTL alarm is pending, and the retry interval from the stored
 * config is in force. A fresh server, backed by a JSON file in a temporary folder, is started
 * before each test and stopped after it.
 */
package com.htc.cs.dm.workflow;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.content.ContentDescriptor;
import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.dm.model.SessionStateController;

import dmserver.DMServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private DMServer server;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.startServer(temp.newFile("dm-server.json").toPath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bootSendsManifestStoresConfigsBroadcastsAndSetsTtlAlarm() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Services started by the receiver run only when driven here, so the workflow completes
        // before the checks.
        AndroidHost.runStartedServices();
        assertTrue(SessionStateController.get(app()).isDeviceBound());

        Cursor cursor = app().getContentResolver().query(ContentDescriptor.ConfigV2.RESOURCE_COLLECTION_URI,
                null, null, null, null);
        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        assertEquals("com.htc.cs.dm", cursor.getString(cursor.getColumnIndex(ContentDescriptor.ConfigV2.Columns.APP_ID)));
        assertTrue(cursor.getString(cursor.getColumnIndex(ContentDescriptor.ConfigV2.Columns.CONFIG_JSON)).contains("retryInitialIntervalMs"));

        // The first config-change broadcast is taken; get() fails the test if there is none.
        Intent event = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> ConfigManager.ACTION_CONFIG_CHANGE.equals(i.getAction())).findFirst().get();
        ConfigChangeEvent change = event.getParcelableExtra(ConfigManager.EXTRA_CHANGE_EVENT);
        assertEquals(ChangeEvent.Action.ADD, change.action);

        assertNotNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // 30000 ms is the initial retry interval that the server's DM config supplies.
        assertEquals(30000L, DMConfigController.get(app()).getConfig().getRetryInitialIntervalMs());
    }
}
