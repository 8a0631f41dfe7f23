package com.veldatro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Facebook's Graph API server (see README), which is not here. It listens for HTTPS
 * on 127.0.0.1 with the key store that the build makes (system property graph.standin.keystore),
 * serves the player's node "me" and numeric nodes with their edges, answering each call with JSON
 * built from its path and parameters, runs batches, and answers any other path with a Graph error.
 * The Facebook SDK is pointed at it with Settings.setFacebookDomain(server.domain()); the test JVM
 * resolves graph.DOMAIN to 127.0.0.1.
 */
public class GraphServer {
    public static final String DOMAIN = "fb-standin.test";
    /** The id of the one player that "me" names. */
    public static final String PLAYER_ID = "1000";
    private static final String PASSWORD = "standin";
    private final HttpsServer server;

    public GraphServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("graph.standin.keystore"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for com.facebook.Settings.setFacebookDomain. */
    public String domain() {
        return DOMAIN + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if (raw.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            parseQuery(body, params);
            String path = graphPath(exchange.getRequestURI().getPath());
            String method = exchange.getRequestMethod();
            Object[] answer;
            if (path.isEmpty() && params.containsKey("batch")) {
                JSONArray results = new JSONArray();
                JSONArray batch = new JSONArray(params.get("batch"));
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject request = batch.getJSONObject(i);
                    String[] url = request.getString("relative_url").split("\\?", 2);
                    Map<String, String> itemParams = new LinkedHashMap<>();
                    parseQuery(url.length > 1 ? url[1] : null, itemParams);
                    parseQuery(request.optString("body", null), itemParams);
                    Object[] item = answer(graphPath(url[0]), request.optString("method", "GET"), itemParams);
                    // Each result holds only code and body, with no headers array as the real
                    // Graph batch response has.
                    results.put(new JSONObject().put("code", item[0]).put("body", item[1].toString()));
                }
                answer = new Object[]{200, results};
            } else {
                answer = answer(path, method, params);
            }
            byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failing request is closed without any HTTP response, where the real Graph API
            // would answer with a JSON error.
            exchange.close();
        }
    }

    /** The path without its leading slash and API version: /v2.2/me/friends gives me/friends. */
    private static String graphPath(String path) {
        return path.replaceFirst("^/?(v\\d+\\.\\d+)?/?", "");
    }

    /** {status, JSON body} of one call. */
    private static Object[] answer(String path, String method, Map<String, String> params) throws Exception {
        String[] segments = path.split("/");
        // Only the first path segment is checked, so any edge under me or a numeric id succeeds,
        // and the access token is dropped below without being validated; the real Graph API
        // rejects unknown edges and bad tokens.
        if (!segments[0].equals("me") && !segments[0].matches("\\d+")) {
            JSONObject error = new JSONObject().put("message", "Unknown path components: /" + path)
                    .put("type", "OAuthException").put("code", 2500);
            return new Object[]{400, new JSONObject().put("error", error)};
        }
        JSONObject json = new JSONObject()
                .put("id", segments[0].equals("me") ? PLAYER_ID : segments[0])
                .put("path", path)
                .put("method", method);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("access_token") && !param.getKey().equals("format") && !param.getKey().equals("sdk")) {
                json.put(param.getKey(), param.getValue());
            }
        }
        return new Object[]{200, json};
    }

    private static void parseQuery(String query, Map<String, String> params) throws Exception {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
    }
}
