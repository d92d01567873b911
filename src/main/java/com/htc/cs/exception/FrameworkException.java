/*
 * Unchecked base exception for the framework libraries; its four constructors pass the message and
 * cause straight to RuntimeException.
 */
package com.htc.cs.exception;

/**
 * Base of the errors raised by the CS framework libraries.
 */
public class FrameworkException extends RuntimeException
{
    /**
     * Fixed serial version used when instances are serialized.
     */
    private static final long serialVersionUID = 1L;

    public FrameworkException()
    {
        super();
    }

    public FrameworkException(String message)
    {
        super(message);
    }

    public FrameworkException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public FrameworkException(Throwable cause)
    {
        super(cause);
    }
}
