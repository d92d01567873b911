/*
 * Checks that an update blocked by a missing network runs once connectivity returns. Boot with no
 * network enables the network change receiver. A connectivity broadcast while still offline sends
 * nothing. A second broadcast, after the network is restored, stores the DM config and disables
 * the receiver again.
 */
package com.htc.cs.dm.workflow;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.dm.receiver.NetworkChangeReceiver;

import dmserver.DMServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkBackTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void updateRunsWhenTheNetworkComesBack() throws Exception {
        DMServer server = AndroidHost.startServer(temp.newFile().toPath());
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before it is cleared so it can be put back.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot without network leaves the receiver enabled to wait for one.
        assertTrue(NetworkChangeReceiver.isReceiverEnabled(app()));

        // Still no network: nothing is sent.
        AndroidHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(ConfigCacheDAO.get(app()).exists("com.htc.cs.dm"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        AndroidHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(ConfigCacheDAO.get(app()).exists("com.htc.cs.dm"));
        // The receiver is off again once the update has gone through.
        assertFalse(NetworkChangeReceiver.isReceiverEnabled(app()));
        server.stop();
    }
}
