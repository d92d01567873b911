/*
 * Checks that the app started by Robolectric logged its greeting with its version, installed its
 * own uncaught-exception handler, and can read its own string, meta-data and xml resources.
 */
package com.htc.cs.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DMApplicationTest {

    @Test
    public void startLogsHelloAndReadsOwnResources() throws Exception {
        // Robolectric creates and starts the application before the test body runs, so the
        // greeting is already in the log.
        DMApplication app = (DMApplication) RuntimeEnvironment.getApplication();
        // ShadowLog keeps every android.util.Log message, so the greeting is found by substring.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("!!! Hello, this is: [1.0 (1)]")));
        // Debug is off here, so the app's own handler is installed.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(DMApplication.class.getName()));

        assertEquals("Device management data cleared; it is being fetched again.",
                app.getString(R.string.manage_space_confirmation));
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        // The meta-data under "com.htc.cs.dm" has to hold the R.xml.dm id; installWeatherApp sets
        // the same key for the client app.
        assertEquals(R.xml.dm, info.metaData.getInt("com.htc.cs.dm"));
        // Reading through a package context checks that the xml resolves when looked up by package
        // name, not only through the app's own Resources.
        XmlResourceParser parser = app.createPackageContext(app.getPackageName(), 0).getResources().getXml(R.xml.dm);
        assertNotNull(parser);
    }
}
