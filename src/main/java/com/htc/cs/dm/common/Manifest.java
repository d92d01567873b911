/*
 * Declares two permission name strings as constants inside a nested holder class.
 */
package com.htc.cs.dm.common;

public final class Manifest
{
	public static final class permission
	{
	
	    	public static final String PROVISIONING_PROVIDER = "com.htc.cs.dm.permission.PROVISIONING_PROVIDER";
	    	
	    	public static final String TEST = "com.htc.cs.dm.permission.TEST";
	}	
}
