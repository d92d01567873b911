/*
 * Unchecked error for a request that is canceled or interrupted before its result; it always
 * carries a message and a cause.
 */
package com.htc.cs.dm.config;

/**
 * The request was canceled or interrupted before its result arrived.
 */
public class OperationCanceledException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public OperationCanceledException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
