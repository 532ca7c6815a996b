package de.syralio.assist.io.net.rpc;

/**
 * Where a remote procedure call goes and with which session.
 */
public interface RPC {
	String getCookie();

	String getServerAddress();
}
