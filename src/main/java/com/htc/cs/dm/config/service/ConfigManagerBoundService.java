/*
 * A bound service that exposes IConfigManager over Binder. Each getConfig or getAuthorization call
 * first checks that the calling UID owns the requested appID package. It then packs appID and
 * options into a Bundle and runs the matching workflow through a BoundServiceWorkflowSession,
 * which is given the caller's IServiceResponse for the reply. The binder is created in onCreate
 * and cleared in onDestroy, and onBind hands out whatever instance the current service lifetime
 * holds.
 */
package com.htc.cs.dm.config.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.cs.util.service.BoundServiceWorkflowSession;
import com.htc.cs.util.service.IServiceResponse;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManagerBoundService extends Service
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManagerBoundService.class);

    /**
     * One stub instance per service lifetime, shared by every client that binds.
     */
    private IBinder binder;

    @Override
    public IBinder onBind(Intent bindIntent)
    {
        // Every bind gets the same instance built in onCreate; after onDestroy this field is null.
        return binder;
    }

    @Override
    public void onCreate()
    {
        LOGGER.debug("!!! Starting service: {}", this.getClass().getName());

        binder = new ConfigManagerImpl(this);
    }

    @Override
    public void onDestroy()
    {
        LOGGER.debug("!!! Destroying service: {}", this.getClass().getName());

        binder = null;
    }



    /**
     * An inner class, so that checkServiceCaller can use the enclosing service's PackageManager.
     * Stub methods run on Binder threads, where Binder.getCallingUid reports the remote caller's
     * UID.
     */
    private class ConfigManagerImpl extends IConfigManager.Stub
    {
 
        private Context context;
        
        public ConfigManagerImpl(Context context)
        {
            // Keeps the application context rather than the service instance, and passes it to
            // every workflow session this stub starts.
            this.context = context.getApplicationContext();
        }
        
        @Override
        public void getConfig(IServiceResponse response,
                              String appID,
                              Bundle options)
                   throws RemoteException
        {
            LOGGER.info("*** getConfig: appID={} options={}", appID, options);
            
            // The caller check runs before any work. On a mismatch it throws, so no Bundle is
            // built and no workflow starts.
            checkServiceCaller(appID);
            
            Bundle args = new Bundle();
            args.putString(ConfigManagerServiceGetConfigWorkflow.WORKFLOW_ARG_APP_ID, appID);
            args.putBundle(ConfigManagerServiceGetConfigWorkflow.WORKFLOW_ARG_OPTIONS, options);

            new BoundServiceWorkflowSession(context,
                                            "ConfigManagerService: getConfig",
                                            ConfigManagerServiceGetConfigWorkflow.class,
                                            args,
                                            response).invokeWorkflow();
        }
        
        @Override
        public void getAuthorization(IServiceResponse response,
                                     String appID,
                                     Bundle options)
                    throws RemoteException
        {
            LOGGER.info("*** getAuthorization: appID={} options={}", appID, options);
            
            checkServiceCaller(appID);
            
            Bundle args = new Bundle();
            args.putString(ConfigManagerServiceGetAuthorizationWorkflow.WORKFLOW_ARG_APP_ID, appID);
            args.putBundle(ConfigManagerServiceGetAuthorizationWorkflow.WORKFLOW_ARG_OPTIONS, options);

            new BoundServiceWorkflowSession(context,
                                            "ConfigManagerService: getAuthorization",
                                            ConfigManagerServiceGetAuthorizationWorkflow.class,
                                            args,
                                            response).invokeWorkflow();
        }

        /**
         * Collects every package that shares the caller's UID and requires appID to be one of
         * them. For example, a UID mapping to packages [a.b] that asks for appID "a.b" passes,
         * while one asking for "c.d" gets IllegalArgumentException. Packages that share one UID
         * can therefore request each other's configuration.
         */
        private void checkServiceCaller(String appID)
        {
            int uid = Binder.getCallingUid();
            PackageManager pm = ConfigManagerBoundService.this.getPackageManager();
            List<String> packageNames = Arrays.asList(pm.getPackagesForUid(uid));
            String uidName = pm.getNameForUid(uid);
            LOGGER.info("Caller: uid={} ({}) packages={}", uidName, uid, packageNames);
            
            if (!packageNames.contains(appID))
            {
                LOGGER.info("Illegal attempt to access configuration for {} from {}", appID, packageNames);
                // Thrown from the stub method, so it comes back to the client as an exception
                // raised by its remote call, not as a reply through IServiceResponse.
                throw new IllegalArgumentException(String.format("Illegal attempt to access configuration for [%s] from [%s]", appID, packageNames));
            }
        }
    }
}
