/*
 * The client-side counterpart of ConfigManagerCommandService. getConfig or getAuthorization builds
 * an Intent with the action, the target package, appID and options, passes it to
 * CommandServiceTask.invokeService, and returns this task as the ConfigManagerFuture. getResult
 * maps the future's failures to DMException types, and error replies with the Unavailable or
 * Unauthorized opcodes are rebuilt from their error Bundle. The action and extra-key constants are
 * package-private, so the service in the same package reads the same names.
 */
package com.htc.cs.dm.config.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.htc.cs.dm.config.ConfigManagerCallback;
import com.htc.cs.dm.config.ConfigManagerFuture;
import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.OperationCanceledException;
import com.htc.cs.dm.config.UnauthorizedException;
import com.htc.cs.dm.config.UnavailableException;
import com.htc.cs.util.service.CommandServiceTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManagerCommandServiceTask extends CommandServiceTask implements ConfigManagerFuture
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManagerCommandServiceTask.class);
    
    /**
     * Passed to setPackage, so the Intent resolves only to components in this package.
     */
    private static final String REQUEST_TARGET_PACKAGE = "com.htc.cs.dm";

    /**
     * These must equal what ConfigManagerCommandService compares against; any other value gets
     * that service's unknown-action reply.
     */
    static final String ACTION_GET_CONFIG = "com.htc.cs.dm.intent.action.config.GET_CONFIG";
    static final String ACTION_GET_AUTHORIZATION = "com.htc.cs.dm.intent.action.config.GET_AUTHORIZATION";
    
    /**
     * These extra keys are read by the service. appID must be non-empty or the reply is
     * ERROR_OPCODE_BAD_ARGUMENTS, while options may be null.
     */
    static final String REQUEST_EXTRA_KEY_APP_ID = "appID";
    static final String REQUEST_EXTRA_KEY_OPTIONS = "options";
    
    
    public ConfigManagerCommandServiceTask(Context context)
    {
        this(context, null, null);
    }
    
    public ConfigManagerCommandServiceTask(Context context, ConfigManagerCallback callback)
    {
        this(context, callback, null);
    }
    
    public ConfigManagerCommandServiceTask(Context context, ConfigManagerCallback callback, Handler handler)
    {
        super(context, callback, handler);
    }
    

    @Override
    public Bundle getResult() throws DMException
    {
        return getResult(null, null);
    }

    /**
     * Same contract as the bound-service task: a null timeout waits without limit, a timeout maps
     * to the library TimeoutException, and the finally block cancels the task on every exit.
     */
    @Override
    public Bundle getResult(Long timeout, TimeUnit timeUnit) throws DMException
    {
        LOGGER.debug("getResult: timeout={} unit={}", timeout, timeUnit);
        
        try
        {
            if (timeout == null)
            {
                return get();
            }
            else
            {
                return get(timeout, timeUnit);
            }
        }
        catch (CancellationException ex)
        {
            throw new OperationCanceledException("Operation canceled", ex);
        }
        catch (java.util.concurrent.TimeoutException ex)
        {
            throw new com.htc.cs.dm.config.TimeoutException("Operation timeout", ex);
        }
        catch (InterruptedException ex)
        {
            throw new OperationCanceledException("Operation interrupted", ex);
        }
        catch (ExecutionException ex)
        {
            // RuntimeException, Error and DMException causes are rethrown unchanged. Any other
            // checked cause is reported as IllegalStateException.
            Throwable cause = ex.getCause();
            
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            else if (cause instanceof Error)
            {
                throw (Error) cause;
            }
            else if (cause instanceof DMException)
            {
                throw (DMException) cause;
            }
            else
            {
                throw new IllegalStateException("Unknown exception type thrown when getting result", ex);
            }
        }
        finally
        {
            cancel(true);
        }
    }

    @Override
    protected Exception convertErrorToException(int opCode, Bundle errorData)
    {
        LOGGER.debug("convertErrorToException: opCode={} errorData={}", opCode, errorData);
        
        switch (opCode)
        {
            case UnavailableException.OPCODE:
            case UnauthorizedException.OPCODE:
                // Example: an error reply with UnauthorizedException.OPCODE whose Bundle holds the
                // message "denied" and a reasonJson but no reasonCode becomes
                // UnauthorizedException(0, reasonJson, "denied").
                String errorMessage = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
                int reasonCode = errorData.getInt("reasonCode");
                String reasonJson = errorData.getString("reasonJson");
                
                switch (opCode)
                {
                    case UnavailableException.OPCODE:
                        return new UnavailableException(reasonCode, reasonJson, errorMessage);

                    case UnauthorizedException.OPCODE:
                        return new UnauthorizedException(reasonCode, reasonJson, errorMessage);
                        
                    default:
                        // Unreachable: the outer switch only admits the two codes above
                        return new IllegalStateException("Unknown config service error opCode: " + opCode);
                }
                
            default:
                return super.convertErrorToException(opCode, errorData);
        }
    }
    

    /**
     * Returns this same task, so the caller waits on it through getResult or the callback given to
     * the constructor.
     */
    public ConfigManagerFuture getConfig(String appID, Bundle options)
    {
        return invokeService(ACTION_GET_CONFIG, appID, options);
    }
    
    public ConfigManagerFuture getAuthorization(String appID, Bundle options)
    {
        return invokeService(ACTION_GET_AUTHORIZATION, appID, options);
    }
    
    /**
     * Puts only the action, package, appID and options on the Intent. The ResultReceiver extra
     * that the service requires is not added here, and the service drops any request that lacks
     * it.
     */
    private ConfigManagerFuture invokeService(String action, String appID, Bundle options)
    {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(action);
        serviceIntent.setPackage(REQUEST_TARGET_PACKAGE);
        serviceIntent.putExtra(REQUEST_EXTRA_KEY_APP_ID, appID);
        serviceIntent.putExtra(REQUEST_EXTRA_KEY_OPTIONS, options);
        
        invokeService(serviceIntent);
        
        return this;
    }
}
