package com.htc.cs.rest;

import org.restlet.Application;
import org.restlet.Context;

/**
 * Application that does not react to incoming requests.
 */
public class DeviceApplication extends Application {
    /**
     * Constructor.
     *
     * @param context
     *        The context.
     */
    public DeviceApplication(Context context) {
        // Handles no incoming requests; it exists so that the component has an application to
        // return.
        super(context);
    }
}
