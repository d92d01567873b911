package com.htc.cs.rest.resource.service;

import android.content.Context;

import com.htc.cs.accnt.AuthenticationException;
import com.htc.cs.accnt.AuthenticationFailedException;
import com.htc.cs.exception.FrameworkException;
import com.htc.cs.rest.Directive;
import com.htc.cs.rest.exception.RetryRequestException;
import com.htc.cs.rest.resource.DeviceClientResourceController;
import com.htc.cs.util.JsonUtils;

import java.util.HashSet;
import java.util.Set;

import org.restlet.Response;
import org.restlet.data.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rest resource controller for sending a rest request and handling the result.
 */
public abstract class ServiceClientResourceController<U extends ServiceClientResource> extends DeviceClientResourceController<U> {
    /** Our logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceClientResourceController.class);

    /**
     * Has an AuthKey renewal been attempted. This is reset before resource access is attempted and set when an AuthKey renewal is attempted.
     */
    private boolean renewAuthKeyAttempted;

    /**
     * Construct a new instance.
     *
     * @param context the Android context (must not be null).
     * @param clientResource the wrapped client resource instance (must not be null).
     */
    protected ServiceClientResourceController(Context context, U clientResource) {
        super(context, clientResource);
    }

    @Override
    protected void setupResourceCall() {
        // This is reset once per invocation, so only one AuthKey renewal happens across all
        // retries of a single call.
        renewAuthKeyAttempted = false;
    }

    @Override
    protected void handleFrameworkError(FrameworkException ex) throws Exception {
        // The superclass only logs. Non-authentication framework exceptions then return, which
        // leads to the default error handler.
        super.handleFrameworkError(ex);

        if (ex instanceof AuthenticationException) {
            onAuthenticationException((AuthenticationException) ex);
        }
    }

    @Override
    protected void handleClientError(Response response) throws Exception {
        super.handleClientError(response);

        Status status = response.getStatus();
        // Only 400 and 412 are checked for a service payload. Other 4xx statuses return and end in
        // the default error handler.
        if (Status.CLIENT_ERROR_BAD_REQUEST.equals(status)) {
            LOGGER.debug("Dispatching BAD_REQUEST to service error handler");
            handleServiceError(response);
        } else if (Status.CLIENT_ERROR_PRECONDITION_FAILED.equals(status)) {
            LOGGER.debug("Dispatching PRECONDITION_FAILED to service error handler");
            handleServiceError(response);
        }
    }

    /**
     * Handle an HTC-specific service error identified by the given response; this dispatches to the standard service error handling only if an
     * error payload is present in the entity.
     * <p>
     * This implementation dispatches error handling after parsing the response entity with the correct type. See {@link IErrorResponsePayload}.
     *
     * @param response the current response (must not be null).
     * @throws Exception in case of repackaged exception.
     * @see #onServiceError(Status, IErrorResponsePayload)
     */
    protected void handleServiceError(Response response) throws Exception {
        Status status = response.getStatus();

        LOGGER.info("Handle service error:");
        LOGGER.info(" rest status={}", status);

        IErrorResponsePayload responseDetail = parseServiceResponse(response);
        // With no usable payload this returns normally, and the default error handler throws a
        // ResourceException for the HTTP status.
        if (responseDetail == null) {
            LOGGER.info("No error payload...continue handling as normal client error.");
        } else {
            LOGGER.info(" service error code={}", responseDetail.getCode());
            LOGGER.info(" service error message={}", responseDetail.getMessage());
            LOGGER.info(" service error data={}", responseDetail.getData() == null ? "<none>" : responseDetail.getData());

            handleStandardServiceError(status, responseDetail);
        }
    }

    /**
     * Parse the web service entity response to determine if there is an error payload.
     *
     * @param response the response object of the web service call, which may contain a parsable error payload (must not be null).
     * @return an error payload; null if none was found or its code is unknown.
     */
    protected IErrorResponsePayload parseServiceResponse(Response response) {
        IErrorResponsePayload responsePayload = null;

        // The entity is read before finishResourceCall exhausts it; that call runs in the finally
        // block after the handlers.
        String entityText = response.getEntityAsText();

        IErrorResponsePayload responseDetail = parseServiceResponseEntity(entityText);
        if (responseDetail == null) {
            LOGGER.info("No response payload available.");
        } else if (responseDetail.getCode() == ServiceErrorStatus.UNKNOWN_STATUS.getCode()) {
            LOGGER.warn("Unknown service error in payload: code={} message={}", responseDetail.getCode(), responseDetail.getMessage());
        } else {
            responsePayload = responseDetail;
        }

        return responsePayload;
    }

    /**
     * Parse the web service entity representation into the payload; the returned payload may have an <code>UNKNOWN_STATUS</code> code.
     *
     * @param entityText the entity text (may be null).
     * @return an error payload parsed from the entity text, if possible (may be null).
     */
    protected IErrorResponsePayload parseServiceResponseEntity(String entityText) {
        return JsonUtils.safeParseJson(entityText, getErrorResponsePayloadClass());
    }

    /**
     * Get the payload class type that corresponds with the service error. This is only used by the default {@link #parseServiceResponseEntity} method, so
     * overriding either one of the methods should suffice.
     *
     * @return the payload class pertaining to the error received
     */
    protected Class<? extends IErrorResponsePayload> getErrorResponsePayloadClass() {
        return ErrorResponsePayload.class;
    }

