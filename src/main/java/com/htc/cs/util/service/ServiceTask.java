package com.htc.cs.util.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for tasks based on requests intended for other applications,
 * such as commanded services and RPC bound services.
 */
public abstract class ServiceTask implements ServiceFuture {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(ServiceTask.class);

    /**
     * These codes travel as result codes between caller and service and must have the same values
     * on both sides; 0 is the only success code.
     */
    public static final int OPCODE_SUCCESS = 0;
	public static final int ERROR_OPCODE_REMOTE_EXCEPTION = 1;
	public static final int ERROR_OPCODE_UNSUPPORTED_OPERATION = 10;
	public static final int ERROR_OPCODE_BAD_ARGUMENTS = 11;
	public static final int ERROR_OPCODE_OPERATION_CANCELED = 400;
	public static final int ERROR_OPCODE_INTERNAL_ERROR = 500;
	public static final String ERROR_BUNDLE_KEY_MESSAGE = "errorMessage";

    protected Context context;
	protected Handler handler;
	protected MyFutureTask futureTask;
	protected ServiceCallback callback;

	private AtomicBoolean isCancelled = new AtomicBoolean();

	/**
	 *
	 * @param context - app context
	 * @param callback - callback
	 * @param callbackHandler - handler
	 */
	protected ServiceTask(Context context, ServiceCallback callback, Handler callbackHandler) {
		this.context = context;
		futureTask = new MyFutureTask();
		this.callback = callback;
		// Without a handler, the callback runs on the main thread.
		this.handler = callbackHandler == null ? new Handler(
		        context.getMainLooper()) : callbackHandler;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// A future that has already completed cannot be cancelled, and is not reported as such.
		boolean cancelled = futureTask.cancel(mayInterruptIfRunning);
		if (cancelled) {
			isCancelled.set(true);
		}
		return cancelled;
	}

	@Override
	public Bundle get() throws InterruptedException, ExecutionException {
	    // A completed future returns at once, so the main-thread check applies only when get()
	    // could block.
	    if (!isDone()) {
	        ensureNotOnMainThread();
	    }
	    return futureTask.get();
	}

	@Override
	public Bundle get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
	    if (!isDone()) {
	        ensureNotOnMainThread();
	    }
	    return futureTask.get(timeout, unit);
	}

	@Override
	public boolean isCancelled() {
		return isCancelled.get();
	}

	@Override
	public boolean isDone() {
		return futureTask.isDone();
	}

  /**
   * Blocking on the main thread is something we want to know about. Blocking on
   * the main thread is usually a red flag for ANR issues since the UI thread is
   * the main pump for the entire UI system. A blocked UI thread is a system
   * malfunction.
   */
	protected void ensureNotOnMainThread() {
	    Looper looper = Looper.myLooper();
	    // Threads without a looper have a null myLooper and are treated as not the main thread.
	    if (looper != null && looper == context.getMainLooper()) {
	        IllegalStateException ex = new IllegalStateException("calling this from your main thread can lead to deadlock");
	        LOGGER.error("calling this from your main thread can lead to deadlock and/or ANRs", ex);
	        throw ex;
	    }
	}

	/**
	 * Future which is resolved by the service result instead of being run,
	 * and which notifies the callback when it completes.
	 */
	@SuppressWarnings("serial")
    protected class MyFutureTask extends FutureTask<Bundle> {

	    public MyFutureTask() {
            // The future is completed only through set or setException; calling run() would
            // instead fail it with this exception.
            super(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    throw new IllegalStateException("Should never be run!");
                }
            });
        }

        /**
         * Completes the future with the given exception.
         * @param ex - exception
         */
	    public void resolveFutureWithException(Throwable ex) {
            // FutureTask ignores completion after the first one, so the first result or error wins
            // and later calls do nothing.
            setException(ex);
		}

        /**
         * Completes the future with the given result.
         * @param bundle - result
         */
		public void resolveFuture(Bundle bundle) {
            set(bundle);
		}

	    @Override
	    protected void done() {
	        LOGGER.debug("The future has completed");
	        // done() also runs after cancel, so the callback fires for canceled tasks too.
	        if (callback != null) {
	            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(ServiceTask.this);
                    }
	            });
	        }
	    }
	}

	 /**
     * Converts an error result received from a service into the corresponding
     * exception.
     *
     * @param opCode the operation code which identifies an error
     * @param errorData optional bundle of data which augments the error
     * @return the exception corresponding to the service error
     */
	protected Exception convertErrorToException(int opCode, Bundle errorData) {
        LOGGER.debug("convertErrorToException: opCode={} errorData={}", opCode, errorData);
        Exception cause;
		// Known codes take their message from ERROR_BUNDLE_KEY_MESSAGE, e.g. 11 becomes an
		// IllegalArgumentException. Any other code gives an IllegalStateException, e.g. 7 yields
		// "Unknown error opCode: 7".
		switch (opCode) {
		case ERROR_OPCODE_REMOTE_EXCEPTION: {
		    String errorMessage = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
			cause = new RemoteException(errorMessage);
			break;
		}
		case ERROR_OPCODE_UNSUPPORTED_OPERATION: {
		    String errorMessage = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
		    cause = new UnsupportedOperationException(errorMessage);
			break;
		}
		case ERROR_OPCODE_BAD_ARGUMENTS: {
		    String errorMessage = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
		    cause = new IllegalArgumentException(errorMessage);
		    break;
		}
		case ERROR_OPCODE_INTERNAL_ERROR: {
		    String errorMessage = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
		    cause = new IllegalStateException(errorMessage);
		    break;
		}
		default: {
		    cause = new IllegalStateException("Unknown error opCode: " + opCode);
		    break;
		}
		}

        return cause;
	}

}
