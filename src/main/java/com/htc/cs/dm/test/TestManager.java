/*
 * Client-side entry point that turns each Device Manager test operation into one asynchronous call
 * on a bound service. A single shared instance holds the application context. Every public
 * operation prepares its option bundle and wraps it in a fresh anonymous
 * TestManagerBoundServiceTask, whose withConnectedService forwards the matching IDeviceManagerTest
 * call. It then returns that task after bind(). Callers read the outcome through the returned
 * TestManagerFuture, blocking on getResult or cancelling it.
 */
package com.htc.cs.dm.test;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.htc.cs.dm.test.service.IDeviceManagerTest;
import com.htc.cs.dm.test.service.TestManagerBoundServiceTask;
import com.htc.cs.util.service.IServiceResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TestManager
 */
public class TestManager 
{
    /**
     * Option keys placed in the request bundle; the service receives them nested inside the
     * workflow arguments, and getConfig sets OPTIONS_GET_CONFIG_CURRENT_DM_CONFIG itself when no
     * bundle is given.
     */
    public static final String OPTIONS_RESET_HARD = "resetHard";
    public static final String OPTIONS_RESET_CLEAR_ONLY = "clearOnly";
    public static final String OPTIONS_GET_CONFIG_CURRENT_DM_CONFIG = "getConfigCurrentDMConfig";
    public static final String OPTIONS_GET_CONFIG_APP_ID = "getConfigAppID";
    
    public static final int STATUS_OK = 0;
    
    /**
     * Keys for reading values out of a result Bundle; none are written in this class, so the
     * service workflows have to use the same strings.
     */
    public static final String RESULT_BUNDLE_KEY_STATUS = "status";
    public static final String RESULT_BUNDLE_KEY_CONFIG_JSON = "configJson";
    public static final String RESULT_BUNDLE_KEY_DEVICE_MANIFEST = "deviceManifest";
    public static final String RESULT_BUNDLE_KEY_BUILD_INFO = "buildInfo";
    
    public static final String RESULT_BUNDLE_KEY_PREFS_VERSION = "prefsVersion";   
    public static final String RESULT_BUNDLE_KEY_PREFS_JSON = "prefsJson";
    
    private static final boolean USE_BOUND_SERVICE = true;

    private static final Logger LOGGER = LoggerFactory.getLogger(TestManager.class);
    
    /**
     * Created lazily on the first get and reused for the life of the process; every read and write
     * of it happens under the class lock in get.
     */
    private static TestManager sInstance = null;
    
    /**
     * Returns the shared instance and creates it on first use. The null check runs before the
     * lock, so a null argument fails even when an instance already exists. Only the first caller's
     * context is used; contexts passed later are ignored.
     */
    public static TestManager get(Context context) {
        
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        } 

        // Locking on the class makes the check-and-create atomic, so two threads calling get at
        // the same time cannot build two instances.
        synchronized (TestManager.class) {
            
            if (sInstance == null) {
                
                sInstance = new TestManager(context);
                
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            
            return sInstance;
        }
    }
    
    private Context appContext;
    
    private TestManager(Context context) {
        // Stores the application context rather than the caller's, so a singleton that outlives an
        // Activity does not keep that Activity alive.
        appContext = context.getApplicationContext();
    }
    
