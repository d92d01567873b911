/*
 * Checks that opening ManageSpaceActivity finishes it at once with a confirmation toast. It also
 * checks that once the services the activity started have run, the cache holds the config the
 * server now serves.
 */
package com.htc.cs.dm.view;

import static com.htc.cs.dm.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.htc.cs.dm.AndroidHost;
import com.htc.cs.dm.R;
import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.dm.view.activity.ManageSpaceActivity;

import dmserver.DMServer;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void manageSpaceResetsUpdatesConfirmsAndFinishes() throws Exception {
        Path data = temp.newFile().toPath();
        DMServer server = AndroidHost.startServer(data);
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The config is changed on the server after the boot update, so 12345 can be in the cache
        // only if a later update fetched it.
        AndroidHost.editData(data, root -> ((ObjectNode) root.path("apps").path("com.htc.cs.dm").path("config")).put("retryInitialIntervalMs", 12345));

        // setup takes the activity through its creation and resume steps, and by the end it is
        // already finishing, so its work happens in those steps.
        ManageSpaceActivity activity = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(app().getString(R.string.manage_space_confirmation), ShadowToast.getTextOfLatestToast());

        // The reset clears the cache and the update fetches it anew.
        AndroidHost.runStartedServices();
        // Only the presence of the edited number in the cached JSON is checked, using the same
        // lookup as DMStart.
        assertTrue(ConfigCacheDAO.get(app()).findConfigBundleByAppID("com.htc.cs.dm", false).getString("configJson").contains("12345"));
        server.stop();
    }
}
