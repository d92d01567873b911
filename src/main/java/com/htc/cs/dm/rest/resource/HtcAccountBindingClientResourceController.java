/*
 * Exposes putBinding and deleteBinding of HtcAccountBindingClientResource through the base
 * controller's callResource, so errors surface as DMClientException or unchecked exceptions.
 */
package com.htc.cs.dm.rest.resource;

import android.content.Context;

import com.htc.cs.dm.exception.internal.DMClientException;
import com.htc.cs.dm.model.SessionStateModel;

public class HtcAccountBindingClientResourceController extends DMServiceClientResourceController<HtcAccountBindingClientResource> {
	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	protected HtcAccountBindingClientResourceController(Context context, HtcAccountBindingClientResource clientResource) {
		super(context, clientResource);
	}

	public static HtcAccountBindingClientResourceController create(Context context, String resourceUri) {
		// The application context replaces the caller's context for both the resource and the
		// controller.
		context = context.getApplicationContext();

		HtcAccountBindingClientResource clientResource = new HtcAccountBindingClientResource(context, resourceUri); 

		return new HtcAccountBindingClientResourceController(context, clientResource);
	}
	
	public void putBinding(final SessionStateModel model) throws DMClientException {
		callResource(new Callable<Void>() {
			@Override
			public Void call() throws DMClientException {
				clientResource.putBinding(model);
				// Returning null satisfies Callable<Void>. callResource hands it back, and this
				// method discards it.
				return null;
			}
		});
	}
	
	public void deleteBinding(final SessionStateModel model) throws DMClientException {
		callResource(new Callable<Void>() {
			@Override
			public Void call() throws DMClientException {
				clientResource.deleteBinding(model);
				return null;
			}
		});
	}
}
