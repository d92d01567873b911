/*
 * Client-side task that binds to the test service, runs one call on it, and also serves as the
 * future for that call. Subclasses supply only withConnectedService. This class names the bind
 * action and converts the binder to IDeviceManagerTest. It also translates future outcomes and
 * service error op codes into the test API's exceptions.
 */
package com.htc.cs.dm.test.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.htc.cs.dm.config.OperationCanceledException;
import com.htc.cs.dm.test.TestApiException;
import com.htc.cs.dm.test.TestManagerCallback;
import com.htc.cs.dm.test.TestManagerFuture;
import com.htc.cs.util.service.BoundServiceTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TestManagerBoundServiceTask.
 */
public abstract class TestManagerBoundServiceTask extends BoundServiceTask<IDeviceManagerTest> 
                                                  implements TestManagerFuture
{
    /**
     * Intent action used to find and bind the service; the service has to declare the same action
     * for binding to resolve.
     */
    private static final String BIND_SERVICE_ACTION = "com.htc.cs.dm.intent.action.BIND_TESTV2_SERVICE";

    private static final Logger LOGGER = LoggerFactory.getLogger(TestManagerBoundServiceTask.class);
    
    public TestManagerBoundServiceTask(Context context)
    {
        this(context, null, null);
    }
    
    public TestManagerBoundServiceTask(Context context, TestManagerCallback callback)
    {
        this(context, callback, null);
    }
    
    public TestManagerBoundServiceTask(Context context, TestManagerCallback callback, Handler handler)
    {
        super(context, callback, handler);
    }
    
    @Override
    protected IDeviceManagerTest asInterface(IBinder binder)
    {
        return IDeviceManagerTest.Stub.asInterface(binder);
    }

    @Override
    protected String bindServiceAction()
    {
        return BIND_SERVICE_ACTION;
    }

    @Override
    public Bundle getResult() throws TestApiException 
    {
        // A null timeout means waiting without limit, through the untimed get.
        return getResult(null, null);
    }

    @Override
    public Bundle getResult(Long timeout, TimeUnit unit) throws TestApiException 
    {
        LOGGER.debug("getResult: timeout={} unit={}", timeout, unit);
        
        try {
            
            Bundle result;
            
            if (timeout == null) {
                result = get();
            } else {
                result = get(timeout, unit);
            }
            
            return result;
            
        } catch (CancellationException e) {
            
            // A cancelled future and an interrupted wait are both reported as
            // OperationCanceledException; a timeout becomes the config package's TimeoutException,
            // not the java.util.concurrent one.
            throw new OperationCanceledException("Operation canceled", e);
            
        } catch (TimeoutException e) {
            
            throw new com.htc.cs.dm.config.TimeoutException("Operation timeout", e);
            
        } catch (InterruptedException e) {
            
            throw new OperationCanceledException("Operation interrupted", e);
            
        } catch (ExecutionException e) {
            
            // Unwraps the failure set on the future. Unchecked exceptions and errors are rethrown
            // as they are, and a TestApiException, such as one built by convertErrorToException,
            // keeps its message. Any other checked cause becomes an IllegalStateException.
            Throwable cause = e.getCause();
            
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else if (cause instanceof TestApiException) {
                throw (TestApiException) cause;
            } else {
                throw new IllegalStateException("Unknown exception type thrown when getting result", e);
            }
            
        } finally {
            
            // Runs on every exit, including success and timeout, so a timed-out call is not left
            // running after the caller stops waiting.
            cancel(true); 
        }
    }
    
    @Override
    protected Exception convertErrorToException(int opCode, Bundle errorData) 
    {
        LOGGER.debug("convertErrorToException: opCode={} errorData={}", opCode, errorData);
        
        Exception exception;

        // Only the test API op code is handled here: it rebuilds a TestApiException from the
        // message in the error bundle, and every other code falls back to the base conversion.
        switch (opCode) {
            case TestManagerTaskDefs.ERROR_OPCODE_TEST_API:
                String errorMessage = errorData.getString(ERROR_BUNDLE_KEY_MESSAGE);
                exception = new TestApiException(errorMessage);
                break;
            default:
                exception = super.convertErrorToException(opCode, errorData);
                break;
        }
        
        return exception;
    }
}
