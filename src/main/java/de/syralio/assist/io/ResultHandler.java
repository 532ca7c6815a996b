package de.syralio.assist.io;

import org.jalnenex.json.JsonRpcException;

/**
 * Receives the result of a remote procedure call, or its error.
 */
public interface ResultHandler<R> {
    void onResult(R result);

    void onError(JsonRpcException error);
}
