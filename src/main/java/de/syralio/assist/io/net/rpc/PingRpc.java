/*
 * Pings the server through the ping remote procedure, sending only the cookie. parsePing turns the
 * reply into a DevicePing, and deliverPing passes it to the PingListener and its status to the
 * StatusListener. Parse and call errors go to the PingListener's onError. Every constructor goes
 * through the last one, which takes the cookie from the config, and the deprecated one then
 * replaces that cookie.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Ping;
import de.syralio.assist.io.listener.PingListener;
import de.syralio.assist.io.listener.StatusListener;

import org.jalnenex.json.JsonRpcException;
import org.json.JSONException;
import org.json.JSONObject;

public class PingRpc extends BaseRpc {

	PingListener pingListener;
	StatusListener statusListener;
	/**
	 * Read anew on each buildCookieParams call.
	 */
	private String cookie;

	public PingRpc(Configuration config, int senderID, PingListener pingListener, Context context) {
		this(config, senderID, context);
		this.pingListener = pingListener;

	}

	@Deprecated
	public PingRpc(Configuration config, int senderID, String cookie, Context context) {
		this(config, senderID, context);
		this.cookie = cookie;
	}

	public PingRpc(RPC config, long senderGUID, Context context) {
		super(config, senderGUID, context);
		cookie = config.getCookie();
	}

	private void deliverPing(Ping ping) {
		if (pingListener != null) {
			if (ping != null) {
				pingListener.onPing(ping);
			}
			else {
				// The cast selects the Exception overload of onError, so a missing ping is
				// reported as an error with no cause.
				pingListener.onError((Exception) null);
			}
		}
		if (statusListener != null && ping != null) {
			statusListener.onStatus(ping.getStatus());
		}
	}

	private void deliverError(Exception e) {
		if (pingListener != null) {
			pingListener.onError(e);
		}
	}

	protected Ping parsePing(JSONObject rpcResult) {
		DevicePing ping = null;
		try {
			if (rpcResult != null) {
				// a response holding only status 2 carries no ping data
				if (rpcResult.toString().equals("{\"status\":2}")) {
					// The match is on the whole serialized text, so a status of 2 alongside any
					// other key falls through to DevicePing.
					if (statusListener != null) {
						statusListener.onStatus(2);
					}
					// ping is still null here, so the ResultHandlers receive null and pingListener
					// hears nothing.
					return ping;
				}
				ping = new DevicePing(rpcResult);
				deliverPing(ping);
			}
			else {
				deliverPing(null);
			}
		} catch (JSONException e) {
			// Only the PingListener learns of the JSONException, and ping stays null for the
			// ResultHandlers.
			deliverError(e);
		}
		return ping;
	}


	public PingRpc setPingListener(PingListener pingListener) {
		this.pingListener = pingListener;
		return this;
	}

	public PingRpc setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
		return this;
	}

	@Override
	protected String rpcName() {
		return "ping";
	}

	@Override
	@Deprecated
	protected JSONObject buildParams(long senderGUID) {
		return buildCookieParams();
	}

	@Override
	protected boolean onRpcError(JsonRpcException e) {
		super.onRpcError(e);
		Log.e("Error", "by calling " + rpcName() + " RPC ");
		// Transport errors go to the PingListener as well as the base listeners. Returning false
		// keeps run from setting the state to FAILING.
		deliverError(e);
		return false;
	}

	@Override
	protected Parcelable parseResponse(JSONObject rpcResult) {
		return parsePing(rpcResult);

	}

	protected JSONObject buildCookieParams() {
		JSONObject rpcParams = new JSONObject();
		try {
			rpcParams.put("cookie", cookie);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
			deliverPing(null);
		}

		return rpcParams;
	}

	@Override
	public void setConnectionTimeout(int timeout) {
		super.setConnectionTimeout(timeout);
	}

	@Override
	public void setSocketTimeout(int timeout) {
		super.setSocketTimeout(timeout);
	}

	@Override
	public void stop() {
		super.stop();
	}


}
