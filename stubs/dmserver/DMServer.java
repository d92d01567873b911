/*
 * Stand-in for the DM server, which can't be had here. It listens on loopback only and does the
 * server's work on what it receives, from the data file beside it (dm-server.json): each app's
 * config and authorization by appID, and conditions an operator may set (X-HTC-Directive values,
 * a 503 with Retry-After, a 400 service error, a 301 for the device manifest resource). The file
 * is read anew on every request.
 *
 * Start: java -cp <classes and jars> dmserver.DMServer <port> [data file]
 */
package dmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMServer {

    public static final String APP_CONFIGS_V2 = "application/vnd.htc.dm.app-configs-v2+json";
    public static final String APP_CONFIG = "application/vnd.htc.dm.app-config+json";

    static final int OK = 0;
    static final int UNKNOWN_APP_ID = 1101;
    static final int INVALID_AUTHKEY = 200;
    static final long DEFAULT_TTL_SECONDS = 86400;

    private static final Pattern MANIFEST = Pattern.compile("/and(/[^/]+)*/devices/manifest");
    private static final Pattern CONFIG = Pattern.compile("/and/apps/([^/]+)/config");
    private static final Pattern BINDING = Pattern.compile("/and/devices/([^/]+)/account-binding");

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer http;
    private final Path dataFile;
    /** Account bindings, by device user, with the AuthKey they were made with. */
    private final Map<String, String> accountBindings = new ConcurrentHashMap<String, String>();
    private String servedConditions = "";
    private ZonedDateTime unavailableUntil;

    private DMServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static DMServer start(int port, Path dataFile) throws IOException {
        DMServer server = new DMServer(port, dataFile);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/dmserver/dm-server.json");
        DMServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("DM server stand-in at " + server.getBaseUri() + " serving " + data);
    }

    public String getBaseUri() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public boolean isAccountBound(String deviceUser) {
        return accountBindings.containsKey(deviceUser);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JsonNode data = mapper.readTree(dataFile.toFile());
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (applyConditions(exchange, data.path("conditions"), path)) {
                return;
            }
            Matcher m;
            if ((m = MANIFEST.matcher(path)).matches() && "PUT".equals(method)) {
                putDeviceManifest(exchange, data);
            } else if ((m = CONFIG.matcher(path)).matches() && "GET".equals(method)) {
                String versionKey = query(exchange, "versionKey");
                send(exchange, 200, APP_CONFIG, appConfig(data, m.group(1), versionKey));
            } else if ((m = BINDING.matcher(path)).matches() && ("PUT".equals(method) || "DELETE".equals(method))) {
                accountBinding(exchange, data, m.group(1), method);
            } else {
                send(exchange, 404, null, null);
            }
        } catch (RuntimeException ex) {
            send(exchange, 500, null, null);
        } finally {
            exchange.close();
        }
    }

    /**
     * Serves the operator's conditions. Directives and a service error go with the first response
     * after the conditions change; a Retry-After holds until its time; a moved manifest resource
     * stays moved. Returns true when the response has been sent.
     */
    private synchronized boolean applyConditions(HttpExchange exchange, JsonNode conditions, String path) throws IOException {
        if (!conditions.toString().equals(servedConditions)) {
            servedConditions = conditions.toString();
            unavailableUntil = conditions.has("retryAfterSeconds")
                    ? ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(conditions.get("retryAfterSeconds").asLong()) : null;
            for (JsonNode directive : conditions.path("directives")) {
                exchange.getResponseHeaders().add("X-HTC-Directive", directive.asText());
            }
            if (conditions.has("serviceError")) {
                send(exchange, 400, "application/json", conditions.get("serviceError"));
                return true;
            }
        }
        if (unavailableUntil != null && ZonedDateTime.now(ZoneOffset.UTC).isBefore(unavailableUntil)) {
            exchange.getResponseHeaders().add("Retry-After", DateTimeFormatter.RFC_1123_DATE_TIME.format(unavailableUntil));
            send(exchange, 503, null, null);
            return true;
        }
        String movedTo = conditions.path("manifestMovedTo").asText(null);
        if (movedTo != null && MANIFEST.matcher(path).matches() && !path.equals(movedTo)) {
            exchange.getResponseHeaders().add("Location", getBaseUri() + movedTo);
            send(exchange, 301, null, null);
            return true;
        }
        return false;
    }

    private void putDeviceManifest(HttpExchange exchange, JsonNode data) throws IOException {
        String deviceSN = exchange.getRequestHeaders().getFirst("X-HTC-Device-SN");
        String appVersion = exchange.getRequestHeaders().getFirst("X-HTC-APP-Version");
        if (deviceSN == null || appVersion == null
                || !("Basic " + basic(deviceSN.replace(":", ""), passphrase(deviceSN, appVersion)))
                        .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dm\"");
            send(exchange, 401, null, null);
            return;
        }
        JsonNode manifest = mapper.readTree(exchange.getRequestBody());
        ObjectNode response = mapper.createObjectNode();
        response.put("accountBindingUri", getBaseUri() + "/and/devices/" + deviceSN.replace(":", "") + "/account-binding");
        ArrayNode appConfigs = response.putArray("appConfigs");
        for (JsonNode app : manifest.path("appManifests")) {
            appConfigs.add(appConfig(data, app.path("appID").asText(), app.path("versionKey").asText(null)));
        }
        send(exchange, 200, APP_CONFIGS_V2, response);
    }

    /**
     * One app's config entry: its status, TTL, next URI and config ID, and for a known app its
     * config and authorization. The config ID changes whenever the content does.
     */
    private ObjectNode appConfig(JsonNode data, String appID, String versionKey) {
        JsonNode app = data.path("apps").path(appID);
        ObjectNode entry = mapper.createObjectNode();
        entry.put("appID", appID);
        entry.put("versionKey", versionKey);
        ObjectNode meta = entry.putObject("meta");
        meta.putObject("status").put("code", app.isMissingNode() ? UNKNOWN_APP_ID : OK);
        meta.put("ttl", app.path("ttl").asLong(data.path("defaultTtl").asLong(DEFAULT_TTL_SECONDS)));
        meta.put("nextUri", getBaseUri() + "/and/apps/" + appID + "/config"
                + (versionKey == null ? "" : "?versionKey=" + URLEncoder.encode(versionKey, StandardCharsets.UTF_8)));
        if (!app.isMissingNode()) {
            ObjectNode content = entry.putObject("content");
            for (String part : new String[] {"config", "authorization"}) {
                if (app.has(part)) {
                    content.set(part, app.get(part));
                }
            }
            meta.put("configID", appID + ":" + sha1(content.toString()).substring(0, 8));
        }
        return entry;
    }

    private void accountBinding(HttpExchange exchange, JsonNode data, String deviceUser, String method) throws IOException {
        if ("DELETE".equals(method)) {
            accountBindings.remove(deviceUser);
            send(exchange, 204, null, null);
            return;
        }
        String authKey = exchange.getRequestHeaders().getFirst("AuthKey");
        boolean rejected = false;
        for (JsonNode key : data.path("rejectedAuthKeys")) {
            rejected |= key.asText().equals(authKey);
        }
        if (authKey == null || authKey.isEmpty() || rejected) {
            ObjectNode error = mapper.createObjectNode().put("code", INVALID_AUTHKEY).put("message", "Invalid or expired AuthKey");
            send(exchange, 400, "application/json", error);
            return;
        }
        accountBindings.put(deviceUser, authKey);
        send(exchange, 204, null, null);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /** The device's version 1 passphrase: the SHA-1 chain over its serial number and app version. */
    static String passphrase(String deviceSN, String appVersion) {
        return "1:" + sha1("1:" + sha1(deviceSN + ":" + appVersion));
    }

    private static String basic(String user, String password) {
        return Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void send(HttpExchange exchange, int code, String mediaType, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : mapper.writeValueAsBytes(body);
        if (mediaType != null) {
            exchange.getResponseHeaders().set("Content-Type", mediaType);
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
