package com.htc.cs.util.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for a service interaction which uses a command intent and
 * waits for a result.
 */
public abstract class CommandServiceTask extends ServiceTask {

    /**
     * Services look up the receiver under this key, so both sides must use the same string.
     */
    public static final String REQUEST_EXTRA_KEY_RESULT_RECEIVER = "resultReceiver";
    public static final String REQUEST_EXTRA_KEY_OPTIONS = "options";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandServiceTask.class);

    public CommandServiceTask(Context context) {
        this(context, null, null);
    }

    public CommandServiceTask(Context context, ServiceCallback callback) {
        this(context, callback, null);
    }

    public CommandServiceTask(Context context, ServiceCallback callback, Handler callbackHandler) {
        super(context, callback, callbackHandler);
    }

    /**
     * Starts the service with the given command intent. The service reports
     * its result through a result receiver which resolves the future.
     * @param serviceIntent - the service
     * @return the future
     */
    protected ServiceFuture invokeService(Intent serviceIntent) {
        // Runs on the callback handler, the main looper unless one was given.
        ResultReceiver resultReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Code 0 resolves the future with the bundle; any other code goes through onError.
                if (resultCode == OPCODE_SUCCESS) {
                    CommandServiceTask.this.onResult(resultCode, resultData);
                }
                else {
                    CommandServiceTask.this.onError(resultCode, resultData);
                }
            }
        };
        serviceIntent.putExtra(REQUEST_EXTRA_KEY_RESULT_RECEIVER, resultReceiver);
        // startService returns null when no service matches the intent; no result would ever
        // arrive, so the future fails at once.
        if (context.startService(serviceIntent) == null) {
            LOGGER.error("Start service.");
            futureTask.resolveFutureWithException(new RemoteException("Start service failure."));
        }
        
        return this;
    }

    private void onResult(int resultCode, Bundle resultData) {
        futureTask.resolveFuture(resultData);
    }
  
    private void onError(int opCode, Bundle errorData) {
        LOGGER.debug("onError: opCode={} errorData={}", opCode, errorData);
        // Cancelling makes get() throw CancellationException instead of an ExecutionException.
        if (opCode == ERROR_OPCODE_OPERATION_CANCELED) {
            cancel(true);
        }
        else {
            // A service may send its error without a bundle; it reads as an empty one.
            futureTask.resolveFutureWithException(convertErrorToException(opCode,
                    errorData == null ? Bundle.EMPTY : errorData));
        }
    }

}
