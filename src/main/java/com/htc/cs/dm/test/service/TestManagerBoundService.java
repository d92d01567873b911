/*
 * Android service that receives the test API calls over Binder and runs each one as a workflow.
 * onCreate builds one stub implementation, onBind hands it to every client, and onDestroy drops
 * it. Each stub method first checks the calling uid's packages against the configured allow list.
 * It then packs the request into workflow arguments and starts a BoundServiceWorkflowSession with
 * the client's IServiceResponse. The result or error is therefore delivered through that response
 * object, not through a return value.
 */
package com.htc.cs.dm.test.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.cs.dm.model.DMConfigController;
import com.htc.cs.util.service.BoundServiceWorkflowSession;
import com.htc.cs.util.service.IServiceResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TestManagerBoundService
 */
public class TestManagerBoundService extends Service
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TestManagerBoundService.class);

    /**
     * One stub per service instance, shared by every bound client; it is set in onCreate and
     * cleared in onDestroy.
     */
    private IBinder binder;
    
    @Override
    public IBinder onBind(Intent bindIntent) {
        return binder;
    }

    @Override
    public void onCreate() {

        LOGGER.debug("!!! Starting service: {}", getClass().getName());
        
        // Passes the service as the Context used for config lookups and workflow sessions.
        binder = new DeviceManagerTestImpl(this);
    }
    
    @Override
    public void onDestroy() {

        LOGGER.debug("!!! Destroying service: {}", getClass().getName());
        
        binder = null;
    }

    /**
     * Binder stub whose methods run on the calling binder thread. Every method follows the same
     * order: log the request, authorize the caller, build the workflow arguments, then start a
     * session that answers through response.
     */
    private class DeviceManagerTestImpl extends IDeviceManagerTest.Stub {
        private Context context; 
        
        public DeviceManagerTestImpl(Context context) {
            this.context = context;
        }
        
        @Override
        public void initDM(IServiceResponse response, Bundle data) throws RemoteException {
            
            LOGGER.debug("initDM: data={}", data);
            
            // Authorization comes first, so a rejected caller gets a SecurityException before any
            // workflow is created.
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            // The request bundle is not forwarded; the init workflow always gets the shared empty
            // bundle.
            Bundle workflowArgs = Bundle.EMPTY;
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: initDM", 
                                                              TestManagerServiceInitWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }

        @Override
        public void resetDM(IServiceResponse response, Bundle data) throws RemoteException {
            
            LOGGER.debug("resetDM: data={}", data);
            
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            Bundle workflowArgs = new Bundle();
            // The client's options bundle is nested whole under the workflow's options key, not
            // merged, so {resetHard=true} becomes a single entry holding that bundle. A null data
            // is stored as a null entry.
            workflowArgs.putBundle(TestManagerServiceResetWorkflow.WORKFLOW_ARG_OPTIONS, data);
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: resetDM", 
                                                              TestManagerServiceResetWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }

        @Override
        public void refresh(IServiceResponse response, Bundle data) throws RemoteException {
            
            LOGGER.debug("refresh: data={}", data);
            
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            Bundle workflowArgs = new Bundle();
            // Same nesting as resetDM, but under the refresh workflow's own options key.
            workflowArgs.putBundle(TestManagerServiceRefreshWorkflow.WORKFLOW_ARG_OPTIONS, data);
            
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: refresh", 
                                                              TestManagerServiceRefreshWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }

        @Override
        public void getBuildInfo(IServiceResponse response, Bundle data) throws RemoteException {
            
            LOGGER.debug("getBuildInfo: data={}", data);
            
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            // Options sent by the client are ignored here, as they are in getDeviceManifest,
            // getPrefs and restorePrefs.
            Bundle workflowArgs = Bundle.EMPTY;
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: getBuildInfo", 
                                                              TestManagerServiceGetBuildInfoWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }
        
        @Override
        public void getDeviceManifest(IServiceResponse response, Bundle data) throws RemoteException {
            
            LOGGER.debug("getDeviceManifest: data={}", data);
            
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            Bundle workflowArgs = Bundle.EMPTY;
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: getDeviceManifest", 
                                                              TestManagerServiceGetDeviceManifestWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }
        
        @Override
        public void getConfig(IServiceResponse response, Bundle data) throws RemoteException {
            
            LOGGER.debug("getConfig: data={}", data);
            
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            Bundle workflowArgs = new Bundle();
            // When the client passed null, TestManager has already replaced it with a bundle that
            // asks for the current DM config, so the workflow sees at least that option when the
            // call comes through TestManager.
            workflowArgs.putBundle(TestManagerServiceGetConfigWorkflow.WORKFLOW_ARG_OPTIONS, data);
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: getConfig", 
                                                              TestManagerServiceGetConfigWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }

        @Override
        public void getPrefs(IServiceResponse response, Bundle data) throws RemoteException {
            
            LOGGER.debug("getPrefs: data={}", data);
            
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            Bundle workflowArgs = Bundle.EMPTY;
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: getPrefs", 
                                                              TestManagerServiceGetPrefsWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }
        
        @Override
        public void applyPrefs(IServiceResponse response, Bundle data) throws RemoteException {
            
            LOGGER.debug("applyPrefs: data={}", data);
            
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            Bundle workflowArgs = new Bundle();
            // The whole bundle is treated as the preferences to apply and is nested under
            // WORKFLOW_ARG_PREFS, not under an options key.
            workflowArgs.putBundle(TestManagerServiceApplyPrefsWorkflow.WORKFLOW_ARG_PREFS, data);
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: applyPrefs", 
                                                              TestManagerServiceApplyPrefsWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }
                
        @Override
        public void restorePrefs(IServiceResponse response, Bundle data) throws RemoteException {
            
            LOGGER.debug("restorePrefs: data={}", data);
            
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            Bundle workflowArgs = Bundle.EMPTY;
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: restorePrefs", 
                                                              TestManagerServiceRestorePrefsWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }
        
        @Override
        public void triggerSelfUpdate(IServiceResponse response, Bundle data) throws RemoteException {

            LOGGER.debug("triggerSelfUpdate: data={}", data);
            
            checkServiceCaller();
            
            BoundServiceWorkflowSession session;
            
            // No arguments are passed because the request is mapped to
            // TestManagerServiceNoOpWorkflow, not to a self-update workflow.
            Bundle workflowArgs = Bundle.EMPTY;
            
            session = new BoundServiceWorkflowSession(context, "TestManagerService: triggerSelfUpdate", 
                                                              TestManagerServiceNoOpWorkflow.class, 
                                                              workflowArgs,
                                                              response);

            session.invokeWorkflow();
        }

        /**
         * Rejects a call unless at least one package of the calling uid is in the configured allow
         * list. Binder.getCallingUid gives the remote caller's uid only while an incoming binder
         * call is being handled, so this check must run in the stub method itself, before any
         * hand-off to another thread.
         */
        private void checkServiceCaller() {
            
            int uid = Binder.getCallingUid();

            PackageManager pm = TestManagerBoundService.this.getPackageManager();
            
            // A uid can map to several packages when they share a user id, so all of them are
            // collected for the match below.
            List<String> packageNames = Arrays.asList(pm.getPackagesForUid(uid));
            String uidName = pm.getNameForUid(uid);   
            
            LOGGER.debug("Caller: uid={} ({}) packages={}", uidName, uid, packageNames);
            
            // The allow list is read from the DM config on every call, not cached here, so each
            // request is checked against whatever getConfig returns at that moment.
            Set<String> allowedPackageNames = DMConfigController.get(context).getConfig().getTestApiAllowedPackageNames();
            
            // A null set turns the check off entirely and lets every caller through; an empty set,
            // by contrast, rejects everyone.
            if (allowedPackageNames == null) {
                
                LOGGER.warn("Test API allowed package names check disabled.");
                    
            } else {
            
                boolean allowed = false;
                
                // One matching package is enough to authorize the whole uid, and the loop stops at
                // the first match.
                for (String packageName : packageNames) {
                    
                    if (allowedPackageNames.contains(packageName)) {
                        
                        allowed = true;
                        
                        break;
                    }
                }
                
                if (!allowed) {
                    String message = "The caller is not allowed access (caller package names=" + packageNames + ")"; 
                    
                    // SecurityException is one of the exceptions Binder writes back to a remote
                    // caller, so the client sees it thrown from its own call, and no session is
                    // started.
                    throw new SecurityException(message);
                }
            }
        }
    }
}
