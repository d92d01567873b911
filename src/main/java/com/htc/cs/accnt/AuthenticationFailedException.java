/*
 * Narrower authentication error for when no usable token comes back; it has only message-only and
 * cause-only constructors, both forwarded unchanged.
 */
package com.htc.cs.accnt;

/**
 * The authenticator gave no usable token.
 */
public class AuthenticationFailedException extends AuthenticationException
{
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message)
    {
        super(message);
    }

    public AuthenticationFailedException(Throwable cause)
    {
        super(cause);
    }
}
