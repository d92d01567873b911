/*
 * DM authentication error for a request made when no account is available; it takes only a
 * message.
 */
package com.htc.cs.dm.exception.internal;

/**
 * No account is available for an authenticated request.
 */
public class AccountUnavailableException extends DMAuthenticationException {

    private static final long serialVersionUID = 1L;

    public AccountUnavailableException(String msg) {
        super(msg);
    }
}
