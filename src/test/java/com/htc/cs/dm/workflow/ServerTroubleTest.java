/*
 * Walks the update's failure handling with a local test server. With no network, the update waits
 * and enables the network receiver. A 503 with Retry-After schedules the next update at that time.
 * Once the server is gone, the retry interval grows until it hits its maximum. All app TTLs are
 * set to 0 so every entry is stale on each update.
 */
package com.htc.cs.dm.workflow;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.receiver.NetworkChangeReceiver;
import com.htc.cs.util.workflow.WorkflowService;

import dmserver.DMServer;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServerTroubleTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void noNetworkRetryAfterAndBackOff() throws Exception {
        Path data = temp.newFile().toPath();
        DMServer server = AndroidHost.startServer(data);
        // A retryMaxIntervalMs of 100000 caps the back-off traced in the loop at the end.
        AndroidHost.editData(data, root -> {
            for (JsonNode app : root.path("apps")) {
                ((ObjectNode) app).put("ttl", 0);
            }
            ((ObjectNode) root.path("apps").path("com.htc.cs.dm").path("config")).put("retryMaxIntervalMs", 100000);
        });
        SessionStateModel session = SessionStateModel.get(app());
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

        // No network: the update waits for one.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The receiver is disabled first so the assertion below shows that boot enabled it.
        NetworkChangeReceiver.disableReceiver(app());
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(NetworkChangeReceiver.isReceiverEnabled(app()));
        assertTrue(session.getInfo().startsWith("Waiting for network"));

        // The network is back; the server answers 503 with Retry-After: the next update is then.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("conditions")).put("retryAfterSeconds", 600));
        // Time is read before the workflow starts so the alarm time can be checked against it.
        long now = System.currentTimeMillis();
        WorkflowService.startLocalWorkflow(app(), UpdateWorkflow.class);
        AndroidHost.runStartedServices();
        ShadowAlarmManager.ScheduledAlarm retryAfter = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, retryAfter.type);
        // A Retry-After of 600 s is 600000 ms; the 5 s of slack allows for the time the workflow
        // took.
        assertEquals(now + 600000, retryAfter.triggerAtTime, 5000);

        // The server is back and the update succeeds (DM config loaded), then the server is gone:
        // the retry interval grows by the configured multiplier up to its maximum.
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("conditions")).remove("retryAfterSeconds"));
        // This fires the Retry-After alarm; with the condition removed, the update succeeds.
        AndroidHost.fireNextAlarm();
        server.stop();
        // Starting at 30000 ms and doubling gives 60000, then 120000, which the 100000 maximum
        // cuts down, and it stays there.
        long[] expected = {30000, 60000, 100000, 100000};
        for (long interval : expected) {
            AndroidHost.fireNextAlarm();
            assertEquals(interval, (long) session.getRetryLastIntervalMs());
        }
    }
}
