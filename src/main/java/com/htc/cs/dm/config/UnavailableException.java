/*
 * DMException with the fixed opcode 201, reporting that a configuration is unavailable. It also
 * carries the RequestDispositionStatus reason code and the reason data as a JSON string, and the
 * getters return both unchanged.
 */
package com.htc.cs.dm.config;

/**
 * The requested configuration is not available; the reason code is a
 * {@link ConfigManager.RequestDispositionStatus} value.
 */
public class UnavailableException extends DMException
{
	private static final long serialVersionUID = 1L;

	public static final int OPCODE = 201;

	private int reasonCode;
	private String reasonJson;

	public UnavailableException(int reasonCode, String reasonJson, String message)
	{
		super(OPCODE, message);
		this.reasonCode = reasonCode;
		this.reasonJson = reasonJson;
	}

	public int getReasonCode()
	{
		return reasonCode;
	}

	public String getReasonJson()
	{
		return reasonJson;
	}
}
