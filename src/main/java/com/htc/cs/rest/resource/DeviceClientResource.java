/*
 * Extends the Restlet client resource for device-side calls. Before each outbound request it logs
 * the network state, refuses to send when there is no connection or the required network type is
 * inactive, optionally creates a per-request tracer ID, and stamps device, app and network
 * identity headers. When debug is enabled it logs the request with sensitive header values hidden
 * outside security debug builds, and records send and receive times to compute round-trip time.
 * Each inbound response goes to registered listeners before the superclass handles it. Socket
 * timeouts come from the REST config model and are pushed to the parent component at construction.
 */
package com.htc.cs.rest.resource;

import android.content.Context;
import android.text.TextUtils;
import android.util.StringBuilderPrinter;

import com.htc.cs.env.AppEnv;
import com.htc.cs.env.BuildEnv;
import com.htc.cs.env.DeviceEnv;
import com.htc.cs.env.NetworkEnv;
import com.htc.cs.env.Version;
import com.htc.cs.env.config.EnvConfigModel;
import com.htc.cs.rest.AbstractDeviceComponent;
import com.htc.cs.rest.DeviceComponent;
import com.htc.cs.rest.NetworkTypeRequirement;
import com.htc.cs.rest.config.RestConfigModel;
import com.htc.cs.rest.exception.ClientCommunicationStatus;
import com.htc.cs.util.NetworkUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.data.Header;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceClientResource extends ClientResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceClientResource.class);

    /**
     * Names of headers whose values dumpRequest hides unless this is a security debug build; it is
     * a static set shared by every instance, and subclasses change it by overriding
     * getSecureLogHeaders.
     */
    protected static final Set<String> DEFAULT_SECURE_LOG_HEADERS = new HashSet<String>();
    static {
        DEFAULT_SECURE_LOG_HEADERS.add("X-HTC-Device-SN");
        // The platform device ID and the tracer ID both carry the device serial.
        DEFAULT_SECURE_LOG_HEADERS.add("X-HTC-PD-ID");
        DEFAULT_SECURE_LOG_HEADERS.add("X-HTC-Tracer-ID");
        DEFAULT_SECURE_LOG_HEADERS.add("X-HTC-Tel-ID");
        DEFAULT_SECURE_LOG_HEADERS.add("X-HTC-AuthKey");
        DEFAULT_SECURE_LOG_HEADERS.add("AuthKey");
    }

    protected Context context;
    protected AbstractDeviceComponent parentComponent;
    protected Reference baseRef;
    protected EnvConfigModel envConfigModel;
    protected RestConfigModel restConfigModel;
    protected DeviceEnv deviceEnv;
    protected NetworkEnv networkEnv;
    protected AppEnv appEnv;
    /**
     * ANY means handleOutbound only checks general connectivity, not which network type is active.
     */
    protected NetworkTypeRequirement networkTypeRequirement = NetworkTypeRequirement.ANY;
    /**
     * Recomputed on every outbound request and null when the tracer is off; the header setup, the
     * user agent and the request dump all read it, so it must be set before they run.
     */
    protected String requestTracerId = null;
    /**
     * These timestamps change only on debug-enabled exchanges; otherwise they keep their earlier
     * values, which start at 0.
     */
    protected Long outBoundTimeMs = 0L;
    protected Long inBoundTimeMs = 0L;
    protected Long roundTripTimeMs = 0L;

    /**
     * Every access locks on the list itself, so adding, removing and notifying cannot overlap
     * across threads.
     */
    private final List<InboundListener<DeviceClientResource>> inboundListeners =
            new ArrayList<InboundListener<DeviceClientResource>>();

    protected DeviceClientResource(final Context androidContext, final URI resourceUri) {
        // Without an explicit component, the one returned by DeviceComponent.get for this context
        // becomes the parent.
        this(androidContext, DeviceComponent.get(androidContext), resourceUri.toString());
    }

    protected DeviceClientResource(final Context androidContext, final String resourceUri) {
        this(androidContext, DeviceComponent.get(androidContext), resourceUri);
    }

    protected DeviceClientResource(final Context androidContext,
            final AbstractDeviceComponent parentComponent, final URI resourceUri) {
        this(androidContext, parentComponent, resourceUri.toString());
    }

    /**
     * The superclass call must come first, so the empty-URI check (null or "") runs only after the
     * superclass has been built with that URI.
     */
    protected DeviceClientResource(final Context androidContext,
            final AbstractDeviceComponent parentComponent, final String resourceUri) {
        // Create the client resource with resource URI
        // with a child context
        super(parentComponent.getContext().createChildContext(), resourceUri);
        if (TextUtils.isEmpty(resourceUri)) {
            throw new IllegalArgumentException("Empty resource URI!");
        }

        this.context = androidContext;
        this.parentComponent = parentComponent;
        // Keeps the reference as it stood at construction, before any later changes to this
        // resource's reference.
        baseRef = getReference();
        envConfigModel = EnvConfigModel.get(this.context);
        restConfigModel = RestConfigModel.get(this.context);
        deviceEnv = DeviceEnv.get(this.context);
        networkEnv = NetworkEnv.get(this.context);
        appEnv = AppEnv.get(this.context);
        setApplication(this.parentComponent.getApplication());
        // Timeouts are written to the parent component rather than to this resource, so every
        // resource built on the same component sees the latest values.
        updateConnectorParameters();
        // Entity buffering makes Restlet hold the entity in memory instead of streaming it.
        setEntityBuffering(true);
    }

    private void updateConnectorParameters() {
        // With the default provider both timeouts come out as 30000 ms.
        long connectTimeout = restConfigModel.getDefaultSocketConnectTimeoutMs();
        parentComponent.setClientConnectorSocketConnectTimeout(connectTimeout);
        long readTimeout = restConfigModel.getDefaultSocketTimeoutMs();
        parentComponent.setClientConnectorSocketTimeout(readTimeout);
    }

    @Override
    public Response handleOutbound(Request request) {
        describeActiveNetwork(context);

        // A missing connection is checked first, so it wins over the type requirement; with WIFI
        // required and only mobile active, the second branch fails with the Wi-Fi status instead.
        if (!networkEnv.isNetworkConnected()) {
            // The status is put on the response before throwing, so callers see it on the
            // resource's response as well as on the exception.
            getResponse().setStatus(ClientCommunicationStatus.NETWORK_UNAVAILABLE);
            throw new ResourceException(ClientCommunicationStatus.NETWORK_UNAVAILABLE);
        } else if (networkTypeRequirement == NetworkTypeRequirement.WIFI &&
                !networkEnv.isWifiNetworkActive()) {
            getResponse().setStatus(ClientCommunicationStatus.NETWORK_UNAVAILABLE_WIFI);
            throw new ResourceException(ClientCommunicationStatus.NETWORK_UNAVAILABLE_WIFI);
        } else if (networkTypeRequirement == NetworkTypeRequirement.MOBILE &&
                !networkEnv.isMobileNetworkActive()) {
            getResponse().setStatus(ClientCommunicationStatus.NETWORK_UNAVAILABLE_MOBILE);
            throw new ResourceException(ClientCommunicationStatus.NETWORK_UNAVAILABLE_MOBILE);
        }

        // Create a unique 'site-wide'ID for every HTTP request
        // and set the "off-the-wire" header: X-HTC-Tracer-ID
        if (restConfigModel.isTracerEnabled()) {
            // A fresh ID is made for each request, so two requests never share one.
            requestTracerId = getTracerId();
        } else {
            requestTracerId = null;
        }

        // Now set the standard request headers
        setStdRequestHeaders(request);

        if (envConfigModel.isDebugEnabled()) {
            dumpRequest(request);

            // Store request's original time here
            outBoundTimeMs = System.currentTimeMillis();
            inBoundTimeMs = 0L;
            roundTripTimeMs = 0L;
            // These attributes carry the debug flag and the send time on the request itself for
            // later stages that read request attributes.
            request.getAttributes().put("debugEnabled", true);
            request.getAttributes().put("outBoundTimeMs", outBoundTimeMs);
        }
        return super.handleOutbound(request);
    }

    /**
     * Writes one description of the active network at info level and a second one, requested with
     * the flag set, at debug level.
     */
    protected void describeActiveNetwork(final Context context) {
        // Log network types and states
        StringBuilder sb = new StringBuilder();
        StringBuilderPrinter sbPrinter = new StringBuilderPrinter(sb);
        NetworkUtils.describeActiveNetwork(context, false, sbPrinter);
        LOGGER.info("{}", sb);

        sb = new StringBuilder();
        sbPrinter = new StringBuilderPrinter(sb);
        NetworkUtils.describeActiveNetwork(context, true, sbPrinter);
        LOGGER.debug("{}", sb);
    }

    /**
     * setRequestHeader replaces any earlier value, so preparing the same request twice does not
     * duplicate these headers.
     */
    protected void setStdRequestHeaders(Request request) {
        // User Agent
        request.getClientInfo().setAgent(getMyUserAgent());

        // Standard headers
        ClientResourceUtils.setRequestHeader(request,
                "X-HTC-Device-SN",
                deviceEnv.getDeviceSN());
        ClientResourceUtils.setRequestHeader(request,
                "X-HTC-Device-Mfr",
                deviceEnv.getManufacturer());

        // Optional headers like this one are skipped when their value is null or empty instead of
        // being sent blank.
        if (!TextUtils.isEmpty(deviceEnv.getMobileEquipmentIdentifierUrn())) {
            ClientResourceUtils.setRequestHeader(request,
                    "X-HTC-Tel-ID",
                    deviceEnv.getMobileEquipmentIdentifierUrn());
        }
        ClientResourceUtils.setRequestHeader(request,
                "X-HTC-PD-ID",
                deviceEnv.getPlatformDeviceIdUrn());
        ClientResourceUtils.setRequestHeader(request,
                "X-HTC-APP-Version",
                appEnv.getAppVersion());

        // Set off-the-wire tracer ID
        if (requestTracerId != null) {
            // The tracer header is sent only while the tracer is enabled, matching the tracer ID
            // appended to the user agent.
            ClientResourceUtils.setRequestHeader(request,
                    "X-HTC-Tracer-ID",
                    requestTracerId);
        }

        if (!TextUtils.isEmpty(networkEnv.getOperatorPLMN())) {
            ClientResourceUtils.setRequestHeader(request,
                    "X-HTC-Operator-PLMN",
                    networkEnv.getOperatorPLMN());
        }
        if (!TextUtils.isEmpty(networkEnv.getNetworkPLMN())) {
            ClientResourceUtils.setRequestHeader(request, "X-HTC-Network-PLMN",
                    networkEnv.getNetworkPLMN());
        }
        ClientResourceUtils.setRequestHeader(request, "X-HTC-Default-Locale",
                deviceEnv.getDefaultLocale());
    }

    // Headers whose values are kept out of the request log
    protected Set<String> getSecureLogHeaders() {
        return DEFAULT_SECURE_LOG_HEADERS;
    }

    /**
     * Logs the method, URI, timeouts, user agent and every header value, one log line per value
     * for headers that carry several.
     */
    protected void dumpRequest(Request request) {
        LOGGER.info(">>> Out-bound request...");
        LOGGER.info(">>>  Method: {}", request.getMethod());
        LOGGER.info(">>>  URI: {}", getReference());
        LOGGER.debug(">>>  Socket connect timeout: {}",
                parentComponent.getClientConnectorSocketConnectTimeout() + " ms");
        LOGGER.debug(">>>  Socket timeout: {}",
                parentComponent.getClientConnectorSocketTimeout() + " ms");
        // With a tracer ID the user agent carries the device serial, so it is hidden like the
        // serial header.
        if (requestTracerId == null || BuildEnv.SECURITY_DEBUG_BUILD) {
            LOGGER.info(">>>  User agent: {}", request.getClientInfo().getAgent());
        }

        LOGGER.info(">>>  Headers...");
        Series<Header> headers = ClientResourceUtils.getRequestHeaders(request);
        if (headers != null) {
            Set<String> headerNames = headers.getNames();
            for (String headerName : headerNames) {
                String[] headerValues = headers.getValuesArray(headerName);
                for (String headerValue : headerValues) {
                    // The lookup is an exact, case-sensitive match against the set, so a header
                    // name in different case is logged in full.
                    if (getSecureLogHeaders().contains(headerName)) {
                        if (BuildEnv.SECURITY_DEBUG_BUILD) {
                            LOGGER.info(">>>    {}={}", headerName, headerValue);
                        }
                    } else {
                        LOGGER.info(">>>    {}={}", headerName, headerValue);
                    }
                }
            }
        }
    }

    protected String getMyUserAgent() {
        // Without a tracer ID the plain user agent is used; with one it becomes agent;serial;uuid,
        // for example "Agent/1.0;SN123;0f8e…".
        if (requestTracerId == null) {
            return Version.get(this.context).getUserAgentString();
        }
        return new StringBuilder()
                .append(Version.get(this.context).getUserAgentString())
                .append(";")
                .append(requestTracerId)
                .toString();
    }

    private String getTracerId() {
        // Each call builds serial;uuid from the device serial and a random UUID, giving an ID
        // unique to that request.
        UUID requestUUID = UUID.randomUUID();
        return String.format("%s;%s", deviceEnv.getDeviceSN(), requestUUID.toString());
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Add/Remove inbound handler listener
    // ///////////////////////////////////////////////////////////////////////////
    public void addInboundListener(InboundListener<DeviceClientResource> listener) {
        synchronized(inboundListeners) {
            // The same listener object can be added more than once and is then called once per
            // entry; remove drops only one entry.
            inboundListeners.add(listener);
        }
    }

    public void removeInboundListener(InboundListener<DeviceClientResource> listener) {
        synchronized(inboundListeners) {
            inboundListeners.remove(listener);
        }
    }

    protected void notifyInboundObservers(DeviceClientResource clientResource, Response response) {
        // Callbacks run on the calling thread while the lock is held, so a listener must not add
        // or remove listeners from inside onInbound.
        synchronized(inboundListeners) {
            for (InboundListener<DeviceClientResource> listener : inboundListeners) {
                listener.onInbound(clientResource, response);
            }
        }
    }

    /**
     * Allow user to receive response
     */
    @Override
    public Representation handleInbound(Response response) {
        if (envConfigModel.isDebugEnabled()) {
            // Note the time
            inBoundTimeMs = System.currentTimeMillis();
            // For example, sent at 1000 and received at 1350 gives a round trip of 350 ms.
            roundTripTimeMs = inBoundTimeMs - outBoundTimeMs;
            dumpResponse(response);
        }

        // Notify inbound observers
        notifyInboundObservers(this, response);

        return super.handleInbound(response);
    }

    protected void dumpResponse(Response response) {
        // The whole response dump, timings included, is logged only in a security debug build.
        if (BuildEnv.SECURITY_DEBUG_BUILD) {
            LOGGER.info("<<< In-bound response...");
            Long timeAtFinishSendRequest = (Long)response.getRequest().getAttributes().get(
                    "inBoundTimeMs");
            if (timeAtFinishSendRequest != null) {
                Long timeToReadResponseEntity = inBoundTimeMs - timeAtFinishSendRequest;
                LOGGER.debug("<<< Perf: Time to read response entity and deliver to inbound: {} ms",
                        timeToReadResponseEntity);
            }
            LOGGER.info("<<<  Round trip elapsed time: {} ms", roundTripTimeMs);
            Status status = response.getStatus();
            LOGGER.info("<<<  Status: {}", status);
            // The code, description and any cause are logged only for error statuses.
            if (status.isError()) {
                int restCode = status.getCode();
                String restDescription = status.getDescription();
                LOGGER.info("<<<    Code=[{}]", restCode);
                LOGGER.info("<<<    Description=[{}]", restDescription);
                Throwable cause = status.getThrowable();
                if (cause != null) {
                    LOGGER.info("<<<    Cause=[{}])", cause.toString());
                }
            }
            LOGGER.info("<<<  Headers...");
            Series<Header> headers = ClientResourceUtils.getResponseHeaders(response);
            if (headers != null) {
                Set<String> headerNames = headers.getNames();
                for (String headerName : headerNames) {
                    String[] headerValues = headers.getValuesArray(headerName);
                    for (String headerValue : headerValues) {
                        LOGGER.info("<<<    {}={}", headerName, headerValue);
                    }
                }
            }
        }
    }

    public void setNetworkTypeRequirement(NetworkTypeRequirement requirement) {
        // Passing null resets the requirement to ANY rather than storing null.
        networkTypeRequirement = requirement == null ? NetworkTypeRequirement.ANY : requirement;
    }

    public long getOutBoundTimeMs() {
        // Returns 0 until a debug-enabled request has been sent.
        return outBoundTimeMs;
    }

    public long getInBoundTimeMs() {
        return inBoundTimeMs;
    }

    public long getRoundTripTimeMs() {
        return roundTripTimeMs;
    }

    public interface InboundListener<T extends DeviceClientResource> {
        void onInbound(T clientResource, Response response);
    }
}
