/*
 * Maps numeric DM service error codes to ServiceErrorStatus objects, adding the DM-specific
 * INVALID_PROFILE status to the framework's own statuses.
 */
package com.htc.cs.dm.rest.resource;

import com.htc.cs.rest.resource.service.ServiceErrorStatus;

/**
 * DM service client error representations.
 */
public class DMServiceErrorStatus extends ServiceErrorStatus {
	//--------------------------------------------------------------------------------------
	// error status
	//--------------------------------------------------------------------------------------
	public static final DMServiceErrorStatus INVALID_PROFILE = new DMServiceErrorStatus(102, "The device specified has provided an invalid profile.");
	
	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	public DMServiceErrorStatus(int serviceStatusCode) {
		this(serviceStatusCode, null);
	}

	public DMServiceErrorStatus(int serviceStatusCode, String description) {
		super(serviceStatusCode, description);
	}
	 
	//--------------------------------------------------------------------------------------
	// static
	//--------------------------------------------------------------------------------------
	public static ServiceErrorStatus valueOf(int code) {
		ServiceErrorStatus result = null;
		
		// Code 102 is checked before the framework range test, so it always yields the shared
		// INVALID_PROFILE instance, even if 102 lies inside that range.
		switch (code) {
		case 102:
			result = INVALID_PROFILE;
			break;
		default:			
			// Codes up to MAX_FRAMEWORK_STATUS_CODE go to the framework lookup. Higher codes get a
			// new DMServiceErrorStatus with a null description on each call, so two lookups of the
			// same code return separate instances.
			if (code <= ServiceErrorStatus.MAX_FRAMEWORK_STATUS_CODE) {
				result = ServiceErrorStatus.valueOf(code);
			} else {
				result = new DMServiceErrorStatus(code);
			}
			break;
		}
		
		return result;
	}
}
