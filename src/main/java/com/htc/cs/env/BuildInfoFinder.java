/*
 * Loads a module's build information by reflection, so this code needs no compile-time link to the
 * generated class; getMyBuildInfo uses the calling app's package name.
 */
package com.htc.cs.env;

import android.content.Context;

/**
 * Finds a module's build information: the class {@code <packageName>.BuildInfo} and its static
 * {@code get(Context)} method.
 */
public class BuildInfoFinder {

    private BuildInfoFinder() {}

    public static IBuildInfo getBuildInfo(Context context, String packageName) {
        try {
            Class<?> buildInfoClass = Class.forName(packageName + ".BuildInfo");
            // A missing class or method, or a get that throws, becomes an IllegalStateException; a
            // result that is not an IBuildInfo fails the cast instead.
            return (IBuildInfo) buildInfoClass.getMethod("get", Context.class).invoke(null, context);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("No build information for package " + packageName, ex);
        }
    }

    public static IBuildInfo getMyBuildInfo(Context context) {
        return getBuildInfo(context, context.getPackageName());
    }
}
