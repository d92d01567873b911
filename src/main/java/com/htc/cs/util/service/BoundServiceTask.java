package com.htc.cs.util.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for a bound service task. Tasks of this type are used to perform
 * operations on a service within another app. While this task is asynchronous,
 * it typically involves expensive IPC, so may not be well suited as a general
 * use API.
 *
 * @param <ServiceType> - IInterface
 */
public abstract class BoundServiceTask<ServiceType extends IInterface> extends ServiceTask implements ServiceConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(BoundServiceTask.class);
	private ServiceType serviceProxy;
	/**
	 * One response object per task, reused for every bind and every retry of the service call.
	 */
	private IServiceResponse serviceResponse;
	/**
	 * Set while a binding is held, connected or not, so that ensureUnbind releases it.
	 */
	private boolean bound;

    /**
     * Constructor for {@link BoundServiceTask}.
     * @param context the context in which to execute this task
     */
	public BoundServiceTask(Context context) {
	    this(context, null, null);
	}

	 /**
     * Constructor for {@link BoundServiceTask}.
     * @param context the context in which to execute this task
     * @param callback see {@link ServiceCallback}
     */
	public BoundServiceTask(Context context, ServiceCallback callback) {
	    this(context, callback, null);
	}

	 /**
     * Constructor for {@link BoundServiceTask}.
     * @param context the context in which to execute this task
     * @param callback see {@link ServiceCallback}
     * @param callbackHandler see {@link ServiceCallback}
     */
    public BoundServiceTask(Context context, ServiceCallback callback, Handler callbackHandler) {
        super(context, callback, callbackHandler);
        serviceResponse = new ServiceResponse();
    }

    /**
     * This method has essentially the same semantics as {@link #ensureUnbind()}
     * except the name is decoupled to the implementation detail that the task
     * is a bound task. This code will still work if the task is changed to some
     * other type of remote task
     */
    public void ignoreResult() {
        // Only the connection is released; the future is not resolved by this call.
        ensureUnbind();
    }

    /**
     * Starts asynchronous bind to the remote service. When the service is
     * connected, {@link #withConnectedService(IInterface, IServiceResponse)} is
     * invoked. After the service invocation completes, the service is unbound.
     */
	public ServiceFuture bind() {
		LOGGER.debug("Binding to remote service");
		Intent bindIntent = new Intent();
		bindIntent.setAction(bindServiceAction());
		// Android refuses implicit service intents: bind to the service that resolves the action.
		ResolveInfo service = context.getPackageManager().resolveService(bindIntent, 0);
		if (service != null) {
			bindIntent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
		}
		// BIND_AUTO_CREATE creates the service if needed. When bindService returns false no
		// connection callback will follow, so the future is failed here instead of staying
		// pending.
		bound = context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
		if (!bound) {
		    LOGGER.debug("Bind attempt failed.");
			// Fail the future. The bind/unbind will get bungled up otherwise.
		    futureTask.resolveFutureWithException(new RemoteException("Bind service failure."));
		}

		// The task itself is the future; the result arrives later through ServiceResponse.
		return this;
	}

	/**
	 * Aborts the bind if it is in progress and reverts this task to its
	 * original pre-bind state. It is safe to call this method multiple times.
	 * After this unbind completes, the entire task can be rebound.
	 */
	public void ensureUnbind() {
		LOGGER.trace("enter");
		// Unbinds while a binding is held, also after a disconnect or a dead binder; once unbound
		// this does nothing, which makes repeated calls harmless.
		if (bound) {
			LOGGER.debug("Unbinding remote service: connection={}", this);
			bound = false;
			context.unbindService(this);
            // After unbind, removing the serviceProxy reference is the mechanism
            // which allows a task to be rebound.
			serviceProxy = null;
		}
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder binder) {
	    LOGGER.debug("onServiceConnected: componentName={} connection={}", componentName, this);
	    LOGGER.debug("onServiceConnected: binder={}", binder);
		// -- Get the interface to the remote service.
		serviceProxy = asInterface(binder);
		LOGGER.debug("onServiceConnected: serviceProxy={}", serviceProxy);
		// -- Attempt to invoke the remote service method(s)
		try {
		    withConnectedService(serviceProxy, serviceResponse);
		}
		catch (RemoteException ex) {
            // A failure here fails the future and releases the connection.
            LOGGER.debug("Service invocation failure: serviceProxy={}", serviceProxy);
            futureTask.resolveFutureWithException(ex);
            ensureUnbind();
		}
		catch (Throwable th) {
		    LOGGER.error("Error in remote service method: {}", th);
		    futureTask.resolveFutureWithException(th);
		    ensureUnbind();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
	    LOGGER.debug("onServiceDisconnected: componentName={} connection={}", componentName, this);
		// The binding itself stays registered until ensureUnbind releases it.
		serviceProxy = null;
	}

// ========================================================
// Subclass methods
// ========================================================

	/**
	 * Converts the binder of the connected service into its service
	 * interface.
	 * 
	 * @return the proxy
	 */
	protected abstract ServiceType asInterface(IBinder binder);

	/**
     * Returns the remote service action.
     */
	protected abstract String bindServiceAction();

	/**
	 * Immediately performs the service operation when the service is
	 * connected. This method avoids the need to use wait/notify to wait until
	 * the service is connected.
	 *
	 * @param serviceProxy - service proxy
	 * @param serviceResponse - response
	 * @throws RemoteException - remote exception
	 */
	public abstract void withConnectedService(ServiceType serviceProxy, IServiceResponse serviceResponse) throws RemoteException;


// ========================================================
// internal response to RPC
// ========================================================

    /**
     * Receives the result of the remote service operation and resolves the
     * future of this task, or repeats the operation when the service asks for
     * a retry.
     */
	private class ServiceResponse extends IServiceResponse.Stub {
		@Override
		public void onResult(Bundle bundle) {
		    LOGGER.debug("onResult: bundle={}", bundle);
            // The service can ask for the operation to be invoked again.
		    boolean retry = bundle.getBoolean("retry");
			// A missing "retry" key reads as false and resolves the future. A retry reuses the
			// current proxy and this same response object, and the future stays pending until a
			// non-retry result or an error arrives.
			if (retry) {
				try {
					withConnectedService(serviceProxy, this);
				} catch (RemoteException ex) {
					LOGGER.error("Remote exception during retry: {}", ex);
					futureTask.resolveFutureWithException(ex);
					ensureUnbind();
				}				
			}
			else {
				LOGGER.debug("Resolve the future: bundle={}", bundle);
				// Resolved before unbinding; done() then posts the callback, if any.
				futureTask.resolveFuture(bundle);
			    ensureUnbind();
			}
		}

		@Override
		public void onError(int opCode, Bundle errorData) {
		    LOGGER.debug("onError: opCode={} errorData={}", opCode, errorData);
		    // Cancellation cancels the task, so get() throws CancellationException; like the other
		    // outcomes this path unbinds.
		    if (opCode == ERROR_OPCODE_OPERATION_CANCELED) {
                BoundServiceTask.this.cancel(true);
                ensureUnbind();
		    }
		    else {
    			// A service may send its error without a bundle; it reads as an empty one.
    			futureTask.resolveFutureWithException(convertErrorToException(opCode,
    			        errorData == null ? Bundle.EMPTY : errorData));
    		    ensureUnbind();
		    }
		}
	}

}
