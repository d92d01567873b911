/*
 * Checks the difference between a TTL-driven update and a full refresh against a local test
 * server. With only the weather app's TTL at 0, firing the TTL alarm updates just that stale entry
 * and leaves the DM app's server-side change unfetched. A refresh then fetches every entry. It
 * reports the DM config change and, for the weather app, only an authorization change. Broadcasts
 * are counted before each step so that only the events that step caused are compared.
 */
package com.htc.cs.dm.workflow;

import static com.htc.cs.dm.AndroidHost.WEATHER;
import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.config.AuthorizationChangeEvent;
import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.util.workflow.WorkflowService;

import com.fasterxml.jackson.databind.node.ObjectNode;

import dmserver.DMServer;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRefreshTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Keeps the change events of broadcasts sent after the first count, and only those addressed
     * to a package, so broadcasts with no target package are left out of the counts.
     */
    private List<ChangeEvent> eventsSince(int count) {
        return shadowOf(app()).getBroadcastIntents().stream().skip(count)
                .filter(i -> i.getPackage() != null)
                .map(i -> (ChangeEvent) i.getParcelableExtra(ConfigManager.EXTRA_CHANGE_EVENT))
                .collect(Collectors.toList());
    }

    @Test
    public void ttlAlarmUpdatesStaleEntriesAndRefreshUpdatesAll() throws Exception {
        Path data = temp.newFile().toPath();
        DMServer server = AndroidHost.startServer(data);
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("apps").path(WEATHER)).put("ttl", 0));
        AndroidHost.installWeatherApp(7);
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ConfigCacheDAO cache = ConfigCacheDAO.get(app());
        assertTrue(cache.findConfigBundleByAppID(WEATHER, false).getString("configJson").contains("\"forecastDays\":5"));

        // Both apps' configs change on the server; only the weather entry (TTL 0) is stale.
        AndroidHost.editData(data, root -> {
            ((ObjectNode) root.path("apps").path(WEATHER).path("config")).put("forecastDays", 7);
            ((ObjectNode) root.path("apps").path("com.htc.cs.dm").path("config")).put("retryInitialIntervalMs", 45000);
        });
        int sent = shadowOf(app()).getBroadcastIntents().size();
        // The next scheduled alarm is the TTL alarm set at boot.
        AndroidHost.fireNextAlarm();
        List<ChangeEvent> events = eventsSince(sent);
        assertEquals(1, events.size());
        assertEquals(WEATHER, events.get(0).appID);
        assertEquals(ChangeEvent.Action.UPDATE, events.get(0).action);
        assertTrue(cache.findConfigBundleByAppID(WEATHER, false).getString("configJson").contains("\"forecastDays\":7"));
        // The DM entry was not stale, so it still holds the old 30000 rather than the new 45000.
        assertTrue(cache.findConfigBundleByAppID("com.htc.cs.dm", false).getString("configJson").contains("30000"));
        // A new alarm is pending after the update.
        assertNotNull(shadowOf((android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // A refresh fetches every entry; an authorization-only change gives only an authorization event.
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("apps").path(WEATHER).path("authorization")).put("code", 1));
        sent = shadowOf(app()).getBroadcastIntents().size();
        WorkflowService.startLocalWorkflow(app(), RefreshWorkflow.class);
        AndroidHost.runStartedServices();
        events = eventsSince(sent);
        // There are two events: the DM config change, and for the weather app only its
        // authorization, since its config already holds forecastDays 7.
        assertEquals(2, events.size());
        assertEquals("com.htc.cs.dm", events.get(0).appID);
        assertTrue(cache.findConfigBundleByAppID("com.htc.cs.dm", false).getString("configJson").contains("45000"));
        // The cast fails the test if the second event is not an authorization event.
        AuthorizationChangeEvent authorization = (AuthorizationChangeEvent) events.get(1);
        assertEquals(WEATHER, authorization.appID);
        assertEquals(ConfigManager.AuthorizationCode.UNAUTHORIZED, authorization.authorizationCode);
        server.stop();
    }
}
