/*
 * Drives the update workflow against a local test server whose JSON data file is edited between
 * steps. The edits inject directives, service errors, a moved manifest and rejected auth keys. One
 * long scenario checks, in order, that the refresh-cache and disable-tracer directives are obeyed
 * and that logging leaves out the device serial. It then checks that a client-init error resets
 * the client and follows the moved manifest, and that a rejected key is renewed and the binding
 * retried. Each step relies on the state the earlier ones left. A separate test checks that equal
 * service error statuses collapse in a hash set.
 */
package com.htc.cs.dm.workflow;

import static com.htc.cs.dm.AndroidHost.WEATHER;
import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Build;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.env.BuildEnv;
import com.htc.cs.env.config.EnvConfigModel;
import com.htc.cs.rest.config.RestConfigModel;
import com.htc.cs.rest.resource.service.ServiceErrorStatus;
import com.htc.cs.util.workflow.WorkflowService;

import dmserver.DMServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectivesAndServiceErrorsTest.RenewingAccountManager.class)
public class DirectivesAndServiceErrorsTest {

    /**
     * The system's account manager whose authenticator issues a new key once one is invalidated.
     */
    @Implements(AccountManager.class)
    public static class RenewingAccountManager extends ShadowAccountManager {
        /**
         * After the normal invalidation, every account of that type gets the token "renewed" under
         * "default", so a client that invalidates a rejected key and asks again receives a new
         * one.
         */
        @Override
        @Implementation
        protected void invalidateAuthToken(String accountType, String authToken) {
            super.invalidateAuthToken(accountType, authToken);
            for (Account account : getAccountsByType(accountType)) {
                setAuthToken(account, "default", "renewed");
            }
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void directivesServiceErrorsRenewalAndRedirect() throws Exception {
        Path data = temp.newFile().toPath();
        DMServer server = AndroidHost.startServer(data);
        // A TTL of 0 makes the DM app's entry stale, so the next update fetches it.
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("apps").path("com.htc.cs.dm")).put("ttl", 0));
        // The weather app is installed before boot so that boot gives it a config entry too.
        AndroidHost.installWeatherApp(7);
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ConfigCacheDAO cache = ConfigCacheDAO.get(app());

        // An ordinary build with debug on logs its requests, but not the device serial that the
        // headers and the tracer ID carry.
        BuildEnv.SECURITY_DEBUG_BUILD = false;
        EnvConfigModel.get(app()).setDebugEnabled(true);

        // The update fetches only the stale DM entry; its response says refresh-cache and
        // disable-tracer, so the weather entry is fetched too and the tracer goes off.
        AndroidHost.editData(data, root -> {
            ((ObjectNode) root.path("apps").path(WEATHER).path("config")).put("forecastDays", 9);
            ((ObjectNode) root.path("conditions")).putArray("directives").add("refresh-cache").add("disable-tracer");
        });
        // The workflow runs to its end when the started services are run on the next line.
        WorkflowService.startLocalWorkflow(app(), UpdateWorkflow.class);
        AndroidHost.runStartedServices();
        assertTrue(cache.findConfigBundleByAppID(WEATHER, false).getString("configJson").contains("\"forecastDays\":9"));
        assertFalse(RestConfigModel.get(app()).isTracerEnabled());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Out-bound request")));
        // Both forms in which the serial could appear, followed by a semicolon or after "sn:", are
        // searched for in every log message.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(Build.SERIAL + ";") || log.msg.contains("sn:" + Build.SERIAL)));

        // CLIENT_INIT_REQUIRED resets the client (its configs are removed) and updates anew; the
        // device manifest resource has moved, and the new place is followed and stored.
        AndroidHost.editData(data, root -> {
            ObjectNode conditions = root.putObject("conditions");
            conditions.putObject("serviceError").put("code", 320).put("message", "Client init required");
            conditions.put("manifestMovedTo", "/and/v2/devices/manifest");
        });
        // Broadcasts already sent are counted so only those of this step are examined.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        WorkflowService.startLocalWorkflow(app(), UpdateWorkflow.class);
        AndroidHost.runStartedServices();
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().skip(sent)
                .map(i -> ((ChangeEvent) i.getParcelableExtra(ConfigManager.EXTRA_CHANGE_EVENT)).action)
                .anyMatch(ChangeEvent.Action.REMOVE::equals));
        // The weather entry exists again, so the update after the reset fetched it anew.
        assertTrue(cache.exists(WEATHER));
        SessionStateModel session = SessionStateModel.get(app());
        // The stored manifest URI is the server base plus the moved path.
        assertEquals(server.getBaseUri() + "/and/v2/devices/manifest", session.getCurrentDeviceManifestResourceUri());

        // A rejected AuthKey is renewed and the binding request is sent once more.
        AndroidHost.editData(data, root -> root.putArray("rejectedAuthKeys").add("old"));
        AccountManager accounts = AccountManager.get(app());
        Account account = new Account("someone", "com.htc.cs");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "default", "old");
        AndroidHost.broadcast(new Intent("com.htc.cs.identity.ADD_ACCOUNT_COMPLETED"));
        assertTrue(server.isAccountBound(Build.SERIAL.replace(":", "")));
        // The shadow's renewal above gave the account its new key.
        assertEquals("renewed", accounts.peekAuthToken(account, "default"));
        server.stop();
    }

    @Test
    public void statusesOfOneCodeAreOneKey() {
        // Calling valueOf(1234) twice gives two statuses that are equal with equal hash codes, so
        // the set holds one.
        assertEquals(1, new HashSet<ServiceErrorStatus>(Arrays.asList(ServiceErrorStatus.valueOf(1234), ServiceErrorStatus.valueOf(1234))).size());
    }
}
