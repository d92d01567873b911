/*
 * Creates and removes the binding between the HTC account and the device on the DM service, using
 * a PUT with no body and a DELETE on the same resource. Both methods set HTTP Basic credentials
 * from DeviceCredentials, then set the auth requirement, then send the request and check for a
 * permanent redirect. On a redirect, the URI returned by
 * SessionStateModel.updateAccountBindingResourceUri becomes the reference and
 * RetryRequestException is thrown. Otherwise nothing from the response is returned.
 */
package com.htc.cs.dm.rest.resource;

import android.content.Context;

import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.util.DeviceCredentials;
import com.htc.cs.rest.AuthRequirement;
import com.htc.cs.rest.exception.RetryRequestException;

import org.restlet.Response;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTC account binding resource.
 */
public class HtcAccountBindingClientResource extends DMServiceClientResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(HtcAccountBindingClientResource.class);
	
	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	public HtcAccountBindingClientResource(Context androidContext, String resourceUri) {
		// Unlike the other DM resources here, this constructor leaves the auth requirement unset;
		// each method sets it just before its request.
		super(androidContext, resourceUri);
	}

	
	//--------------------------------------------------------------------------------------
	// resource interface
	//--------------------------------------------------------------------------------------
	/**
	 * Bind the HTC account to the device on the service.
	 * 
	 * @param model Session state used to follow permanent redirections.
	 */
	public void putBinding(SessionStateModel model) { 
		String userIdentifier = DeviceCredentials.getUserIdentifier(context);
		String passPhrase = DeviceCredentials.getPassphrase(context, DeviceCredentials.VERSION_1);
		
		setChallengeResponse(ChallengeScheme.HTTP_BASIC, userIdentifier, passPhrase);
		// PUT uses REQUIRED while DELETE uses NONE. Because the setting stays on this instance,
		// each method sets its own value, so the value from an earlier call does not carry over.
		setAuthRequirement(AuthRequirement.REQUIRED);

		Representation requestRep = new EmptyRepresentation();

		// No response entity is read; only the status is checked afterwards, for a redirect.
		put(requestRep);
		
		handleRedirection(getResponse(), model);
	}
	
	/**
	 * Remove the HTC account binding of the device on the service.
	 * 
	 * @param model Session state used to follow permanent redirections.
	 */
	public void deleteBinding(SessionStateModel model) { 
		String userIdentifier = DeviceCredentials.getUserIdentifier(context);
		String passPhrase = DeviceCredentials.getPassphrase(context, DeviceCredentials.VERSION_1);
		
		setChallengeResponse(ChallengeScheme.HTTP_BASIC, userIdentifier, passPhrase);
		setAuthRequirement(AuthRequirement.NONE);

		delete();
		
		// DELETE gets the same redirect handling as PUT, so it also updates the model's binding
		// URI and retargets this resource.
		handleRedirection(getResponse(), model);
	}

	
	//--------------------------------------------------------------------------------------
	// helpers
	//--------------------------------------------------------------------------------------
	private void handleRedirection(Response response, SessionStateModel model) {
		Status responseStatus = response.getStatus();
		if (Status.REDIRECTION_PERMANENT.equals(responseStatus)) {
			String newUriTemplate = response.getLocationRef().getIdentifier(true);
			
			LOGGER.info("*** Handling account binding resource REDIRECTION_PERMANENT to: {}", newUriTemplate);

			String newUri = model.updateAccountBindingResourceUri(newUriTemplate);
			
			setReference(newUri);
			
			LOGGER.info("*** Redirecting to account binding manifest resource URI: {}", newUri);
			
			throw new RetryRequestException();
		}
	}

}
