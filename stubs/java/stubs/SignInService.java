/*
 * One lazily started HTTPS server shares in-memory state across three paths. authorize hands out
 * one-time codes, token trades a code for tokens and records which technician the access token
 * belongs to, and accounts maps that technician to a tenant, which later access tokens then carry.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the sign-in service (login.service.example) and the account service
 * (accounts.service.example): one HTTPS server on the address that the hosts setting
 * (jdk.net.hosts.file) gives those names, with the certificate that the build makes
 * (stand-in.keystore). It knows one client, whose id and secret it reads from API_CLIENT_ID and
 * API_CLIENT_SECRET as the api-keys stand-in does, and signs in one technician
 * (stand-in.technician). Codes, tokens and accounts come from its own state.
 */
public class SignInService {

    /** The client's one registered redirect */
    public static final String REDIRECT_URI = "exampleapp://appsettings";
    public static final String ACCOUNTS = "/ucde/ucde/v2/ecosystem/accountmgtsvc/accounts";
    private static final String JSON = "application/json";
    private static final String[] ACCOUNT_FIELDS = {"idToken", "language", "parentAccountResourceId", "roleName", "type", "countrySet"};

    private static HttpsServer server;
    private static final Set<String> codes = ConcurrentHashMap.newKeySet();
    // access token -> technician
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** technician -> the fully qualified tenant id of the technician's account */
    public static final Map<String, String> tenants = new ConcurrentHashMap<>();

    public static synchronized HttpsServer start() throws Exception {
        if (server == null) {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stand-in.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("login.service.example"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/openid/v1/authorize", SignInService::authorize);
            server.createContext("/openid/v1/token", SignInService::token);
            server.createContext(ACCOUNTS, SignInService::accounts);
            server.start();
        }
        return server;
    }

    public static String technician() {
        return System.getProperty("stand-in.technician", "technician@example");
    }

    // The technician has signed in: back to the client with a new code and the request's state
    static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (!"code".equals(query.get("response_type")) || !String.valueOf(System.getenv("API_CLIENT_ID")).equals(query.get("client_id"))
                || !REDIRECT_URI.equals(query.get("redirect_uri"))) {
            send(exchange, 400, "text/html", "<html><body>Unknown client or redirect</body></html>");
            return;
        }
        // The code is issued at once, with no sign-in page, and never expires. token removes it,
        // so it works only once.
        String code = newId();
        codes.add(code);
        exchange.getResponseHeaders().add("Location", REDIRECT_URI + "?code=" + code + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), UTF_8));
        send(exchange, 302, "text/html", "");
    }

    static void token(HttpExchange exchange) throws IOException {
        String client = System.getenv("API_CLIENT_ID") + ":" + System.getenv("API_CLIENT_SECRET");
        if (!("Basic " + Base64.getEncoder().encodeToString(client.getBytes(UTF_8))).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, JSON, "{\"error\":\"invalid_client\"}");
            return;
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        if (!"authorization_code".equals(form.get("grant_type")) || !REDIRECT_URI.equals(form.get("redirect_uri"))
                || !codes.remove(form.getOrDefault("code", ""))) {
            send(exchange, 400, JSON, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String technician = technician();
        String tenant = tenants.get(technician);
        long expires = System.currentTimeMillis() / 1000 + 3600;
        // The app cuts fq_tenant_id up to the next comma, so it is never the last member
        String accessToken = jwt("{\"sub\":\"" + technician + "\"" + (tenant == null ? "" : ",\"fq_tenant_id\":\"" + tenant + "\"")
                + ",\"jti\":\"" + newId() + "\",\"exp\":" + expires + "}");
        String idToken = jwt("{\"sub\":\"" + technician + "\",\"aud\":\"" + System.getenv("API_CLIENT_ID") + "\",\"exp\":" + expires + "}");
        tokens.put(accessToken, technician);
        send(exchange, 200, JSON, "{\"access_token\":\"" + accessToken + "\",\"id_token\":\"" + idToken + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":3600,\"scope\":\"openid email profile\",\"refresh_token\":\"" + newId() + "\"}");
    }

    // Creates the technician's account (201), or finds it (200)
    public static void accounts(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String technician = tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (technician == null) {
            send(exchange, 401, JSON, "{\"error\":\"invalid_token\"}");
            return;
        }
        String errors = "";
        try {
            JSONObject account = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            for (String field : ACCOUNT_FIELDS) {
                if (!account.has(field)) {
                    errors += (errors.isEmpty() ? "" : ",") + "{\"code\":\"missing_field\",\"message\":\"" + field + " is required\"}";
                }
            }
        } catch (org.json.JSONException e) {
            errors = "{\"code\":\"bad_json\",\"message\":\"the body is not a JSON object\"}";
        }
        if (!errors.isEmpty()) {
            send(exchange, 400, JSON, "{\"errors\":[" + errors + "]}");
        } else if (tenants.containsKey(technician)) {
            send(exchange, 200, JSON, "{\"fq_tenant_id\":\"" + tenants.get(technician) + "\"}");
        } else {
            tenants.put(technician, "/tenants/" + newId() + "/fieldtech");
            send(exchange, 201, JSON, "{\"fq_tenant_id\":\"" + tenants.get(technician) + "\"}");
        }
    }

    private static String jwt(String payload) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + base64.encodeToString(payload.getBytes(UTF_8)) + ".";
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        return values;
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
