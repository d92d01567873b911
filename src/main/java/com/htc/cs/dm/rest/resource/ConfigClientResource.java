/*
 * Fetches the app configuration from the DM service as a JSON entity and maps it to an
 * AppConfigResponse. The constructor expands the given URI through UriComposer and turns off the
 * auth requirement. getConfig sends a GET asking for the app-config media type, checks for a
 * permanent redirect, then parses the body with Jackson. On a redirect, the resource reference is
 * switched to the expanded Location and a RetryRequestException is thrown instead of parsing.
 */
package com.htc.cs.dm.rest.resource;

import android.content.Context;

import com.htc.cs.dm.representation.AppConfigResponse;
import com.htc.cs.dm.rest.DMComponent;
import com.htc.cs.dm.util.UriComposer;
import com.htc.cs.rest.AuthRequirement;
import com.htc.cs.rest.exception.RetryRequestException;

import java.io.IOException;
import java.net.URI;

import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config client REST resource proxy.
 */
public class ConfigClientResource extends DMServiceClientResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigClientResource.class);
	
	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	public ConfigClientResource(Context androidContext, URI resourceUri) {
		// The URI is expanded before the base class receives it, so the resource is built with the
		// expanded form rather than the raw one.
		super(androidContext, UriComposer.get(androidContext).expandUri(resourceUri));

		setAuthRequirement(AuthRequirement.NONE);
	}

	//--------------------------------------------------------------------------------------
	// resource interface
	//--------------------------------------------------------------------------------------
	/**
	 * Request device configuration from the service.
	 * 
	 * @return Device configuration info.
	 */
	public AppConfigResponse getConfig() { 
		Representation responseRep = get(DMComponent.MEDIA_TYPE_APP_CONFIG_V1);
		
		// The redirect check runs before parsing, so a permanent-redirect response body is never
		// handed to Jackson.
		handleRedirection(getResponse());
		
		try {
			return new JacksonRepresentation<AppConfigResponse>(responseRep, AppConfigResponse.class).getObject();
		} catch (IOException ex) {
			LOGGER.error("Unable to parse server response.", ex);
			// Parse failures are rethrown as the unchecked ResourceException, so getConfig needs
			// no throws clause and callResource passes it through unchanged.
			throw new ResourceException(ex);
		}
	}
	
	//--------------------------------------------------------------------------------------
	// helpers
	//--------------------------------------------------------------------------------------
	private void handleRedirection(Response response) {
		Status responseStatus = response.getStatus();
		if (Status.REDIRECTION_PERMANENT.equals(responseStatus)) {
			String newUriTemplate = response.getLocationRef().getIdentifier(true);
			
			LOGGER.info("*** Handling config update REDIRECTION_PERMANENT to: {}", newUriTemplate);

			// The Location value goes through the same UriComposer expansion the constructor
			// applies before setReference points this resource at it.
			String newUri = UriComposer.get(context).expandUri(newUriTemplate);
			
			LOGGER.info("*** Redirecting to config update URI: {}", newUri);

			setReference(newUri);
			
			throw new RetryRequestException();
		}
	}
}
