package com.htc.cs.rest.resource;

import android.annotation.SuppressLint;
import android.content.Context;

import com.htc.cs.exception.FrameworkException;
import com.htc.cs.rest.Directive;
import com.htc.cs.rest.HTTPResponseHeaders;
import com.htc.cs.rest.config.RestConfigModel;
import com.htc.cs.rest.exception.ClientCommunicationStatus;
import com.htc.cs.rest.exception.RetryRequestException;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls access to a specific {@link DeviceClientResource}.
 * <p>
 * This class handles exception translation and error handling so that individual device models can model the sequence of calls
 * to separate REST resources without having to handle connector level exceptions and HTTP errors.
 * <p>
 * This class provides a centralized place to handle responses that may contain a HTTP-Header specific directives. The
 * {@link #handleResponseSideEffects(Response) response side effects} are handled for every inbound response of the wrapped resource.
 *
 *
 * @param <U> the protected client resource type that this class controls (must not be null).
 * @see DeviceClientResource
 */
public abstract class DeviceClientResourceController<U extends DeviceClientResource> extends AbstractDeviceClientResourceController<U> {
    /**
     * The default number of REST resource access retry attempts (value = <code>2</code>).
     */
    private static final int DEFAULT_MAX_RETRY_COUNT = 2;

    /**
     * Our logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceClientResourceController.class);

    /**
     * The maximum number of REST resource access retry attempts.
     */
    private int maxRetryCount = DEFAULT_MAX_RETRY_COUNT;

    /**
     * Construct a new instance.
     *
     * @param clientResource the wrapped client resource instance (must not be null).
     * @param context the Android context (must not be null).
     */
    protected DeviceClientResourceController(Context context, U clientResource) {
        super(context, clientResource);

        // Registered once in the constructor, so side-effect handling runs for every response the
        // wrapped resource reports to its inbound listeners. That is separate from the retry loop
        // and happens whether or not the call succeeded.
        clientResource.addInboundListener(new DeviceClientResource.InboundListener<DeviceClientResource>() {
            @Override
            public void onInbound(DeviceClientResource resource, Response response) {
                handleResponseSideEffects(response);
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if the default error handler allows a call to return without throwing an exception.
     */
    @Override
    protected void invokeWrappedResource(ResourceCallable callable) throws Exception {
        // Runs once per invocation, not once per attempt. State reset here therefore covers all
        // retries of a single invokeWrappedResource call.
        setupResourceCall();

        /*
         * Re-call the resource until a retry is not indicated; the max retry limit protects against handlers that would otherwise retry forever.
         */
        for (int retryCount = 0; retryCount < maxRetryCount; retryCount++) {
            LOGGER.debug("Call resource: retryCount={}", retryCount);

            // The inner finally runs before the outer catch. The response entity is therefore
            // exhausted before the next attempt starts. With maxRetryCount = 2 there are at most
            // attempts 0 and 1; a retry request on attempt 1 ends the loop and leads to the
            // default error handler.
            try {
                try {
                    // Exceptions other than FrameworkException, ResourceException and
                    // RetryRequestException propagate to the caller after the finally block. The
                    // default error handler does not see them.
                    callResource(callable);
                    // Even on success, the finally block still exhausts the response entity before
                    // this returns.
                    return;
                } catch (FrameworkException ex) {
                    // If the handler returns normally, the break dispatches to the default error
                    // handler. If it throws anything except a retry request, that exception leaves
                    // this method.
                    handleFrameworkError(ex);
                    LOGGER.debug("The framework handler elected to not handle the framework exception.");
                    break;
                } catch (ResourceException ex) {
                    // The status is taken from the resource's current response rather than from
                    // the caught exception.
                    handleError(clientResource.getResponse());
                    LOGGER.debug("The error handler elected to not handle the HTTP or client connector exception.");
                    break;
                } finally {
                    // This runs after the handlers, so they can still read the response entity
                    // (for example to parse an error payload) before it is exhausted.
                    finishResourceCall();
                }
            } catch (RetryRequestException ex) {
                LOGGER.debug("A handler indicated that the original request should be retried.");
            }
        }

        /*
         * Reached when no handler dealt with the error or when every attempt ended with a retry request.
         */
        LOGGER.debug("Dispatching to default error handler.");
        // This must throw. An override that returns is turned into the IllegalStateException
        // below.
        defaultErrorHandler(clientResource.getResponse());
        throw new IllegalStateException("Default error handler not allowed to return.");
    }

    /**
     * Hook method invoked prior to attempting to call the resource.
     */
    protected void setupResourceCall() {
        // subclasses to override
    }

    /**
     * Call the REST resource (call the wrapped resource callable).
     *
     * @param callable the wrapped callable to invoke.
     * @throws Exception any exception thrown by the callable.
     */
    protected void callResource(ResourceCallable callable) throws Exception {
        callable.callResource();
    }

    /**
     * Hook method invoked upon completion of the resource call. The default implementation exhausts the response entity, if any.
     */
    protected void finishResourceCall() {
        try {
            // An IOException here is only logged, so it cannot replace the return or exception
            // that is leaving the try block this finally belongs to.
            Representation entity = clientResource.getResponseEntity();
            if (entity != null) {
                entity.exhaust();
            }
        } catch (IOException ex) {
            LOGGER.error("IOException exhausting response", ex);
        }
    }

    /**
     * Handle unexpected {@link FrameworkException framework exceptions}; this method is invoked if the framework has thrown an exception of some sort and
     * the original failure reason is unknown.
     * <p>
     * The default implementation only logs the exception. Implementations may throw an exception, including a {@link RetryRequestException} to request
     * that the original request be re-attempted.
     * <p>
     * If this method returns, the default error handler is invoked.
     *
     * @param ex the exception thrown that was not otherwise resolved by a framework exception translator.
     * @throws Exception in case of repackaged exception and possibly a {@link RetryRequestException}.
     * @see RetryRequestException
     */
    protected void handleFrameworkError(FrameworkException ex) throws Exception {
        // Returning normally from this method lets the retry loop fall through to the default
        // error handler.
        LOGGER.debug("Handle framework error: {}", ex.toString());
    }

    /**
     * Handle an HTTP request error identified by the status of the given response.
     * <p>
     * This method dispatches error handling to the various status code categories, e.g. 4xx versus 5xx.
     *
     * @param response the current response (must not be null).
     * @throws Exception in case of repackaged exception and possibly a {@link RetryRequestException}.
     * @see RetryRequestException
     */
    protected void handleError(Response response) throws Exception {
        LOGGER.debug("Handle error: status={}", response.getStatus());

        Status status = response.getStatus();
        // Connector errors (Restlet's 1000–1099 range) are checked first. A status in none of the
        // three categories makes this method return, which leads to the default error handler.
        if (status.isConnectorError()) {
            LOGGER.debug("Dispatching to connector error handler.");
            handleConnectorError(response);
        } else if (status.isClientError()) {
            LOGGER.debug("Dispatching to client error handler.");
            handleClientError(response);
        } else if (status.isServerError()) {
            LOGGER.debug("Dispatching to server error handler.");
            handleServerError(response);
        }
    }

    /**
     * Handle a connector level error identified by the given status.
     * <p>
     * Network unavailable statuses are dispatched to {@link #onNetworkUnavailable(int, String)}.
     *
     * @param response the current response (must not be null).
     * @throws Exception in case of repackaged exception and possibly a {@link RetryRequestException}.
     * @see RetryRequestException
     */
    protected void handleConnectorError(Response response) throws Exception {
        Status status = response.getStatus();

        int code = status.getCode();
        String description = status.getDescription();

        // Only these three statuses are forwarded. Any other connector error returns here and ends
        // in the default error handler.
        if (ClientCommunicationStatus.NETWORK_UNAVAILABLE.equals(status)
            || ClientCommunicationStatus.NETWORK_UNAVAILABLE_MOBILE.equals(status)
            || ClientCommunicationStatus.NETWORK_UNAVAILABLE_WIFI.equals(status)) {
            LOGGER.info("Network is unavailable: code={} description={}", code, description);
            // If the callback returns instead of throwing, the default error handler throws a
            // ResourceException for this status.
            onNetworkUnavailable(code, description);
        }
    }

    /**
     * Handle an HTTP 4xx Request error identified by the given status. See {@link Status#isClientError()}.
     * <p>
     * This implementation does nothing. Subclasses should override this when needed.
     *
     * @param response the current response (must not be null).
     * @throws Exception in case of repackaged exception and possibly a {@link RetryRequestException}.
     * @see RetryRequestException
     */
    protected void handleClientError(Response response) throws Exception {
        // no-op...subclass should override when needed.
    }

    /**
     * Handle an HTTP 5xx Request error identified by the given status.
     * <p>
     * This method dispatches 5xx error handling by parsing {@link Status#isServerError() status} code and dispatching to an appropriate handler. Note
     * that some status codes are distinguished from others such as 503 (service unavailable).
     *
     * @param response the current response (must not be null).
     * @throws Exception in case of repackaged exception and possibly a {@link RetryRequestException}.
     * @see RetryRequestException
     */
    protected void handleServerError(Response response) throws Exception {
        // Only 503 gets special handling. Every other 5xx returns and ends in the default error
        // handler.
        if (Status.SERVER_ERROR_SERVICE_UNAVAILABLE.equals(response.getStatus())) {
            LOGGER.debug("Dispatching to service unavailable handler");
            handleServiceUnavailable(response);
        }
    }

    /**
     * Handle an HTTP Service Unavailable (503) error identified by the given status.
     * <p>
     * This implementation simply invokes {@link #onServiceUnavailable(Date)} with the Retry-After date found in the response.
     *
     * @param response the current response (must not be null).
     * @throws Exception in case of repackaged exception and possibly a {@link RetryRequestException}.
     * @see #onServiceUnavailable(Date)
     * @see RetryRequestException
     */
    protected void handleServiceUnavailable(Response response) throws Exception {
        onServiceUnavailable(response.getRetryAfter());
    }

    /**
     * The default error handler when an error was encountered, and the subclass implementation did not throw a reasonable exception.
     * <p>
     * This implementation throws a synthesized {@link ResourceException} for the current response status. It never returns normally.
     *
     * @param response the current response.
     * @throws ResourceException in case of an error corresponding to the response status.
     */
    protected void defaultErrorHandler(Response response) throws Exception {
        LOGGER.debug("Default error handler.");

        // The status is read from the wrapped resource's current response, not from the parameter.
        // invokeWrappedResource passes that same response object.
        LOGGER.debug("Processing unhandled error response with status={} as a ClientCommunicationException", clientResource.getResponse().getStatus());
        throw new ResourceException(clientResource.getResponse().getStatus());
    }

    /**
     * Handle the side-effects of receiving an HTTP Response, such as HTTP-header specific results. The default
     * implementation in this class parses and extracts HTTP header values for specific directives:
     * <table>
     * <tr>
     * <td>Header</td>
     * <td>Description</td>
     * </tr>
     * <tr>
     * <td>X-HTC-Directive</td>
     * <td>Provides directives, like {@link Directive#TRIGGER_SELF_UPDATE self update} or {@link Directive#ENABLE_TRACER enabling} and
     * {@link Directive#DISABLE_TRACER disabling} the tracer.</td>
     * </tr>
     * </table>
     * <p>
     * This method is invoked for every inbound response of the wrapped client resource.
     *
     * @param response the current response (must not be null).
     */
    protected void handleResponseSideEffects(Response response) {
        LOGGER.debug("handleResponseSideEffects");
        // Directive handling runs synchronously inside the inbound callback, so anything a
        // directive callback throws is raised there.
        Set<String> directives = getResponseDirectives(ClientResourceUtils.getResponseHeaders(response));
        handleDirectives(directives);
    }

    /**
     * Pull out any header specific directives from the response.
     * <p>
     * This implementation does the following:
     * <ol>
     * <li>Gets all X-HTC-Directive headers.</li>
     * <li>Splits by comma, trims whitespace and converts to lower case.</li>
     * <li>Returns a <code>Set<String></code> containing the directives.</li>
     * </ol>
     *
     * @param responseHeaders the headers received with the response.
     * @return a set of directives (may be empty but not null).
     */
    @SuppressLint("DefaultLocale")
    private Set<String> getResponseDirectives(Series<Header> responseHeaders) {
        // A set removes duplicates after normalisation. For example, values "A, b" and " a" yield
        // {"a", "b"}. A fragment such as the middle of "a,,b" is added as an empty string.
        Set<String> results = new HashSet<String>();

        // each header value may hold several comma separated directives
        String headerValues[] = responseHeaders.getValuesArray(HTTPResponseHeaders.DIRECTIVE, true);
        // The header name is matched ignoring case. Each occurrence of the header contributes one
        // value.
        for (String headerValue : headerValues) {
            String headerValueFragments[] = headerValue.split(",");
            for (String headerValueFragment : headerValueFragments) {
                // toLowerCase() uses the default locale; that is what the lint suppression above
                // refers to.
                String canonicalFragment = headerValueFragment.trim().toLowerCase();
                results.add(canonicalFragment);
            }
        }

        return results;
    }

    /**
     * Handle any directives received with the response.
     *
     * @param directives the directives received (must not be null but may be empty).
     */
    protected void handleDirectives(Set<String> directives) {
        // Directives that match none of the three are ignored. HashSet order is unspecified, so
        // when both tracer directives arrive together, which one takes effect last is not
        // determined by header order.
        LOGGER.info("handleDirectives: {}", directives);
        for (String directive : directives) {
            if (Directive.TRIGGER_SELF_UPDATE.matches(directive)) {
                LOGGER.info("Handling directive: {}", Directive.TRIGGER_SELF_UPDATE);
                onTriggerSelfUpdateDirective();
            } else if (Directive.ENABLE_TRACER.matches(directive)) {
                LOGGER.info("Handling directive: {}", Directive.ENABLE_TRACER);
                onEnableTracerDirective();
            } else if (Directive.DISABLE_TRACER.matches(directive)) {
                LOGGER.info("Handling directive: {}", Directive.DISABLE_TRACER);
                onDisableTracerDirective();
            }
        }
    }

    /**
     * Callback used for {@link #handleDirectives(Set)} to handle the self-update directive.
     */
    protected void onTriggerSelfUpdateDirective() {
        // empty default
    }

    /**
     * Callback used for {@link #handleDirectives(Set)} to handle the enable tracer directive.
     */
    protected void onEnableTracerDirective() {
        // This changes the shared configuration from RestConfigModel, not state held by this
        // controller.
        RestConfigModel.get(context).setTracerEnabled(true);
    }

    /**
     * Callback used for {@link #handleDirectives(Set)} to handle the disable tracer directive.
     */
    protected void onDisableTracerDirective() {
        RestConfigModel.get(context).setTracerEnabled(false);
    }

    /**
     * Called to handle the case where the network is unavailable. Typically, this should be handled by
     * throwing a non-{@link RetryRequestException retry exception}.
     *
     * @param code the status code.
     * @param text the human readable form of the error.
     */
    protected abstract void onNetworkUnavailable(int code, String text) throws Exception;

    /**
     * Called to handle the case where the REST web service is unavailable. Typically, this should be handled by
     * throwing an exception, or a {@link RetryRequestException retry exception} if retrying is appropriate.
     *
     * @param retryDate the date at which the REST client may re-attempt the failed request.
     */
    protected abstract void onServiceUnavailable(Date retryDate) throws Exception;
}
