/*
 * Exercises the test API through both TestManager's bound service and
 * TestManagerCommandServiceTask, against a DM server on a temp data file. Prefs are restored to
 * factory values and then pointed at the server, and the query and action calls are made in turn.
 * Finally DM's config is edited to allow only another package. After a refresh, the next call
 * fails with SecurityException and leaves no bound connection behind.
 */
package com.htc.cs.dm.test;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.test.service.TestManagerCommandServiceTask;

import dmserver.DMServer;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestApiTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Takes the call as a Callable so the TestManager method itself runs inside offMain together
     * with getResult, and any exception it throws reaches the test.
     */
    private static Bundle call(java.util.concurrent.Callable<TestManagerFuture> call) throws Exception {
        return AndroidHost.offMain(() -> call.call().getResult());
    }

    @Test
    public void boundAndCommandTestApi() throws Exception {
        Path data = temp.newFile().toPath();
        DMServer server = AndroidHost.startServer(data);
        AndroidHost.bindServices();
        TestManager testManager = TestManager.get(app());

        // Back to the factory base URI, then pointed at the stand-in; both run an update. The
        // factory server is not reachable here: that update finds no network.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        call(() -> testManager.restorePrefs(null));
        // The saved NetworkInfo is put back right after restorePrefs, so every later call runs
        // with a network.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertFalse(call(() -> testManager.getPrefs(null)).getString(TestManager.RESULT_BUNDLE_KEY_PREFS_JSON).contains(server.getBaseUri()));
        Bundle prefs = new Bundle();
        // applyPrefs takes a prefs JSON under the same key getPrefs answers with, and only
        // bootstrapBaseUri is given here.
        prefs.putString(TestManager.RESULT_BUNDLE_KEY_PREFS_JSON, "{\"bootstrapBaseUri\":\"" + server.getBaseUri() + "\"}");
        call(() -> testManager.applyPrefs(prefs));
        assertTrue(call(() -> testManager.getPrefs(null)).getString(TestManager.RESULT_BUNDLE_KEY_PREFS_JSON).contains(server.getBaseUri()));

        // The 30000 checked here is the retryInitialIntervalMs that ConfigModelTest also reads
        // after an update from this server.
        assertTrue(call(() -> testManager.getConfig(null)).getString("configJson").contains("\"retryInitialIntervalMs\":30000"));
        assertTrue(call(() -> testManager.getDeviceManifest(null)).getString("deviceManifest").contains("\"appID\":\"com.htc.cs.dm\""));
        assertTrue(call(() -> testManager.getBuildInfo(null)).getString(TestManager.RESULT_BUNDLE_KEY_BUILD_INFO).contains("moduleName"));
        call(() -> testManager.initDM(null));
        call(() -> testManager.refresh(null));
        call(() -> testManager.resetDM(null));
        call(() -> testManager.triggerSelfUpdate(null));
        // triggerSelfUpdate is called through both TestManager and the command task; neither
        // result is checked beyond not throwing.
        call(() -> new TestManagerCommandServiceTask(app()).triggerSelfUpdate(null));

        // The same API through the command service.
        Bundle commandPrefs = call(() -> new TestManagerCommandServiceTask(app()).getPrefs(null));
        assertTrue(commandPrefs.getString(TestManager.RESULT_BUNDLE_KEY_PREFS_JSON).contains(server.getBaseUri()));

        // Once DM's config allows other packages only, this caller is refused.
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("apps").path("com.htc.cs.dm").path("config"))
                .putArray("testApiAllowedPackageNames").add("com.example.inspector"));
        call(() -> testManager.refresh(null));
        try {
            call(() -> testManager.getPrefs(null));
            fail("expected SecurityException");
        } catch (SecurityException expected) {
            assertEquals(true, expected.getMessage().contains("com.htc.cs.dm"));
        }
        // The refused call releases its connection like any other.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        server.stop();
    }
}
