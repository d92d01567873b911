/*
 * DM authentication error for an account that failed to authenticate a request; it takes only a
 * message.
 */
package com.htc.cs.dm.exception.internal;

/**
 * The account could not authenticate a request.
 */
public class AuthenticationFailedException extends DMAuthenticationException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String msg) {
        super(msg);
    }
}
