package org.jalnenex.json;

/**
 * The error of a JSON-RPC call: the server's error reply, or the failure to reach it (the cause).
 */
public class c extends Exception {
    public c(String message) {
        super(message);
    }

    public c(String message, Throwable cause) {
        super(message, cause);
    }
}
