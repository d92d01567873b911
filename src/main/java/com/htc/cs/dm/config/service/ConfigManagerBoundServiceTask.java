/*
 * A client-side handle that binds to the config service by Intent action and also acts as a
 * ConfigManagerFuture. BoundServiceTask provides the binding and future machinery. This class
 * turns raw binders into IConfigManager and maps the future's failures to DMException types in
 * getResult. It also rebuilds the service's Unavailable and Unauthorized error replies as
 * exceptions. The class is abstract, so the remote call itself belongs to subclasses.
 */
package com.htc.cs.dm.config.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.htc.cs.dm.config.ConfigManagerCallback;
import com.htc.cs.dm.config.ConfigManagerFuture;
import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.OperationCanceledException;
import com.htc.cs.dm.config.UnauthorizedException;
import com.htc.cs.dm.config.UnavailableException;
import com.htc.cs.util.service.BoundServiceTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigManagerBoundServiceTask extends BoundServiceTask<IConfigManager>
                                                	implements ConfigManagerFuture
{
	
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManagerBoundServiceTask.class);
    
    /**
     * Returned by bindServiceAction for the base class to bind with.
     */
    private static final String BIND_SERVICE_ACTION = "com.htc.cs.dm.intent.action.BIND_CORE_SERVICE";
	
	public ConfigManagerBoundServiceTask(Context context)
	{
		this(context, null, null);
	}
	
	public ConfigManagerBoundServiceTask(Context context, ConfigManagerCallback callback)
	{
		this(context, callback, null);
	}
	
	public ConfigManagerBoundServiceTask(Context context, ConfigManagerCallback callback, Handler handler)
	{
		super(context, callback, handler);
	}
	

	@Override
	protected IConfigManager asInterface(IBinder binder)
	{
		// The standard AIDL helper: it returns the local stub when the binder lives in the same
		// process, and a proxy otherwise.
		return IConfigManager.Stub.asInterface(binder);
	}
	
    @Override
	protected String bindServiceAction()
	{
		return BIND_SERVICE_ACTION;
	}
    
	@Override
	public Bundle getResult() throws DMException
	{
		return getResult(null, null);
	}

	/**
	 * Blocks for the result: a null timeout uses the untimed get(), otherwise get(timeout,
	 * timeUnit). Every failure of the future is turned into a DMException subtype or rethrown
	 * unchecked, and the finally block calls cancel(true) on every exit, success included.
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
			// Cancellation and interruption both surface as OperationCanceledException and differ
			// only in the message.
			throw new OperationCanceledException("Operation canceled", ex);
		}
		catch (java.util.concurrent.TimeoutException ex)
		{
			// Written fully qualified because this library's TimeoutException has the same simple
			// name as the java.util.concurrent one caught above.
			throw new com.htc.cs.dm.config.TimeoutException("Operation timeout", ex);
		}
		catch (InterruptedException ex)
		{
			throw new OperationCanceledException("Operation interrupted", ex);
		}
		catch (ExecutionException ex)
		{
			// Unwraps the failure. RuntimeException, Error and DMException causes are rethrown
			// unchanged, and any other checked cause becomes an IllegalStateException wrapping the
			// ExecutionException.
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
		
		// Both known opcodes read the same three Bundle entries: the message, reasonCode and
		// reasonJson. getInt gives 0 when reasonCode is absent, and every other opcode falls
		// through to the base class mapping.
		switch (opCode)
		{
			case UnavailableException.OPCODE:
			case UnauthorizedException.OPCODE:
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
						return new IllegalStateException("Unknown core service error opCode: " + opCode);
				}
				
			default:
				return super.convertErrorToException(opCode, errorData);
		}
	}
}
