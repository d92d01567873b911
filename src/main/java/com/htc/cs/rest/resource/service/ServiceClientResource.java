package com.htc.cs.rest.resource.service;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.accnt.AuthenticationFailedException;
import com.htc.cs.accnt.HtcAccountAdapter;
import com.htc.cs.accnt.HtcAccountUnavailableException;
import com.htc.cs.env.BuildEnv;
import com.htc.cs.rest.AbstractDeviceComponent;
import com.htc.cs.rest.AuthRequirement;
import com.htc.cs.rest.DeviceComponent;
import com.htc.cs.rest.resource.ClientResourceUtils;
import com.htc.cs.rest.resource.DeviceClientResource;

import java.net.URI;

import org.restlet.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base for client resources that invoke HTC web services. Depending on the {@link AuthRequirement}, the AuthKey of the account is passed with each
 * request.
 *
 * @see ServiceClientResourceController
 */
public abstract class ServiceClientResource extends DeviceClientResource {
    /** Our logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceClientResource.class);

    /** The account adapter. */
    protected HtcAccountAdapter accountAdapter;

    /**
     * A flag indicating if an authKey is needed or optional. Defaults to {@link AuthRequirement#OPTIONAL optional}.
     */
    private AuthRequirement authRequirement = AuthRequirement.OPTIONAL;

    /**
     * If not null, indicates the account auth token type to use (defaults to null).
     */
    protected String authTokenType = null;

    /**
     * Construct a new instance.
     *
     * @param androidContext the Android context (must not be null).
     * @param parentComponent the parent component to use (must not be null).
     * @param resourceUri the resource URI to use (must not be null).
     */
    protected ServiceClientResource(Context androidContext, AbstractDeviceComponent parentComponent, String resourceUri) {
        super(androidContext, parentComponent, resourceUri);

        // The adapter is looked up once here and used for every request made by this resource.
        this.accountAdapter = HtcAccountAdapter.get(androidContext);
    }

    /**
     * Construct a new instance.
     *
     * @param androidContext the Android context (must not be null).
     * @param resourceUri the resource URI to use (must not be null).
     */
    protected ServiceClientResource(Context androidContext, URI resourceUri) {
        this(androidContext, DeviceComponent.get(androidContext), resourceUri.toString());
    }

    /**
     * Construct a new instance.
     *
     * @param androidContext the Android context (must not be null).
     * @param resourceUri the resource URI to use (must not be null).
     */
    protected ServiceClientResource(Context androidContext, String resourceUri) {
        this(androidContext, DeviceComponent.get(androidContext), resourceUri);
    }

    /**
     * Construct a new instance.
     *
     * @param androidContext the Android context (must not be null).
     * @param parentComponent the parent component to use (must not be null).
     * @param resourceUri the resource URI to use (must not be null).
     */
    protected ServiceClientResource(Context androidContext, AbstractDeviceComponent parentComponent, URI resourceUri) {
        this(androidContext, parentComponent, resourceUri.toString());
    }

    @Override
    protected void setStdRequestHeaders(Request request) {
        super.setStdRequestHeaders(request);

        // This runs every time the standard headers are set. Under REQUIRED, a missing account or
        // empty token therefore surfaces as an exception while the request is being prepared.
        maybeSetRequestAuthKey(request);
    }

    /**
     * Set the auth requirement to the new value; if null, the value is set to {@link AuthRequirement#NONE}.
     *
     * @param newAuthRequirement the new requirement value.
     */
    public void setAuthRequirement(AuthRequirement newAuthRequirement) {
        // Null maps to NONE, not to the OPTIONAL default used by the field.
        this.authRequirement = newAuthRequirement == null ? AuthRequirement.NONE : newAuthRequirement;
    }

    /**
     * Set the new auth token type to use; if null, the default token type is used.
     *
     * @param newAuthTokenType the new type to use.
     */
    public void setAuthTokenType(String newAuthTokenType) {
        this.authTokenType = newAuthTokenType;
    }

