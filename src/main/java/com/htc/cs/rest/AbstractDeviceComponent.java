package com.htc.cs.rest;

import android.content.Context;

import com.htc.cs.rest.config.RestConfigModel;
import org.restlet.engine.connector.HttpClientHelper;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import org.restlet.Application;
import org.restlet.Client;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.local.FileClientHelper;
import org.restlet.engine.local.RiapClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component that encapsulates the Restlet components.
 */
public abstract class AbstractDeviceComponent extends Component {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDeviceComponent.class);

    static {
        // Runs once, when this class is first loaded and before any component is built. The
        // Restlet Engine is process-wide, so this affects every Restlet client in the process.
        initRestlet();
    }

    protected Context appContext;
    protected RestConfigModel restConfigModel;

    /** Connector protocols. Configures which protocols are handled by the {@link #clientConnector client connector}. */
    private static final List<Protocol> CONNECTOR_PROTOCOLS = new ArrayList<Protocol>();
    static {
        // The client is configured to handle HTTP and HTTPS.
        CONNECTOR_PROTOCOLS.add(Protocol.HTTP);
        // The client connector covers HTTP and HTTPS. The FILE protocol gets a separate client
        // added in configure().
        CONNECTOR_PROTOCOLS.add(Protocol.HTTPS);
    }

    /** Name of parameter that sets the socket connect timeout of the HTTP client connection manager. */
    private static final String CONNECTOR_SOCKET_CONNECT_TIMEOUT_PARAMETER = "socketConnectTimeoutMs";
    /** Name of parameter that sets the read timeout of the HTTP client connection manager. */
    private static final String CONNECTOR_SOCKET_TIMEOUT_PARAMETER = "readTimeout";

    protected Application application;
    protected Client clientConnector;

    /**
     * Registers the Restlet converter and client helpers.
     */
    protected static void initRestlet() {
        LOGGER.trace("static initialization");
        // Each call appends another JacksonConverter and clears and re-registers the client
        // helpers.
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        // Replaces the registered Restlet client helpers, including the HTTP client helper, with our own set.
        Engine.getInstance().getRegisteredClients().clear();

        // Because of the clear above, only these three client helpers are registered afterwards.
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));
        Engine.getInstance().getRegisteredClients().add(new RiapClientHelper(null));
        Engine.getInstance().getRegisteredClients().add(new FileClientHelper(null));
    }

    /**
     * The application context is kept, not the caller's context. init() runs from this
     * constructor, so subclass overrides of init or configure run before subclass fields are
     * initialized.
     */
    protected AbstractDeviceComponent(Context context) {
        appContext = context.getApplicationContext();
        restConfigModel = RestConfigModel.get(context);
        init();
    }

    /**
     * Initializes and starts the component.
     * Can be overridden to implement additional initializations.
     */
    protected void init() {
        configure();
        // A start failure is only logged. The constructor still returns, and the component may be
        // left unstarted.
        try  {
            start();
        }
        catch (Exception ex) {
            LOGGER.error("Couldn't start component", ex);
        }
    }

    /**
     * Configures client connectors of the component.
     * Can be overridden to implement additional and custom configurations.
     */
    protected void configure() {
        LOGGER.debug("Configuring device component");

        // Component initializations.
        setName("Device client component");
        setDescription("Component encapsulating Restlet connectors and services.");
        setOwner("com.htc");

        // The component's application.
        application = new DeviceApplication(getContext().createChildContext());

        //
        // Client Connectors
        //
        getClients().add(Protocol.FILE);

        // Must be created before the timeout setters, which write into its context. A child
        // context keeps these parameters off the component's own context.
        clientConnector = new Client(getContext().createChildContext(), CONNECTOR_PROTOCOLS);
        // Service connector shall override default timeouts.
        setClientConnectorSocketConnectTimeout(getClientConnectorDefaultSocketConnectTimeout());
        // The default getters return Long, which is unboxed into long, so RestConfigModel must not
        // return null here.
        setClientConnectorSocketTimeout(getClientConnectorDefaultSocketTimeout());

        // Added only after its parameters are set, so the component uses the configured values.
        getClients().add(clientConnector);

        //
        // Server Connectors
        //
        // Local server, required for Restlet router app.
        getServers().add(Protocol.RIAP);
    }

    @Override
    public Application getApplication() {
        return application;
    }

    protected Long getClientConnectorDefaultSocketConnectTimeout() {
        return restConfigModel.getDefaultSocketConnectTimeoutMs();
    }

    public Long getClientConnectorSocketConnectTimeout() {
        // Parameters are strings; setters store decimal text, e.g. 30000 becomes "30000". If the
        // parameter is missing, Long.valueOf throws NumberFormatException.
        return Long.valueOf(clientConnector.getContext().getParameters().getFirstValue(CONNECTOR_SOCKET_CONNECT_TIMEOUT_PARAMETER));
    }

    public void setClientConnectorSocketConnectTimeout(long timeoutMs)  {
        // set() replaces any earlier value, so getFirstValue reads the latest one.
        clientConnector.getContext().getParameters().set(CONNECTOR_SOCKET_CONNECT_TIMEOUT_PARAMETER, String.valueOf(timeoutMs));
    }

    protected Long getClientConnectorDefaultSocketTimeout() {
        return restConfigModel.getDefaultSocketTimeoutMs();
    }

    public Long getClientConnectorSocketTimeout() {
        return Long.valueOf(clientConnector.getContext().getParameters().getFirstValue(CONNECTOR_SOCKET_TIMEOUT_PARAMETER));
    }

    public void setClientConnectorSocketTimeout(long timeoutMs)  {
        clientConnector.getContext().getParameters().set(CONNECTOR_SOCKET_TIMEOUT_PARAMETER, String.valueOf(timeoutMs));
    }

    public void setClientConnectorTracing(boolean value) {
        clientConnector.getContext().getParameters().set("tracing", String.valueOf(value));
    }

    public void setClientConnectorFollowRedirects(boolean value) {
        clientConnector.getContext().getParameters().set("followRedirects", String.valueOf(value));
    }

    public void setClientConnectorHostnameVerifier(HostnameVerifier verifier) {
        // Stored as an attribute because the verifier is an object, not a string parameter.
        clientConnector.getContext().getAttributes().put("hostnameVerifier", verifier);
    }
}
