/*
 * Drives one full device-management run and prints what it produces, with no assertions. It starts
 * a DM server on a temp data file, installs the weather app, sends the boot broadcast and fires
 * the alarm that follows it. It then prints, in order, the config cache, the change broadcasts
 * sent, DM's own config and the client API results. Each printed step reads state left by the
 * earlier ones, so the cache and broadcasts show data only once the fired alarm's update has run.
 */
package com.htc.cs.dm;

import static com.htc.cs.dm.AndroidHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.dm.config.ChangeEvent;
import com.htc.cs.dm.config.ConfigManager;
import com.htc.cs.dm.content.ConfigCacheDAO;
import com.htc.cs.dm.content.ConfigCacheEntry;
import com.htc.cs.dm.model.DMConfigController;

import dmserver.DMServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host (Robolectric) against the DM server stand-in, doing the
 * system's part, then calls the config client API as an app does. Not part of the test run:
 * {@code mvn -q test -Dtest=DMStart} (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class DMStart {

    @Test
    public void start() throws Exception {
        DMServer server = AndroidHost.startServer(Files.createTempFile("dm-server", ".json"));
        System.out.println("DM server stand-in: " + server.getBaseUri());
        AndroidHost.installWeatherApp(7);

        System.out.println("--- BOOT_COMPLETED");
        AndroidHost.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        System.out.println("--- The alarm the app set fires");
        // fireNextAlarm returns the alarm it fired, and triggerAtTime is in epoch milliseconds, so
        // wrapping it in a Date prints when that alarm was due.
        System.out.println("alarm at " + new java.util.Date(AndroidHost.fireNextAlarm().triggerAtTime));

        System.out.println("--- Stored by the update");
        for (ConfigCacheEntry entry : ConfigCacheDAO.get(app()).findAllConfigCacheEntry()) {
            // Only getAppID is read from each entry; the JSON comes from a second lookup by that
            // ID.
            System.out.println(entry.getAppID() + ": " + ConfigCacheDAO.get(app()).findConfigBundleByAppID(entry.getAppID(), false).getString("configJson"));
        }
        System.out.println("--- Broadcast by the update");
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            ChangeEvent event = intent.getParcelableExtra(ConfigManager.EXTRA_CHANGE_EVENT);
            // Robolectric keeps every intent the app broadcast, including the boot one sent above,
            // so only intents that carry a ChangeEvent and name a target package are printed.
            if (event != null && intent.getPackage() != null) {
                System.out.println(intent.getAction() + " " + event.action + " " + event.appID + " " + event.configID);
            }
        }
        System.out.println("--- DM config the app fetched for itself");
        System.out.println(DMConfigController.get(app()).getConfigBundle().getString("configJson"));

        System.out.println("--- ConfigManager.get(ctx).getConfig(includeMeta) / getAuthorization()");
        // Services are bound before ConfigManager is used, as ConfigManagerTest also does.
        AndroidHost.bindServices();
        Bundle options = new Bundle();
        options.putBoolean(ConfigManager.OPTIONS_INCLUDE_META, true);
        // With OPTIONS_INCLUDE_META set, the result carries RESULT_META as well, which is printed
        // next to the JSON.
        Bundle config = AndroidHost.offMain(() -> ConfigManager.get(app()).getConfig(options).getResult());
        System.out.println("configJson: " + config.getString(ConfigManager.RESULT_CONFIG_JSON));
        System.out.println("meta: " + config.getBundle(ConfigManager.RESULT_META));
        Bundle authorization = AndroidHost.offMain(() -> ConfigManager.get(app()).getAuthorization().getResult());
        System.out.println("authorization: " + authorization);
        server.stop();
    }
}
