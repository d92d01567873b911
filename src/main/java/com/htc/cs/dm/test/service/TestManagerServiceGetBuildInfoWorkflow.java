/*
 * Returns this app's build information as JSON. BuildInfoFinder supplies an IBuildInfo for the
 * context, JsonUtils.safeToJson turns it into a string, and the string is stored under
 * TestManager.RESULT_BUNDLE_KEY_BUILD_INFO. Workflow arguments are never read, matching the
 * Bundle.EMPTY the dispatcher passes.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.dm.test.TestManager;
import com.htc.cs.env.BuildInfoFinder;
import com.htc.cs.env.IBuildInfo;
import com.htc.cs.util.JsonUtils;

public class TestManagerServiceGetBuildInfoWorkflow extends TestManagerServiceWorkflow {

    private static TestManagerServiceGetBuildInfoWorkflow sInstance;

    /**
     * Lazily created under the class lock, so only one instance exists; the first caller's context
     * is the one used to build it.
     */
    public static TestManagerServiceGetBuildInfoWorkflow get(final Context context) {
        synchronized (TestManagerServiceGetBuildInfoWorkflow.class) {
            if (sInstance == null) {
                sInstance = new TestManagerServiceGetBuildInfoWorkflow(context);
            }
            return sInstance;
        }
    }

    public TestManagerServiceGetBuildInfoWorkflow(Context context) {
        super(context);
    }

    // *************************************************************************
    // Impl
    // *************************************************************************

    @Override
    protected Bundle doServiceMethod(final Context context, final Bundle workflowArgs) {
        final IBuildInfo buildInfo = BuildInfoFinder.getMyBuildInfo(context);
        final Bundle result = new Bundle();
        result.putString(TestManager.RESULT_BUNDLE_KEY_BUILD_INFO, JsonUtils.safeToJson(buildInfo));
        return result;
    }
}
