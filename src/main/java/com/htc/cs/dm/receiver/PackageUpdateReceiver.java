/*
 * Filters package install, replace and full-removal broadcasts and hands each one to
 * PackageUpdateWorkflow as an operation ordinal plus the package name. onReceive checks the
 * action, then the data URI, then the package name, and logs and drops the broadcast at the first
 * failure. processPackageUpdate then picks the operation. Fresh installs are forwarded only for
 * packages listed as enabled apps. Replaces and removals are forwarded for any package.
 */
package com.htc.cs.dm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.dm.content.EnabledAppMetaData;
import com.htc.cs.dm.workflow.PackageUpdateWorkflow;
import com.htc.cs.util.workflow.WorkflowService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageUpdateReceiver extends BroadcastReceiver
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PackageUpdateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LOGGER.debug("onReceive: intent={}", intent);

        if (intent != null)
        {
            String intentAction = intent.getAction();
            // Any action outside these three is rejected here, which keeps processPackageUpdate's
            // final else from being reached.
            if (!Intent.ACTION_PACKAGE_ADDED.equals(intentAction) &&
                    !Intent.ACTION_PACKAGE_REPLACED.equals(intentAction) &&
                    !Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intentAction))
            {
                LOGGER.warn("Ignoring unknown action: {}", intentAction);
            }
            else
            {
                Uri uri = intent.getData();
                if (uri == null)
                {
                    LOGGER.warn("No data available in intent...ignoring request.");
                }
                else
                {
                    // Get the installed package name (i.e. "com.test.foo")
                    String packageName = uri.getSchemeSpecificPart();
                    // A null or empty name drops the broadcast instead of starting a workflow with
                    // no package.
                    if (TextUtils.isEmpty(packageName))
                    {
                        LOGGER.warn("No package name available in intent...ignorning request.");
                    }
                    else
                    {
                        processPackageUpdate(context, intent, intentAction, uri, packageName);
                    }
                }
            }
        }
    }

    private void processPackageUpdate(Context context, Intent intent, String intentAction, Uri uri, String packageName)
    {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intentAction))
        {
            // When an update replaces an installed package, the system sends ADDED with
            // EXTRA_REPLACING true alongside REPLACED. Skipping that ADDED here gives one workflow
            // run per update. A missing extra counts as a fresh install.
            boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!isReplacing)
            {
                LOGGER.info("vvv Package added: [{}]", packageName);

                // Only handle enabled applications
                if (EnabledAppMetaData.get(context).isEnabledApp(packageName))
                {
                    // A package that is not an enabled app is dropped after the log line above,
                    // and no workflow starts.
                    Bundle workflowArgs = new Bundle();
                    workflowArgs.putInt(PackageUpdateWorkflow.ARGS_KEY_OP, PackageUpdateWorkflow.Operation.ADD.ordinal());
                    workflowArgs.putString(PackageUpdateWorkflow.ARGS_KEY_PACKAGE_NAME, packageName);

                    WorkflowService.startLocalWorkflow(context, PackageUpdateWorkflow.class,
                            workflowArgs);
                }
            }
        }
        else if (Intent.ACTION_PACKAGE_REPLACED.equals(intentAction))
        {
            LOGGER.info("vvv Package replaced: [{}]", packageName);

            Bundle workflowArgs = new Bundle();
            // Unlike ADD, replace and remove skip the enabled-app check, so the workflow receives
            // them for every package.
            workflowArgs.putInt(PackageUpdateWorkflow.ARGS_KEY_OP, PackageUpdateWorkflow.Operation.REPLACE.ordinal());
            workflowArgs.putString(PackageUpdateWorkflow.ARGS_KEY_PACKAGE_NAME, packageName);

            WorkflowService.startLocalWorkflow(context, PackageUpdateWorkflow.class, workflowArgs);
        }
        else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intentAction))
        {
            LOGGER.info("vvv Package removed: [{}]", packageName);

            Bundle workflowArgs = new Bundle();
            workflowArgs.putInt(PackageUpdateWorkflow.ARGS_KEY_OP, PackageUpdateWorkflow.Operation.REMOVE.ordinal());
            workflowArgs.putString(PackageUpdateWorkflow.ARGS_KEY_PACKAGE_NAME, packageName);

            WorkflowService.startLocalWorkflow(context, PackageUpdateWorkflow.class, workflowArgs);
        }
        else
        {
            // Reached only if onReceive's filter and this chain fall out of step, for example an
            // action accepted there but not handled here.
            throw new IllegalStateException("Unable to process action: " + intentAction);
        }
    }
}
