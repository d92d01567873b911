package com.htc.cs.accnt;

import android.content.Intent;

/**
 * Thrown when HtcAccountAdapter.waitForAuthToken() receives an
 * Intent in its result Bundle.  This is commonly caused by the
 * authenticator needing to ask the user for some kind of information
 * (e.g., billing credentials) or give the user some information
 * (e.g., an EULA), in order to complete the authentication
 * operation.  If this happens, the Intent contained in this
 * exception should be used to display the necessary Activity.
 *
 * For more information, see the getAuthToken() documentation at:
 * http://developer.android.com/reference/android/accounts/AccountManager.html
 **/
public class AuthenticatorNeedsUserAttentionException extends AuthenticationException
{
    private static final long serialVersionUID = -5428033928168485844L;
    /**
     * Stored as given with no null check, so the Intent may be null.
     */
    private Intent authenticatorActivityIntent;


    /**
     * Without a message, the superclass's no-argument constructor runs implicitly.
     */
    public AuthenticatorNeedsUserAttentionException(Intent authenticatorActivityIntent)
    {
        this.authenticatorActivityIntent = authenticatorActivityIntent;
    }


    public AuthenticatorNeedsUserAttentionException(Intent authenticatorActivityIntent, String message)
    {
        super(message);
        this.authenticatorActivityIntent = authenticatorActivityIntent;
    }


    /**
     * May return null, because neither constructor rejects a null Intent.
     */
    public Intent getAuthenticatorActivityIntent()
    {
        return authenticatorActivityIntent;
    }
}
