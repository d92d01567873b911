/*
 * Exception for an account that fails to authenticate a request; each of the four constructors
 * passes its message and cause unchanged to FrameworkException, so callers can wrap a lower-level
 * failure or give text only.
 */
package com.htc.cs.accnt;

import com.htc.cs.exception.FrameworkException;

/**
 * An account could not authenticate a request.
 */
public class AuthenticationException extends FrameworkException
{
    private static final long serialVersionUID = 1L;

    public AuthenticationException()
    {
        super();
    }

    public AuthenticationException(String message)
    {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AuthenticationException(Throwable cause)
    {
        super(cause);
    }
}
