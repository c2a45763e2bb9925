// A stand-in for the push API server, which can't be had: it keeps everything in memory and
// serves the SDK's protocol for the tests and for the README's start.
package com.belmenia.pushapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PushApiServer {

    private static final String[] ROUTES = {
        "POST devices", "POST devices/*/sessions", "GET devices/*/in_app_message",
        "GET devices/*/notifications/*/message", "GET devices/*/messages",
        "GET devices/*/messages/unread_count", "POST devices/*/messages/read",
        "DELETE devices/*/messages/*", "GET devices/*", "PUT devices/*",
        "PUT devices/*/attributes", "DELETE devices/*/attributes/*"};

    private final String appKey;
    private final Object projectId;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private HttpServer server;

    private static final class Device {
        final JSONObject record = new JSONObject();
        final List<JSONObject> sessions = new ArrayList<>();
        final Set<String> read = new HashSet<>();
        final Set<String> deleted = new HashSet<>();
        final Set<String> handed = new HashSet<>();
    }

    @SuppressWarnings("serial")
    private static final class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private PushApiServer(JSONObject data) throws JSONException {
        appKey = data.getString("app_key");
        projectId = data.get("project_id");
        JSONArray list = data.optJSONArray("messages");
        for (int i = 0; list != null && i < list.length(); i++) {
            messages.add(list.getJSONObject(i));
        }
    }

    public static PushApiServer start(String dataJson) throws IOException {
        PushApiServer s;
        try {
            s = new PushApiServer(new JSONObject(dataJson));
        } catch (JSONException e) {
            throw new IOException("bad push API data: " + e.getMessage(), e);
        }
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.server.createContext("/", s::handle);
        s.server.setExecutor(null);
        s.server.start();
        return s;
    }

    public static PushApiServer start(File dataFile) throws IOException {
        return start(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getAppKey() {
        return appKey;
    }

    public synchronized JSONObject getDevice(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? null : answer(d);
    }

    public synchronized List<JSONObject> getSessions(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? new ArrayList<JSONObject>() : new ArrayList<>(d.sessions);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            if (!appKey.equals(ex.getRequestHeaders().getFirst("X-App-Key"))) {
                throw new Fail(401, "invalid app key");
            }
            out = route(ex);
        } catch (Fail e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = error(String.valueOf(e));
        }
        if (out == null) {
            ex.sendResponseHeaders(204, -1);
        } else {
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private JSONObject route(HttpExchange ex) throws Fail, JSONException, IOException {
        String method = ex.getRequestMethod();
        String[] raw = ex.getRequestURI().getRawPath().replaceFirst("^/+", "").split("/");
        String[] p = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            p[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), "UTF-8");
        }
        String route = null;
        for (String r : ROUTES) {
            if (matches(method, p, r)) {
                route = r;
                break;
            }
        }
        if (route == null) throw new Fail(404, "not found");
        JSONObject in = new JSONObject();
        if (method.equals("POST") || method.equals("PUT")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.trim().isEmpty()) in = new JSONObject(body);
        }
        if (route.equals("POST devices")) return register(in);
        Device d = devices.get(p[1]);
        if (d == null) throw new Fail(404, "device not found");
        JSONObject rec = d.record;
        switch (route) {
            case "POST devices/*/sessions":
                d.sessions.add(in);
                return new JSONObject();
            case "GET devices/*/in_app_message":
                for (JSONObject m : messages) {
                    String id = m.optString("id");
                    if (m.optBoolean("in_app") && !d.handed.contains(id) && !d.deleted.contains(id)) {
                        d.handed.add(id);
                        return send(d, m);
                    }
                }
                return null;
            case "GET devices/*/notifications/*/message":
                for (JSONObject m : messages) {
                    JSONArray ns = m.optJSONArray("notifications");
                    for (int i = 0; ns != null && i < ns.length(); i++) {
                        JSONObject n = ns.optJSONObject(i);
                        if (n != null && p[3].equals(n.optString("id"))
                                && !d.deleted.contains(m.optString("id"))) {
                            return send(d, m);
                        }
                    }
                }
                throw new Fail(404, "message not found");
            case "GET devices/*/messages":
                JSONArray list = new JSONArray();
                for (JSONObject m : messages) {
                    if (!d.deleted.contains(m.optString("id"))) list.put(send(d, m));
                }
                return new JSONObject().put("messages", list);
            case "GET devices/*/messages/unread_count":
                int unread = 0;
                for (JSONObject m : messages) {
                    String id = m.optString("id");
                    if (!d.read.contains(id) && !d.deleted.contains(id)) unread++;
                }
                return new JSONObject().put("unread_count", unread);
            case "POST devices/*/messages/read":
                JSONArray ids = in.getJSONArray("message_ids");
                for (int i = 0; i < ids.length(); i++) {
                    if (find(ids.getString(i)) == null) throw new Fail(404, "message not found");
                }
                for (int i = 0; i < ids.length(); i++) d.read.add(ids.getString(i));
                return new JSONObject();
            case "DELETE devices/*/messages/*":
                if (find(p[3]) == null || !d.deleted.add(p[3])) throw new Fail(404, "message not found");
                return new JSONObject();
            case "PUT devices/*":
                if (in.has("tags")) rec.put("tags", in.getJSONArray("tags"));
                if (in.has("geo_ip_tracking")) rec.put("geo_ip_tracking", in.getBoolean("geo_ip_tracking"));
                if (in.has("location")) rec.put("location", in.getJSONObject("location"));
                for (String key : new String[] {"user_id", "unique_id"}) {
                    if (in.has(key)) rec.put(key, in.isNull(key) ? null : in.get(key));
                }
                return answer(d);
            case "PUT devices/*/attributes":
                JSONObject attrs = in.getJSONObject("attributes");
                for (Iterator<String> it = attrs.keys(); it.hasNext(); ) {
                    String key = it.next();
                    rec.getJSONObject("attributes").put(key, attrs.get(key));
                }
                return answer(d);
            case "DELETE devices/*/attributes/*":
                rec.getJSONObject("attributes").remove(p[3]);
                return new JSONObject();
            default: // "GET devices/*"
                return answer(d);
        }
    }

    private JSONObject register(JSONObject in) throws JSONException {
        Device d = in.isNull("id") ? null : devices.get(in.getString("id"));
        if (d == null) {
            d = new Device();
            String id = UUID.randomUUID().toString();
            d.record.put("id", id).put("tags", new JSONArray())
                    .put("attributes", new JSONObject()).put("geo_ip_tracking", true);
            devices.put(id, d);
        }
        for (String key : new String[] {"platform", "sdk_version", "unique_id"}) {
            if (in.has(key)) d.record.put(key, in.get(key));
        }
        return answer(d).put("project_id", projectId);
    }

    private JSONObject find(String id) {
        for (JSONObject m : messages) {
            if (m.optString("id").equals(id)) return m;
        }
        return null;
    }

    private static boolean matches(String method, String[] p, String route) {
        String[] r = route.split("[ /]");
        if (!r[0].equals(method) || r.length - 1 != p.length) return false;
        for (int i = 1; i < r.length; i++) {
            if (!r[i].equals("*") && !r[i].equals(p[i - 1])) return false;
        }
        return true;
    }

    private static JSONObject send(Device d, JSONObject m) throws JSONException {
        JSONObject copy = copy(m);
        copy.remove("in_app");
        return copy.put("is_read", d.read.contains(m.optString("id")));
    }

    private static JSONObject answer(Device d) {
        return copy(d.record);
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(String text) {
        return new JSONObject(Collections.singletonMap("error", String.valueOf(text)));
    }
}
