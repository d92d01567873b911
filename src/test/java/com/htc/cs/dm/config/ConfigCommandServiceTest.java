/*
 * Exercises the command-service path of the config API against a DM server whose data file the
 * test edits between steps. An app the server does not list gets UNKNOWN_APP_ID. An app listed
 * with authorization code 1 gets an UnauthorizedException that carries the server's data.
 * Malformed requests get IllegalArgumentException or result code 11, and a canceled future throws
 * OperationCanceledException. Each server edit is followed by an update (boot or refresh), so each
 * outcome reflects what the last update stored.
 */
package com.htc.cs.dm.config;

import static com.htc.cs.dm.AndroidHost.WEATHER;
import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.config.service.ConfigManagerCommandService;
import com.htc.cs.dm.config.service.ConfigManagerCommandServiceTask;
import com.htc.cs.dm.workflow.RefreshWorkflow;
import com.htc.cs.util.workflow.WorkflowService;

import dmserver.DMServer;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigCommandServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Calls ConfigManagerCommandServiceTask.getConfig with no options; getResult throws the task's
     * failures, which callers catch by type.
     */
    private static Bundle getConfig(String appID) throws Exception {
        return AndroidHost.offMain(() -> new ConfigManagerCommandServiceTask(app()).getConfig(appID, null).getResult());
    }

    @Test
    public void commandServiceResultsAndErrors() throws Exception {
        Path data = temp.newFile().toPath();
        DMServer server = AndroidHost.startServer(data);
        // The server does not know the weather app yet.
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("apps")).remove(WEATHER));
        AndroidHost.installWeatherApp(7);
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // DM's own app ID is served while the weather lookup fails, which shows the update itself
        // ran.
        assertTrue(getConfig("com.htc.cs.dm").getString(ConfigManager.RESULT_CONFIG_JSON).contains("retryIntervalMultiplier"));
        try {
            getConfig(WEATHER);
            fail("expected UnavailableException");
        } catch (UnavailableException ex) {
            assertEquals(ConfigManager.RequestDispositionStatus.UNKNOWN_APP_ID, ex.getReasonCode());
        }

        // The server now knows the app but does not authorize it.
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("apps")).putObject(WEATHER)
                .put("ttl", 3600).putObject("authorization").put("code", 1).putObject("data").put("reason", "no plan"));
        // Editing the data file alone changes nothing on the device; running RefreshWorkflow
        // through the started services pulls the new entry in before the next getConfig.
        WorkflowService.startLocalWorkflow(app(), RefreshWorkflow.class);
        AndroidHost.runStartedServices();
        try {
            getConfig(WEATHER);
            fail("expected UnauthorizedException");
        } catch (UnauthorizedException ex) {
            assertEquals(ConfigManager.AuthorizationCode.UNAUTHORIZED, ex.getAuthorizationCode());
            assertTrue(ex.getAuthorizationDataJson().contains("no plan"));
        }
        // getAuthorization does not throw for an unauthorized app: it returns the code in its
        // result bundle.
        Bundle authorization = AndroidHost.offMain(() -> new ConfigManagerCommandServiceTask(app()).getAuthorization(WEATHER, null).getResult());
        assertEquals(ConfigManager.AuthorizationCode.UNAUTHORIZED, authorization.getInt(ConfigManager.RESULT_AUTHORIZATION_CODE));

        // A request without an app ID, or with an unknown action, gets error 11.
        try {
            // A null app ID is answered with IllegalArgumentException rather than an error code.
            getConfig(null);
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
        AtomicInteger code = new AtomicInteger();
        // The service is started directly with an action it does not handle, bypassing the task,
        // so the only answer is the code sent to the ResultReceiver. That code is read only after
        // runStartedServices has run the start.
        app().startService(new Intent("com.htc.cs.dm.intent.action.config.OTHER").setClass(app(), ConfigManagerCommandService.class)
                .putExtra("appID", WEATHER)
                .putExtra("resultReceiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        code.set(resultCode);
                    }
                }));
        AndroidHost.runStartedServices();
        assertEquals(11, code.get());

        // A canceled request reports the cancellation.
        ConfigManagerCommandServiceTask task = new ConfigManagerCommandServiceTask(app());
        ConfigManagerFuture future = task.getConfig("com.htc.cs.dm", null);
        // Canceling before getResult makes getResult throw OperationCanceledException instead of
        // returning the config.
        future.cancel(true);
        try {
            future.getResult();
            fail("expected OperationCanceledException");
        } catch (OperationCanceledException expected) {
        }
        server.stop();
    }
}
