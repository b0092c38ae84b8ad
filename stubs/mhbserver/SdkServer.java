/*
 * Stand-in for the medical-data SDK's server, which cannot be had: a small HTTP server on the
 * address that the SDK's settings (servers.properties) name. It takes the SDK's POSTs, whose one
 * form field "json" holds the request, and answers in the fields that the SDK reads by name:
 * "rMsg", "sub", "oType"/"oMsg" texts, a session "oToken" at login, the record categories
 * ("oCtgy", "oCtgyName", "oDataHistory" with "oYear"/"oMonth"), an "oTicketNum" for each production
 * request, and the produced file ("oFileName", "oFileSize", "oFile") for a ticket until it is
 * confirmed. It checks no card or password.
 */
package mhbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkServer {
    /** Each request as its path and its "json" field, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> produced = new ConcurrentHashMap<>();
    private HttpServer server;
    private int tickets;

    public void start() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = com.calvazo.mhbsdk.api.ServerUrls.class.getResourceAsStream("servers.properties")) {
            settings.load(in);
        }
        URI base = URI.create(settings.getProperty("base"));
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/mhb/", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String json = URLDecoder.decode(field(read(exchange.getRequestBody()), "json"), "UTF-8");
        requests.add(path + " " + json);
        String reply;
        try {
            reply = reply(path.substring("/mhb/".length()), json).toString();
        } catch (JSONException e) {
            reply = "{\"rMsg\":\"" + e.getMessage() + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject reply(String endpoint, String json) throws JSONException {
        JSONObject reply = new JSONObject().put("rMsg", "OK");
        JSONObject request = json.isEmpty() ? new JSONObject() : new JSONObject(json);
        switch (endpoint) {
            case "query":
                return reply.put("sub", new JSONArray().put(new JSONObject().put("oType", "B010")
                        .put("oMsg", "This service lets you download your medical records.")));
            case "login":
                return reply.put("sub", new JSONArray().put(new JSONObject().put("oMsg", "").put("oToken", UUID.randomUUID().toString())));
            case "categories":
                return reply.put("sub", new JSONArray().put(new JSONObject().put("oCtgy", "A").put("oCtgyName", "Outpatient visits")
                        .put("oDataHistory", new JSONArray().put(new JSONObject().put("oYear", "2026")
                                .put("oMonth", new JSONArray().put("10").put("11"))))));
            case "produce":
                String ticket = "T" + (++tickets);
                produced.put(ticket, request.optString("sub", "[]"));
                return reply.put("oTicketNum", ticket);
            case "download":
            case "confirm":
                for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    Object value = request.get(keys.next());
                    String file = produced.get(String.valueOf(value));
                    if (file != null && endpoint.equals("confirm")) {
                        produced.remove(String.valueOf(value));
                        return reply;
                    }
                    if (file != null) {
                        byte[] data = file.getBytes(StandardCharsets.UTF_8);
                        return reply.put("sub", new JSONArray().put(new JSONObject().put("oType", "1").put("oFileName", value + ".json")
                                .put("oFileSize", String.valueOf((data.length + 1023) / 1024)).put("oFile", Base64.getEncoder().encodeToString(data))));
                    }
                }
                return reply.put("sub", new JSONArray().put(new JSONObject().put("oType", "2")));
            default:
                return reply;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String field(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }
}
