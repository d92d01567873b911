/*
 * Holds one shared Restlet component for the process. The first get call builds it, and the
 * inherited constructor configures its connectors from RestConfigModel and starts it.
 */
package com.htc.cs.rest;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component that encapsulates the Restlet components.
 */
public final class DeviceComponent extends AbstractDeviceComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceComponent.class);

    private static DeviceComponent sInstance;

    /**
     * The context is used only on first creation; later calls return the existing instance
     * whatever context they pass.
     */
    public static DeviceComponent get(Context context) {
        synchronized (DeviceComponent.class) {
            if (sInstance == null) {
                sInstance = new DeviceComponent(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }

            return sInstance;
        }
    }

    private DeviceComponent(Context context) {
        super(context);
    }
}
