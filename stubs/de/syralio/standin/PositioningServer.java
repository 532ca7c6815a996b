/*
 * Stand-in for the maker's positioning server, which can't be had here: a plain JSON-RPC 2.0 server
 * on this machine's loopback that answers the methods the locating library calls, as its parsing
 * code reads them. It keeps sessions (cookie, slot) and serves what a data file holds: password,
 * poll interval, timeout, info, chirpParams, singleChirp, receivers, installation, the other
 * devices, and the path the device walks (each getContext of a session moves it one point on; an
 * unknown cookie gets status 3, log in again).
 * A session silent for longer than the login's timeout is told once, by a ping answered with
 * status 2, to start over. Tests and runs may give the device's next context a status, mute the device,
 * expire the sessions, and take the server down and back up.
 */
package de.syralio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PositioningServer {
    private final JSONObject data;
    private final int port;
    private HttpServer server;
    private final long start = System.currentTimeMillis();
    private final Map<String, Integer> slots = new ConcurrentHashMap<>();
    private final Map<String, Integer> steps = new ConcurrentHashMap<>();
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();
    private final List<JSONObject> bluetooth = new CopyOnWriteArrayList<>();
    private final java.util.concurrent.atomic.AtomicInteger status = new java.util.concurrent.atomic.AtomicInteger();
    private volatile boolean muted = false;

    public PositioningServer(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Back up on the same port, with the sessions it had. */
    public void restart() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the library's ServerAddress setting takes. */
    public String address() {
        return "http://127.0.0.1:" + port + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The status the device's next context carries. */
    public void setStatus(int status) {
        this.status.set(status);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** Forgets every session, as when their cookies expire. */
    public void expireSessions() {
        slots.clear();
    }

    /** How often the method was called. */
    public int calls(String method) {
        return calls.getOrDefault(method, 0);
    }

    /** The "bt" extensions received, in order. */
    public List<JSONObject> bluetooth() {
        return bluetooth;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
            JSONObject request = new JSONObject(body.hasNext() ? body.next() : "{}");
            reply.put("jsonrpc", "2.0").put("id", request.opt("id"));
            String method = request.optString("method");
            calls.merge(method, 1, Integer::sum);
            try {
                reply.put("result", call(method, request.optJSONObject("params")));
            } catch (IllegalArgumentException refused) {
                reply.put("error", new JSONObject().put("code", -32000).put("message", refused.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject call(String method, JSONObject params) throws JSONException {
        if (params == null) {
            params = new JSONObject();
        }
        Integer slot = slots.get(params.optString("cookie"));
        Long seen = slot == null ? null : lastSeen.put(params.optString("cookie"), System.currentTimeMillis());
        JSONObject result = new JSONObject().put("status", 0);
        switch (method) {
            case "login":
                if (!data.getString("password").equals(params.optString("password"))) {
                    throw new IllegalArgumentException("wrong password");
                }
                String cookie = UUID.randomUUID().toString();
                slots.put(cookie, slots.size() + 1);
                return result.put("cookie", cookie).put("slotID", slots.get(cookie))
                        .put("pollInterval", data.getDouble("pollInterval")).put("timeout", data.getInt("timeout"))
                        .put("chirpParams", data.getJSONObject("chirpParams")).put("info", data.optString("info"));
            case "logout":
                slots.remove(params.optString("cookie"));
                return result;
            case "ping":
                if (slot == null) {
                    throw new IllegalArgumentException("unknown cookie");
                }
                if (seen != null && System.currentTimeMillis() - seen > data.getInt("timeout") * 1000L) {
                    return new JSONObject().put("status", 2);
                }
                return result.put("slotID", slot);
            case "getParams":
                return result.put("pollInterval", data.getDouble("pollInterval")).put("chirpParams", data.getJSONObject("chirpParams"));
            case "getContext":
                JSONArray path = data.getJSONArray("path");
                if (slot == null) {
                    // an unknown or expired cookie: log in again, with the path's start as belief
                    return new JSONObject().put("status", 3).put("belief", belief(path.getJSONObject(0), muted));
                }
                int step = steps.merge(params.optString("cookie"), 1, Integer::sum) - 1;
                return result.put("status", status.getAndSet(0)).put("belief", belief(path.getJSONObject(Math.min(step, path.length() - 1)), muted));
            case "getReceivers":
                return result.put("receiverPositions", data.getJSONObject("receivers"));
            case "getAllContexts":
                JSONObject positions = new JSONObject();
                JSONObject others = data.optJSONObject("others");
                for (java.util.Iterator<String> ids = others.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    positions.put(id, belief(others.getJSONObject(id), false));
                }
                return result.put("positions", positions);
            case "extension":
                JSONObject extension = params.optJSONObject("extension");
                if (extension != null && extension.has("bt")) {
                    bluetooth.add(extension.getJSONObject("bt"));
                }
                if (extension != null && extension.has("installation")) {
                    result.put("installation", data.getJSONObject("installation"));
                }
                return result;
            case "getSingleChirp":
                JSONObject single = data.optJSONObject("singleChirp");
                if (single == null) {
                    throw new IllegalArgumentException("no single chirp");
                }
                return result.put("interval", single.opt("interval")).put("count", single.opt("count"));
            default:
                throw new IllegalArgumentException("no method " + method);
        }
    }

    private JSONObject belief(JSONObject point, boolean muted) throws JSONException {
        double t = (System.currentTimeMillis() - start) / 1000.0;
        JSONObject received = new JSONObject();
        for (java.util.Iterator<String> ids = data.getJSONObject("receivers").keys(); ids.hasNext(); ) {
            received.put(ids.next(), 1);
        }
        return new JSONObject()
                .put("position", new JSONObject(point.toString()).put("t", t))
                .put("velocity", new JSONObject().put("x", 0).put("y", 0).put("z", 0))
                .put("beliefTime", t).put("muted", muted ? 1 : 0).put("lastHeardTime", t)
                .put("received", received);
    }
}
