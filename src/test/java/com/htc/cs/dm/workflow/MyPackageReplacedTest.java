/*
 * Checks that replacing the DM app's own package resets it hard. Cached configs are gone, factory
 * presets are restored and no alarm is left pending. The follow-up update waits because the
 * factory server is unreachable. The test then points the bootstrap URI at the local server
 * through prefs and restores the network, so the waiting update runs and stores the DM config
 * again.
 */
package com.htc.cs.dm.workflow;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.dm.controller.PrefsController;
import com.htc.cs.dm.model.FactoryPresets;
import com.htc.cs.dm.model.SessionStateModel;

import dmserver.DMServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPackageReplacedTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void ownPackageReplacedResetsHardThenUpdates() throws Exception {
        DMServer server = AndroidHost.startServer(temp.newFile().toPath());
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(ConfigCacheDAO.get(app()).exists("com.htc.cs.dm"));

        // The update that follows the reset finds no network (the factory server is not reachable
        // here), so it waits for one.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AndroidHost.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // No alarm is pending after the reset, since the update is waiting for network.
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        assertFalse(ConfigCacheDAO.get(app()).exists("com.htc.cs.dm"));
        // The service base URI is back at its factory value.
        assertEquals("https://dm.vendor.example", FactoryPresets.get(app()).getServiceBaseUri());
        assertTrue(SessionStateModel.get(app()).getInfo().startsWith("Waiting for network"));

        Bundle prefs = new Bundle();
        // The prefs JSON holds only bootstrapBaseUri, set to the local server, so the next update
        // reaches it.
        prefs.putString("prefsJson", "{\"bootstrapBaseUri\":\"" + server.getBaseUri() + "\"}");
        PrefsController.get(app()).applyPrefsBundle(prefs);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AndroidHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(ConfigCacheDAO.get(app()).exists("com.htc.cs.dm"));
        server.stop();
    }
}
