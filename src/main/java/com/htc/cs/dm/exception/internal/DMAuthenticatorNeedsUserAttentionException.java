package com.htc.cs.dm.exception.internal;

import android.content.Intent;

/**
 * Thrown when an account authenticator requires user attention, and the associated client should start the
 * authenticator activity so that interaction with the user remains possible.
 */
public class DMAuthenticatorNeedsUserAttentionException extends DMAuthenticationException {

    private static final long serialVersionUID = -5428033928168485844L;

    private Intent authenticatorActivityIntent;

    /**
     * Constructor.
     *
     * @param authenticatorActivityIntent The intent to start activity to acquire authentication token for the
     *            associated account.
     * @param message The message.
     */
    public DMAuthenticatorNeedsUserAttentionException(Intent authenticatorActivityIntent, String message) {
        super(message);
        // Stored as given, so it may be null if the caller passed null.
        this.authenticatorActivityIntent = authenticatorActivityIntent;
    }

    /**
     * Returns the stored Intent itself rather than a copy, so changes made by one caller are seen
     * by later callers.
     */
    public Intent getAuthenticatorActivityIntent() {
        return authenticatorActivityIntent;
    }

}
