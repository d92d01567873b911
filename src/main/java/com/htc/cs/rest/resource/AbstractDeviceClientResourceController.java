/*
 * Base for controllers that own one device client resource and run work against it. withServer
 * runs a caller's closure and releases the resource afterwards whether or not the closure threw.
 * withWrappedResource passes a callable to invokeWrappedResource, which each subclass defines.
 */
package com.htc.cs.rest.resource;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeviceClientResourceController<U extends DeviceClientResource> {
    private static final Logger LOGGER = LoggerFactory.getLogger(
            AbstractDeviceClientResourceController.class);
    protected Context context;
    protected U clientResource;

    protected AbstractDeviceClientResourceController(final Context context,
            final U clientResource) {
        this.context = context;
        this.clientResource = clientResource;
    }

    public U getClientResource() {
        return clientResource;
    }

    protected void withServer(Closure closure) throws Exception {
        try {
            // An exception from the closure still propagates, but only after the finally block has
            // released the resource.
            closure.call();
        } finally {
            LOGGER.debug("Releasing resource");
            clientResource.release();
        }
    }

    protected void withWrappedResource(ResourceCallable callable) throws Exception {
        invokeWrappedResource(callable);
    }

    protected abstract void invokeWrappedResource(ResourceCallable callable) throws Exception ;

    public interface ResourceCallable {
        public void callResource() throws Exception;
    }

    public interface Closure {
        public void call() throws Exception;
    }
}