    /**
     * Handle a standard service error identified by the error status code.
     * <p>
     * This implementation dispatches to:
     * <table>
     * <tr>
     * <td>{@link ServiceErrorStatus Service error code}</td>
     * <td>{@link ServiceClientResourceController Handler}</td>
     * </tr>
     * <tr>
     * <td>{@link ServiceErrorStatus#INVALID_AUTHKEY}</td>
     * <td>{@link #onInvalidAuthKey(IErrorResponsePayload)}</td>
     * </tr>
     * </table>
     * All other codes are dispatched to {@link #onServiceError(Status, IErrorResponsePayload)}.
     *
     * @param status the status object providing the error details received.
     * @param detail the response error detail parsed from the response; this should never be null, as this is only invoked if not null.
     * @throws Exception in case of repackaged exception and possibly a {@link RetryRequestException}.
     * @see #onServiceError(Status, IErrorResponsePayload)
     * @see #onInvalidAuthKey(IErrorResponsePayload)
     * @see RetryRequestException
     */
    protected void handleStandardServiceError(Status status, IErrorResponsePayload detail) throws Exception {
        int serviceStatusCode = detail.getCode();
        // Only INVALID_AUTHKEY is intercepted. Every other parsed code goes to onServiceError.
        if (ServiceErrorStatus.INVALID_AUTHKEY.getCode() == serviceStatusCode) {
            onInvalidAuthKey(detail);
        } else {
            onServiceError(status, detail);
        }
    }

    /**
     * Handle invalid AuthKey.
     * <p>
     * The default implementation either renews the AuthKey and requests a retry (if not already renewed) or forwards an {@link AuthenticationException}
     * to {@link #onAuthenticationException(AuthenticationException)}.
     *
     * @param detail the response error detail parsed from the response; this should never be null, as this is only invoked if not null.
     * @throws Exception in case of repackaged exception.
     * @throws IllegalStateException if the callback does not abort the method.
     * @see #onAuthenticationException(AuthenticationException)
     * @see RetryRequestException
     */
    protected void onInvalidAuthKey(IErrorResponsePayload detail) throws Exception {
        String description = ServiceErrorStatus.INVALID_AUTHKEY.getDescription();
        LOGGER.info("Invalid authKey: {}", description);

        // A second invalid-AuthKey response within one invocation means the renewed key was also
        // rejected, so the failure is not retried.
        if (renewAuthKeyAttempted) {
            LOGGER.debug("AuthKey renewal failed...abort");
            onAuthenticationException(new AuthenticationFailedException(description));
            throw new IllegalStateException("onAuthenticationException() not allowed to return");
        } else {
            LOGGER.debug("Attempt AuthKey renewal...");
            // The flag is set before renewing, so a renewal that itself fails is not attempted
            // again in this invocation.
            renewAuthKeyAttempted = true;
            try {
                clientResource.renewAuthKey();
                LOGGER.debug("AuthKey renewed...retry request.");
                // The retry request is not caught below; it reaches the retry loop. With two
                // attempts, one more call is made with the renewed key.
                throw new RetryRequestException();
            } catch (AuthenticationException ex) {
                onAuthenticationException(ex);
                // onAuthenticationException is required to throw; this guard makes a returning
                // implementation fail loudly.
                throw new IllegalStateException("onAuthenticationException() not allowed to return");
            }
        }
    }

    /**
     * Handle an authentication error represented by an exception. Implementations are expected to throw an exception and not return normally.
     *
     * @param ex the exception to handle.
     * @throws Exception the exception corresponding to the authentication error.
     */
    protected abstract void onAuthenticationException(AuthenticationException ex) throws Exception;

    @Override
    protected void handleDirectives(Set<String> directives) {
        LOGGER.info("handleDirectives: {}", directives);

        // Removal is done on a copy so the set being iterated is not modified. The superclass then
        // sees only directives this class did not handle.
        Set<String> unhandledDirectives = new HashSet<String>();
        unhandledDirectives.addAll(directives);

        for (String directive : directives) {
            LOGGER.info("Check directive: {}", directive);

            if (Directive.RENEW_AUTHKEY.matches(directive)) {
                // This renewal does not check or set renewAuthKeyAttempted, so it does not affect
                // the one-renewal limit of onInvalidAuthKey.
                onRenewAuthKeyDirective();
                unhandledDirectives.remove(directive);
            } else if (Directive.REFRESH_CONFIGURATION.matches(directive)) {
                onRefreshConfigurationDirective();
                unhandledDirectives.remove(directive);
            }
        }

        super.handleDirectives(unhandledDirectives);
    }

    /** Callback used for {@link #handleDirectives(Set)} to handle the refresh configuration directive. */
    protected void onRefreshConfigurationDirective() {
        LOGGER.info("Handling directive: {}", Directive.REFRESH_CONFIGURATION);
    }

    /** Callback used for {@link #handleDirectives(Set)} to handle the renew AuthKey directive. */
    protected void onRenewAuthKeyDirective() {
        LOGGER.info("Handling directive: {}", Directive.RENEW_AUTHKEY);

        // With no account, renewAuthKey throws HtcAccountUnavailableException from inside the
        // inbound-response callback.
        clientResource.renewAuthKey();
    }

    /**
     * Called to handle the case where the web service returned an error containing an error detail, other than an invalid AuthKey. The HTTP status is
     * either <code>400</code> or <code>412</code>.
     *
     * @param status the service associated status object (must not be null).
     * @param detail the exception detail parsed from the response (must not be null).
     * @throws Exception if the error is handled by throwing, possibly a {@link RetryRequestException}.
     */
    protected abstract void onServiceError(Status status, IErrorResponsePayload detail) throws Exception;

}