    /**
     * Get the currently available authentication token using the current type and account for this instance.
     *
     * @return the current token (may be null).
     * @throws HtcAccountUnavailableException if no account of the target account type exists.
     */
    protected String getAuthToken() {
        if (!accountAdapter.accountExists()) {
            throw new HtcAccountUnavailableException("An account of type [" + accountAdapter.getAccountType()
                + "] must be available to make the request.");
        }
        // A null token type selects the adapter's default token type.
        return (authTokenType == null) ? accountAdapter.getAuthTokenImmediately() : accountAdapter.getAuthTokenImmediately(authTokenType, null);
    }

    /**
     * Immediately renew AuthKeys for the default account and token type: invalidates the current token and sets the AuthKey of the current request
     * again.
     */
    protected void renewAuthKey() {
        LOGGER.info("Renewing authkey");
        // The current token must be read before it is invalidated. With no account, getAuthToken
        // throws before anything is invalidated.
        String authKey = getAuthToken();
        // The key itself is logged only on security debug builds.
        if (BuildEnv.SECURITY_DEBUG_BUILD) {
            LOGGER.info("Invalidating current authkey: {}", authKey);
        } else {
            LOGGER.info("Invalidating current authkey");
        }
        accountAdapter.invalidateAuthToken(authKey);
        // This re-fetches the token and rewrites the AuthKey headers on the current request. Under
        // NONE the token is still invalidated, but no header is set.
        maybeSetRequestAuthKey(getRequest());
    }

    /**
     * Conditionally set the AuthKey in the given request. This only takes effect if the {@link #authRequirement} check passes as follows:
     * <ol>
     * <li>{@link AuthRequirement#NONE}, the AuthKey is not set</li>
     * <li>{@link AuthRequirement#OPTIONAL optional}, the AuthKey is set if an account exists and its token is not empty; otherwise no AuthKey is
     * provided</li>
     * <li>{@link AuthRequirement#REQUIRED required}, the AuthKey is set if an account exists; if no account exists, throws an
     * {@link HtcAccountUnavailableException}, and if the token is empty, throws an {@link AuthenticationFailedException}</li>
     * </ol>
     *
     * @param request the request to set the AuthKey in (must not be null).
     */
    private void maybeSetRequestAuthKey(Request request) {
        String authKey = null;
        // authRequirement is never null here: it starts as OPTIONAL and the setter maps null to
        // NONE.
        switch (authRequirement) {
        case NONE:
            // nop
            break;
        case OPTIONAL:
            if (accountAdapter.accountExists()) {
                authKey = getAuthToken();
                // Under OPTIONAL, an empty token just sends the request without an AuthKey; no
                // error is raised.
                if (!TextUtils.isEmpty(authKey)) {
                    setRequestAuthKey(request, authKey);
                }
            }
            break;
        case REQUIRED:
            if (!accountAdapter.accountExists()) {
                throw new HtcAccountUnavailableException("An account of type [" + accountAdapter.getAccountType()
                    + "] must be available to make the request.");
            }
            authKey = getAuthToken();
            if (TextUtils.isEmpty(authKey)) {
                throw new AuthenticationFailedException("An account of type [" + accountAdapter.getAccountType()
                    + "] is available but has an empty authToken.");
            }
            setRequestAuthKey(request, authKey);
            break;
        default:
            // Reached only if AuthRequirement has a constant not listed above.
            throw new IllegalStateException("Unknown AuthRequirement: " + authRequirement);
        }
    }

    /**
     * Set the authKey headers on the request.
     *
     * @param request the request (must not be null).
     * @param authKey the AuthKey to set (must not be empty).
     * @throws IllegalArgumentException if the AuthKey is empty.
     */
    private void setRequestAuthKey(Request request, String authKey) {
        // Callers check for emptiness first, so reaching this guard means a caller broke that
        // precondition.
        if (TextUtils.isEmpty(authKey)) {
            throw new IllegalArgumentException("Attempting to use an empty authKey");
        }
        // The same key is sent under both header names.
        ClientResourceUtils.setRequestHeader(request, "X-HTC-AuthKey", authKey);
        ClientResourceUtils.setRequestHeader(request, "AuthKey", authKey);
    }

}
