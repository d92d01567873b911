/*
 * Sends the device manifest to the DM service with PUT and reads back the app configuration.
 * putDeviceManifest authenticates with HTTP Basic, using the device's user identifier and
 * version-1 passphrase. It sends the manifest as JSON in the device-manifest media type and asks
 * for the app-configs v2 type. A permanent redirect is recorded in the SessionStateModel, whose
 * returned URI becomes this resource's reference before a RetryRequestException is thrown.
 * Otherwise the body is parsed with Jackson into a DeviceManifestResponse.
 */
package com.htc.cs.dm.rest.resource;

import android.content.Context;

import com.htc.cs.dm.model.SessionStateModel;
import com.htc.cs.dm.representation.DeviceManifest;
import com.htc.cs.dm.representation.DeviceManifestResponse;
import com.htc.cs.dm.rest.DMComponent;
import com.htc.cs.dm.util.DeviceCredentials;
import com.htc.cs.rest.AuthRequirement;
import com.htc.cs.rest.exception.RetryRequestException;

import java.io.IOException;

import org.restlet.Response;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device manifest REST resource.
 */
public class DeviceManifestClientResource extends DMServiceClientResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceManifestClientResource.class);
	
	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	public DeviceManifestClientResource(Context androidContext, String resourceUri) {
		super(androidContext, resourceUri);

		// The auth requirement is NONE here, yet putDeviceManifest still sets Basic credentials
		// from DeviceCredentials on each call.
		setAuthRequirement(AuthRequirement.NONE);
	}

	
	//--------------------------------------------------------------------------------------
	// resource interface
	//--------------------------------------------------------------------------------------
	/**
	 * Transmit device manifest and request device configuration from the service.
	 * 
	 * @param deviceManifest Device manifest for the client.
	 * @param model Session state used to follow permanent redirections.
	 * 
	 * @return Device configuration info.
	 */
	public DeviceManifestResponse putDeviceManifest(DeviceManifest deviceManifest, SessionStateModel model) {
		String userIdentifier = DeviceCredentials.getUserIdentifier(context);
		String passPhrase = DeviceCredentials.getPassphrase(context, DeviceCredentials.VERSION_1);
		
		// Credentials are read and set on every call rather than in the constructor, so the values
		// in effect at request time are the ones used.
		setChallengeResponse(ChallengeScheme.HTTP_BASIC, userIdentifier, passPhrase);
		
		Representation requestRep = new JacksonRepresentation<DeviceManifest>(DMComponent.MEDIA_TYPE_DEVICE_MANIFEST_V1, deviceManifest);
		Representation responseRep = put(requestRep, DMComponent.MEDIA_TYPE_APP_CONFIGS_V2);

		// Redirects are handled before the media type is read or the body parsed, so a
		// permanent-redirect response never reaches Jackson.
		handleRedirection(getResponse(), model);
		
		// The response media type is only logged; parsing does not check it.
		MediaType responseMediaType = responseRep.getMediaType();
		
		LOGGER.debug("Response media type: {}", responseMediaType);
		
		try {
			return new JacksonRepresentation<DeviceManifestResponse>(responseRep, DeviceManifestResponse.class).getObject();
		} catch (IOException ex) {
			LOGGER.error("Unable to parse server response.", ex);
			// Wrapping in the unchecked ResourceException lets callResource rethrow it unchanged.
			throw new ResourceException(ex);
		}
	}
	

	//--------------------------------------------------------------------------------------
	// helpers
	//--------------------------------------------------------------------------------------
	private void handleRedirection(Response response, SessionStateModel model) {
		Status responseStatus = response.getStatus();
		if (Status.REDIRECTION_PERMANENT.equals(responseStatus)) {
			String newUriTemplate = response.getLocationRef().getIdentifier(true);
			
			LOGGER.info("*** Handling device manifest resource REDIRECTION_PERMANENT to: {}", newUriTemplate);

			// The URI passed to setReference is whatever the model returns, not the raw Location
			// value.
			String newUri = model.updateCurrentDeviceManifestResourceUri(newUriTemplate);
			
			setReference(newUri);
			
			LOGGER.info("*** Redirecting to device manifest resource URI: {}", newUri);
			
			throw new RetryRequestException();
		}
	}
}
