/*
 * Sends package added, replaced and fully removed broadcasts straight to a new
 * PackageUpdateReceiver and checks the config cache against a local test server. Adding the
 * weather app fetches its config and runs a scan that prunes an app row with no installed package.
 * Replacing it after the server data changes fetches the new config. Removing the DM app's own
 * package changes nothing. Removing the weather app drops its entry and sends only REMOVE events
 * for it.
 */
package com.htc.cs.dm.workflow;

import static com.htc.cs.dm.AndroidHost.WEATHER;
import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.dm.content.ContentDescriptor.DMApp;
import com.htc.cs.dm.content.EnabledAppDAO;
import com.htc.cs.dm.receiver.PackageUpdateReceiver;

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
public class PackageUpdateTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Package broadcasts carry the package name as a package: URI, built the same way here.
     */
    private static Intent packageIntent(String action, String packageName) {
        return new Intent(action, Uri.fromParts("package", packageName, null));
    }

    @Test
    public void packagesAddedReplacedAndRemoved() throws Exception {
        Path data = temp.newFile().toPath();
        DMServer server = AndroidHost.startServer(data);
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ConfigCacheDAO cache = ConfigCacheDAO.get(app());

        // An app that went without DM being told is pruned by the scan that a package change runs.
        ContentValues gone = new ContentValues();
        gone.put(DMApp.Columns.APP_ID, "com.example.gone");
        gone.put(DMApp.Columns.VERSION_KEY, "gone-1");
        gone.put(DMApp.Columns.CREATE_TIME, 1L);
        gone.put(DMApp.Columns.LAST_UPDATE_TIME, 1L);
        gone.put(DMApp.Columns.VERSION_CODE, 1);
        gone.put(DMApp.Columns.VERSION_NAME, "1.0");
        // The row is written through the content provider directly, not by any workflow.
        app().getContentResolver().insert(DMApp.RESOURCE_COLLECTION_URI, gone);

        AndroidHost.installWeatherApp(7);
        AndroidHost.deliver(new PackageUpdateReceiver(), packageIntent(Intent.ACTION_PACKAGE_ADDED, WEATHER));
        assertTrue(cache.findConfigBundleByAppID(WEATHER, false).getString("configJson").contains("\"forecastDays\":5"));
        // The gone app's row has no installed package to match, so the scan removed it.
        assertNull(EnabledAppDAO.get(app()).getEnabledApp("com.example.gone"));

        // The server's weather config changes to 6 and the weather app is installed again, so the
        // replace must fetch anew.
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("apps").path(WEATHER).path("config")).put("forecastDays", 6));
        AndroidHost.installWeatherApp(8);
        AndroidHost.deliver(new PackageUpdateReceiver(), packageIntent(Intent.ACTION_PACKAGE_REPLACED, WEATHER));
        assertTrue(cache.findConfigBundleByAppID(WEATHER, false).getString("configJson").contains("\"forecastDays\":6"));

        // The DM app's own package is ignored here.
        AndroidHost.deliver(new PackageUpdateReceiver(), packageIntent(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.htc.cs.dm"));
        assertTrue(cache.exists("com.htc.cs.dm"));

        int sent = shadowOf(app()).getBroadcastIntents().size();
        // The package is taken out of the package manager first, as it would be before the
        // platform sends the broadcast.
        shadowOf(app().getPackageManager()).removePackage(WEATHER);
        AndroidHost.deliver(new PackageUpdateReceiver(), packageIntent(Intent.ACTION_PACKAGE_FULLY_REMOVED, WEATHER));
        assertFalse(cache.exists(WEATHER));
        // Only events from this step are kept; broadcasts without a change event or for other apps
        // are dropped.
        List<ChangeEvent> removed = shadowOf(app()).getBroadcastIntents().stream().skip(sent)
                .map(i -> (ChangeEvent) i.getParcelableExtra(ConfigManager.EXTRA_CHANGE_EVENT))
                .filter(e -> e != null && WEATHER.equals(e.appID)).collect(Collectors.toList());
        assertFalse(removed.isEmpty());
        assertTrue(removed.stream().allMatch(e -> e.action == ChangeEvent.Action.REMOVE));
        server.stop();
    }
}
