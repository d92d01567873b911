package com.htc.cs.dm.rest;

import com.htc.cs.rest.Directive;

/**
 * Directives defined in the DM service.
 */
public class DMDirective extends Directive {
	//--------------------------------------------------------------------------------------
	// constants
	//--------------------------------------------------------------------------------------
	/**
	 * Update cache directive.
	 */
	public static final String UPDATE_CACHE_VALUE = "update-cache";

	/**
	 * Refresh cache directive.
	 */
	public static final String REFRESH_CACHE_VALUE = "refresh-cache";

	/**
	 * Update cache directive singleton.
	 */
	public static final DMDirective UPDATE_CACHE = new DMDirective(UPDATE_CACHE_VALUE);

	/**
	 * Refresh cache directive singleton.
	 */
	public static final DMDirective REFRESH_CACHE = new DMDirective(REFRESH_CACHE_VALUE);
	
	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	public DMDirective(String name) {
		// UPDATE_CACHE and REFRESH_CACHE are the shared instances the controller compares incoming
		// directive strings against with matches().
		super(name);
	}
}
