/*
 * Stand-in for the JSON-RPC client library's exception (see b): thrown for a reply's "error" and
 * for a call that did not go through, with the cause.
 */
package org.a.a;

public class c extends org.jalnenex.json.JsonRpcException {
    public c(String message) {
        super(message);
    }

    public c(String message, Throwable cause) {
        super(message, cause);
    }
}
