/*
 * Wraps a ConfigClientResource so its config GET runs inside the base controller's callResource,
 * which surfaces errors as DMClientException or unchecked exceptions.
 */
package com.htc.cs.dm.rest.resource;

import android.content.Context;

import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.dm.representation.AppConfigResponse;

import java.net.URI;

public class ConfigClientResourceController extends DMServiceClientResourceController<ConfigClientResource> {
	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	protected ConfigClientResourceController(Context context, ConfigClientResource clientResource) {
		super(context, clientResource);
	}

	public static ConfigClientResourceController create(Context context, URI resourceUri) {
		// The application context replaces the caller's context, and both the resource and the
		// controller are built with it.
		context = context.getApplicationContext();

		ConfigClientResource clientResource = new ConfigClientResource(context, resourceUri); 

		return new ConfigClientResourceController(context, clientResource);
	}
	
	public AppConfigResponse getConfig() throws DMClientException {
		// The anonymous Callable reads clientResource from the base class when it runs, and its
		// result is what callResource returns.
		return callResource(new Callable<AppConfigResponse>() {
			@Override
			public AppConfigResponse call() throws DMClientException {
				return clientResource.getConfig();
			}
		});
	}
}
