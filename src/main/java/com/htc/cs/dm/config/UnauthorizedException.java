/*
 * DMException with the fixed opcode 202, reporting that an app lacks authorization. It also
 * carries the ConfigManager.AuthorizationCode value and the authorization data as a JSON string,
 * and the getters return both as given.
 */
package com.htc.cs.dm.config;

/**
 * The app is not authorized to use its configuration; the code is a
 * {@link ConfigManager.AuthorizationCode} value.
 */
public class UnauthorizedException extends DMException
{
	private static final long serialVersionUID = 1L;

	public static final int OPCODE = 202;

	private int authorizationCode;
	private String authorizationDataJson;

	public UnauthorizedException(int authorizationCode, String authorizationDataJson, String message)
	{
		super(OPCODE, message);
		this.authorizationCode = authorizationCode;
		this.authorizationDataJson = authorizationDataJson;
	}

	public int getAuthorizationCode()
	{
		return authorizationCode;
	}

	public String getAuthorizationDataJson()
	{
		return authorizationDataJson;
	}
}
