/*
 * Runs DeviceManifestClientResource.putDeviceManifest through the base controller's callResource,
 * so callers get the parsed response or an exception sorted by that base class.
 */
package com.htc.cs.dm.rest.resource;

import android.content.Context;

import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.representation.DeviceManifest;
import com.htc.cs.dm.representation.DeviceManifestResponse;

public class DeviceManifestClientResourceController extends DMServiceClientResourceController<DeviceManifestClientResource> {
	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	protected DeviceManifestClientResourceController(Context context, DeviceManifestClientResource clientResource) {
		super(context, clientResource);
	}

	public static DeviceManifestClientResourceController create(Context context, String resourceUri) {
		// The caller's context is replaced with the application context before the resource and
		// the controller are built.
		context = context.getApplicationContext();

		DeviceManifestClientResource clientResource = new DeviceManifestClientResource(context, resourceUri); 

		return new DeviceManifestClientResourceController(context, clientResource);
	}
	
	/**
	 * The parameters are final so the anonymous Callable can capture them. The model is passed
	 * through so that a permanent redirect can update it inside the resource.
	 */
	public DeviceManifestResponse putDeviceManifest(final DeviceManifest deviceManifest, final SessionStateModel model) throws DMClientException {
		return callResource(new Callable<DeviceManifestResponse>() {
			@Override
			public DeviceManifestResponse call() throws DMClientException {
				return clientResource.putDeviceManifest(deviceManifest, model);
			}				
		});
	}
}
