package com.htc.cs.dm.rest.resource;

import android.content.Context;

import com.htc.cs.dm.rest.DMComponent;
import com.htc.cs.rest.resource.service.ServiceClientResource;

import java.net.URI;

/**
 * Base class for DM service REST client resources, bound to the DM component.
 */
public abstract class DMServiceClientResource extends ServiceClientResource {
	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	/**
	 * Create disconnected DM service client resource.
	 */
	public DMServiceClientResource(Context androidContext, URI resourceUri) {
		// Every DM resource is attached to the shared DMComponent. It is created on first use with
		// this context, and its registered media-type extensions apply.
		super(androidContext, DMComponent.get(androidContext), resourceUri);
	}
	
	/**
	 * Create disconnected DM service client resource.
	 */
	public DMServiceClientResource(Context androidContext, String resourceUri) {
		super(androidContext, DMComponent.get(androidContext), resourceUri);
	}
}
