/*
 * Gives the process one shared AppEnv, created on the first get call and kept for the life of the
 * process, which reads the app's own package information through the application context.
 */
package com.htc.cs.env;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The environment of the running app.
 */
public class AppEnv {

    private static AppEnv sInstance = null;

    private Context appContext;

    public static AppEnv get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // The class lock makes racing first calls build only one instance; once it exists, a later
        // call's context is only checked for null and then ignored.
        synchronized (AppEnv.class) {
            if (sInstance == null) {
                sInstance = new AppEnv(context);
            }
            return sInstance;
        }
    }

    private AppEnv(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The app's version name and code, e.g. "1.0 (1)".
     */
    public String getAppVersion() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return String.format("%s (%d)", info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            // A miss on the app's own package is rethrown as an unchecked error, so callers need
            // no catch.
            throw new IllegalStateException("No package info for " + appContext.getPackageName(), ex);
        }
    }
}
