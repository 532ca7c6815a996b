/*
 * Tests JsonRpcHttpClient.create against a JSON-RPC server run inside the test with the JDK's
 * HttpServer, and against a refused connection. One case uses the app's normal resources and
 * another uses resources whose raw files are replaced. The test expects calls through the returned
 * client to yield the result, to throw JsonRpcException carrying the server's message for an error
 * reply, and to keep the connection exception as the cause.
 */
package org.jalnenex.json;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import de.syralio.assist.SecureHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JsonRpcClientTest {
    @Test
    public void callReadsResultAndError() throws Exception {
        // Loopback only, port 0 picks a free port, and a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            JSONObject request;
            // The \\A delimiter makes next() return the whole body as one token.
            try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A")) {
                request = new JSONObject(body.next());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String reply;
            try {
                // Every reply carries the request's id. The method double returns twice the value
                // and echoes the request's jsonrpc field. Any other method gets error code -32601
                // with "no " plus the method name.
                JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", request.get("id"));
                if (request.getString("method").equals("double")) {
                    answer.put("result", new JSONObject().put("value", request.getJSONObject("params").getInt("value") * 2)
                            .put("version", request.getString("jsonrpc")));
                } else {
                    answer.put("error", new JSONObject().put("code", -32601).put("message", "no " + request.getString("method")));
                }
                reply = answer.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // A positive length fixes Content-Length, so exactly these bytes must follow.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            org.a.a.b client = JsonRpcHttpClient.create("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    org.a.a.e.a.VERSION_2, RuntimeEnvironment.getApplication());
            // 21 goes in and 42 must come back. version echoes what the client sent in jsonrpc and
            // is expected to be 2.0.
            JSONObject result = (JSONObject) client.b("double", new JSONObject().put("value", 21));
            assertEquals(42, result.getInt("value"));
            assertEquals("2.0", result.getString("version"));
            try {
                client.b("missing", new JSONObject());
                fail("an error reply must throw");
            } catch (JsonRpcException error) {
                assertTrue(error.getMessage(), error.getMessage().contains("no missing"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void damagedTrustStoreLeavesTheClientWorking() throws Exception {
        // Wraps the application so every raw resource opened through it yields the same five fixed
        // bytes instead of its file.
        Context damaged = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(new byte[]{0, 0, 0, 2, 1});
                    }
                };
            }
        };
        // httpsScheme is static. Clearing it before the test keeps a value from earlier tests out
        // of this one, and clearing it after keeps this test's value out of later ones.
        ReflectionHelpers.setStaticField(SecureHttpClient.class, "httpsScheme", null);
        try {
            org.a.a.b client = JsonRpcHttpClient.create("http://127.0.0.1:9/", org.a.a.e.a.VERSION_2, damaged);
            client.b("login", new JSONObject());
            fail("a refused connection must throw");
        } catch (JsonRpcException error) {
            // With those bytes, create still returns a client, and the call fails only on the
            // refused connection, with HttpHostConnectException as the cause.
            assertTrue(error.getCause().toString(), error.getCause().toString().contains("HttpHostConnectException"));
        } finally {
            ReflectionHelpers.setStaticField(SecureHttpClient.class, "httpsScheme", null);
        }
    }

    @Test
    public void unreachableServerThrowsWithItsCause() throws Exception {
        // The same refused address, this time with the normal application context.
        org.a.a.b client = JsonRpcHttpClient.create("http://127.0.0.1:9/", org.a.a.e.a.VERSION_2, RuntimeEnvironment.getApplication());
        try {
            client.b("login", new JSONObject());
            fail("a refused connection must throw");
        } catch (JsonRpcException error) {
            assertTrue(error.getCause().toString(), error.getCause().toString().contains("HttpHostConnectException"));
        }
    }
}
