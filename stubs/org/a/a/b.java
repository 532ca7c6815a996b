/*
 * Stand-in for the JSON-RPC-over-HTTP client library that the code uses under renamed classes
 * (org.a.a), which no registry serves: its client, with the members the code calls. It builds the
 * JSON-RPC 2.0 request, hands it to the transport of its subclass and turns a reply's "error" into
 * the library's exception c.
 */
package org.a.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class b {
    private static final AtomicInteger requestIds = new AtomicInteger();
    protected final org.a.a.e.a version;
    protected int connectionTimeout = 15000;
    protected int socketTimeout = 15000;

    protected b(org.a.a.e.a version) {
        this.version = version;
    }

    /** Sets the connection timeout in milliseconds. */
    public void b(int timeout) {
        connectionTimeout = timeout;
    }

    /** Sets the socket (read) timeout in milliseconds. */
    public void a(int timeout) {
        socketTimeout = timeout;
    }

    /** Calls the remote method and returns its "result". */
    public Object b(String method, JSONObject params) throws c {
        JSONObject request = new JSONObject();
        try {
            request.put("jsonrpc", version.text);
            request.put("id", requestIds.incrementAndGet());
            request.put("method", method);
            request.put("params", params);
        } catch (JSONException e) {
            throw new c("Cannot build the request", e);
        }
        JSONObject reply = a(request);
        if (reply.has("error") && !reply.isNull("error")) {
            throw new c(reply.opt("error").toString());
        }
        return reply.opt("result");
    }

    /** Sends the request and returns the reply. */
    protected abstract JSONObject a(JSONObject request) throws c;
}
