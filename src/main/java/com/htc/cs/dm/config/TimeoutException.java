/*
 * Unchecked error for a request whose result did not arrive in time; it is built either bare or
 * with a message and a cause.
 */
package com.htc.cs.dm.config;

/**
 * The request's result did not arrive in time.
 */
public class TimeoutException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public TimeoutException()
	{
		super();
	}

	public TimeoutException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
