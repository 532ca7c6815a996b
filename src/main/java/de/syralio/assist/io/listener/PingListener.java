package de.syralio.assist.io.listener;

import de.syralio.assist.data.Ping;

/**
 * Told the reply to a ping, or why there is none.
 */
public interface PingListener {
    void onPing(Ping ping);

    void onError(Exception e);
}
