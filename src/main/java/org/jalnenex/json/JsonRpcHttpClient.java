/*
 * Sends each JSON-RPC request as a POST to one fixed address and parses the whole reply body as a
 * JSON object; network and parse failures become org.a.a.c with the original cause kept.
 */
package org.jalnenex.json;

import android.content.Context;

import de.syralio.assist.SecureHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.ConnectException;

/**
 * JSON-RPC client that posts each request as JSON to one address through SecureHttpClient.
 */
public class JsonRpcHttpClient extends org.a.a.b {
    private final String uri;
    private final SecureHttpClient httpClient;

    /**
     * The constructor is private, so instances come only from create, which returns them as the
     * base type.
     */
    private JsonRpcHttpClient(String uri, org.a.a.e.a version, Context context) {
        super(version);
        this.uri = uri;
        this.httpClient = new SecureHttpClient(context);
    }

    public static org.a.a.b create(String uri, org.a.a.e.a version, Context context) {
        return new JsonRpcHttpClient(uri, version, context);
    }

    @Override
    protected JSONObject a(JSONObject request) throws org.a.a.c {
        // connectionTimeout and socketTimeout are read on every call, so values changed between
        // calls apply to the next post.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), socketTimeout);
        HttpPost post = new HttpPost(uri);
        try {
            post.setEntity(new JsonStringEntity(request));
            HttpResponse response = httpClient.execute(post);
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (ConnectException e) {
            // A refused connection is reported as Android's HTTP client reports it.
            throw new org.a.a.c("Cannot reach " + uri, e instanceof HttpHostConnectException ? e
                    : new HttpHostConnectException(e, URIUtils.extractHost(post.getURI())));
        } catch (IOException e) {
            // This catch must come after the ConnectException one, because ConnectException is an
            // IOException; other I/O failures keep their own cause.
            throw new org.a.a.c("Cannot reach " + uri, e);
        } catch (JSONException e) {
            // The HTTP status isn't checked, so any reply body that isn't a JSON object ends up
            // here.
            throw new org.a.a.c("Invalid reply from " + uri, e);
        }
    }
}