    /**
     * Initialize the Device Manager.
     *
     * @param data the optional initialization data to pass into the DeviceManager
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture initDM(Bundle data) {
        
        LOGGER.debug("initDM: extras={}", data);
        
        // Copies the caller's bundle before the task captures it, so changes the caller makes
        // after initDM returns cannot reach the service call. A null argument becomes the shared
        // empty bundle instead.
        final Bundle theData = (data != null) ? new Bundle(data) : Bundle.EMPTY;
        
        // Each call builds a new one-shot task. withConnectedService is the only step specific to
        // initDM; binding and result handling come from TestManagerBoundServiceTask.
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                service.initDM(response, theData);
            }
        };
        
        // The task itself implements TestManagerFuture, so the cast holds when bind returns the
        // task; the caller then waits on it with getResult or cancels it.
        return (TestManagerFuture) task.bind();
    }
       
    /**
     * Reset the Device Manager.
     * <p>
     * The options (e.g. OPTIONS_RESET_HARD, OPTIONS_RESET_CLEAR_ONLY) are passed in the bundle.
     * 
     * @param data the optional options for the reset
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture resetDM(Bundle data) {
        
        LOGGER.debug("resetDM: extras={}", data);
        
        final Bundle theData = (data != null) ? new Bundle(data) : Bundle.EMPTY;
        
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                // The bundle carries reset options such as OPTIONS_RESET_HARD or
                // OPTIONS_RESET_CLEAR_ONLY; on the service side it is nested under the reset
                // workflow's options key.
                service.resetDM(response, theData);
            }
        };
        
        return (TestManagerFuture) task.bind();
    }
    
    /**
     * Refresh the device.
     * 
     * @param data the options for the refresh
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture refresh(Bundle data) {
        
        LOGGER.debug("refresh: extras={}", data);
        
        final Bundle theData = (data != null) ? new Bundle(data) : Bundle.EMPTY;
        
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                service.refresh(response, theData);
            }
        };
        
        return (TestManagerFuture) task.bind();
    }

    /**
     * Get the configuration entries currently used by the Device Manager.
     * <p>
     * If no options are given, OPTIONS_GET_CONFIG_CURRENT_DM_CONFIG is requested.
     *  
     * @param data the options for the getConfig request.  
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture getConfig(Bundle data) {
        
        LOGGER.debug("getConfig: extras={}", data);
        
        // Unlike the other operations, a null argument gets a new bundle with
        // OPTIONS_GET_CONFIG_CURRENT_DM_CONFIG set to true, so getConfig(null) sends
        // {getConfigCurrentDMConfig=true}. A non-null bundle is passed as is, without a copy, so
        // changes the caller makes afterwards can still show up in the request.
        if (data == null) {
            data = new Bundle();
            data.putBoolean(OPTIONS_GET_CONFIG_CURRENT_DM_CONFIG, true);
        }
        
        final Bundle theData = data;
        
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                service.getConfig(response, theData);
            }
        };
        
        return (TestManagerFuture) task.bind();
    }
    
    /**
     * Get the build info for the Device Manager (DM).
     * 
     * @param data optional data to pass into the DM for returning the build info
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture getBuildInfo(Bundle data) {
        
        LOGGER.debug("getBuildInfo: extras={}", data);
        
        final Bundle theData = (data != null) ? new Bundle(data) : Bundle.EMPTY;
        
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                // The copied options go over the binder, but the service's getBuildInfo ignores
                // them and starts its workflow with an empty argument bundle.
                service.getBuildInfo(response, theData);
            }
        };
        
        return (TestManagerFuture) task.bind();
    }
    
    /**
     * Get the currently applied Device Manifest from the Device Manager (DM).
     * 
     * @param data optional data to pass into the DM for returning the Device Manifest
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture getDeviceManifest(Bundle data) {
        
        LOGGER.debug("getDeviceManifest: extras={}", data);
        
        final Bundle theData = (data != null) ? new Bundle(data) : Bundle.EMPTY;
        
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                // As with getBuildInfo, the service side drops this bundle and runs its workflow
                // with empty arguments.
                service.getDeviceManifest(response, theData);
            }
        };
        
        return (TestManagerFuture) task.bind();
    }
    
    /**
     * Get the preferences for the Device Manager.
     * 
     * @param data the options for the getPrefs request.  
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture getPrefs(Bundle data) {
        
        LOGGER.debug("getPrefs: extras={}", data);
        
        final Bundle theData = (data != null) ? new Bundle(data) : Bundle.EMPTY;
        
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                service.getPrefs(response, theData);
            }
        };
        
        return (TestManagerFuture) task.bind();
    }
    
    /**
     * Set the preferences for the Device Manager.
     * 
     * @param data the options for the applyPrefs request.  
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture applyPrefs(Bundle data) {
        
        LOGGER.debug("applyPrefs: data={}", data);
        
        final Bundle theData = (data != null) ? new Bundle(data) : Bundle.EMPTY;
        
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                // This is the only call whose bundle is treated as the preferences themselves; the
                // service nests it under the apply-prefs workflow's prefs key, not an options key.
                service.applyPrefs(response, theData);
            }
        };
        
        return (TestManagerFuture) task.bind();
    }
    
    /**
     * Restore the preferences of the Device Manager.
     * 
     * @param data the options for the restorePrefs request.  
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture restorePrefs(Bundle data) {
        
        LOGGER.debug("restorePrefs: extras={}", data);
        
        final Bundle theData = (data != null) ? new Bundle(data) : Bundle.EMPTY;
        
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                service.restorePrefs(response, theData);
            }
        };
        
        return (TestManagerFuture) task.bind();
    }
    
    /**
     * Trigger the Device Manager to update itself.
     * 
     * @param data the options for the triggerSelfUpdate request.  
     * 
     * @return the future (for retrieving the result or cancelling the execution)    
     */
    public TestManagerFuture triggerSelfUpdate(Bundle data) {
        
        LOGGER.debug("triggerSelfUpdate: extras={}", data);
        
        final Bundle theData = (data != null) ? new Bundle(data) : Bundle.EMPTY;
        
        TestManagerBoundServiceTask task = new TestManagerBoundServiceTask(appContext) {
            @Override
            public void withConnectedService(IDeviceManagerTest service, IServiceResponse response) throws RemoteException
            {
                // The service routes this request to TestManagerServiceNoOpWorkflow and drops the
                // bundle.
                service.triggerSelfUpdate(response, theData);
            }
        };
        
        return (TestManagerFuture) task.bind();
    }
    
}
