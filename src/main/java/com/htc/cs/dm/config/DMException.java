/*
 * Abstract base of device management request errors; it pairs the message with an integer
 * operation code that each subclass fixes and callers read through getOpCode.
 */
package com.htc.cs.dm.config;

/**
 * An error of a device management request, identified by its operation code.
 */
public abstract class DMException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int opCode;

	public DMException(int opCode, String message)
	{
		super(message);
		this.opCode = opCode;
	}

	public int getOpCode()
	{
		return opCode;
	}
}
