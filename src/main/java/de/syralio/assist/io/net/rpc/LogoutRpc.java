/*
 * Logs out through the logout remote procedure, sending the cookie taken from the config at
 * construction or set later with setCookie. parseLogout reads the reply's status as a string,
 * reports it to the optional LogoutCallback and returns null, so the ResultHandlers receive null.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import org.jalnenex.json.JsonRpcException;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRpc extends BaseRpc {

	String cookie = "";
	LogoutCallback logoutCallback;

	public LogoutRpc(RPC config, long senderGUID,  Context context) {
		super(config, senderGUID, context);
		setCookie(config.getCookie());
	}



	protected Params parseLogout(JSONObject rpcResult) {

		String status;
		// A missing status and one that cannot be read as a string both become "-1", so the
		// callback gets a status for every parsed reply.
		if (rpcResult.has("status"))
			try {
				status = rpcResult.getString("status");
			} catch (JSONException e) {
				e.printStackTrace();
				status = "-1";
			}
		else
			status = "-1";
		Log.v(getClass().getSimpleName(), "Logout response " + status);
		if (logoutCallback != null) logoutCallback.onStatus(status);
		return null;
	}


	public LogoutRpc setLogoutCallback(LogoutCallback logoutCallback) {
		this.logoutCallback = logoutCallback;
		return this;
	}

	public LogoutRpc setCookie(String cookie) {
		this.cookie = cookie;
		return this;
	}

	@Override
	protected String rpcName() {
		return "logout";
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
		// Transport errors reach only the base listeners, not the LogoutCallback. Returning false
		// keeps run from setting the state to FAILING.
		return false;
	}

	@Override
	protected Parcelable parseResponse(JSONObject rpcResult) {
		return parseLogout(rpcResult);

	}

	protected JSONObject buildCookieParams() {
		JSONObject rpcParams = new JSONObject();
		try {
			rpcParams.put("cookie", cookie);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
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

	/**
	 * Receives the status string of the reply, or "-1" when it had none.
	 */
	public static interface LogoutCallback{
		public void onStatus(String status);
	}
}
