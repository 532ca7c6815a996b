package org.jalnenex.json;

/**
 * The error of a JSON-RPC call: the server's error reply, or the failure to reach it (the cause).
 */
public class JsonRpcException extends Exception {
    public JsonRpcException(String message) {
        super(message);
    }

    public JsonRpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
