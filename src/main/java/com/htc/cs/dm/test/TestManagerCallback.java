/*
 * Adapts the generic ServiceCallback for test-manager code. The final run narrows each
 * ServiceFuture to TestManagerFuture and hands it to the subclass's run, throwing
 * ClassCastException for any other future type.
 */
package com.htc.cs.dm.test;

import com.htc.cs.util.service.ServiceCallback;
import com.htc.cs.util.service.ServiceFuture;

/**
 * TestManagerCallback
 */
public abstract class TestManagerCallback implements ServiceCallback
{
    @Override
    public final void run(ServiceFuture future)
    {
        run((TestManagerFuture)future);
    }
    
    /** 
     * The run method to be implemented by subclasses.
     * 
     * @param future the service future associated with the current service session
     */
    public abstract void run(final TestManagerFuture future);
}
