/*
 * Fetches parameters through getParams, using the cookie from the config or one given later to
 * setCookie. parseParams builds a Params object, and deliverParams routes it. The ParamsCallback
 * gets onParams for a result or onError for null, while the StatusListener gets the status only
 * for a result. Failures while building the request, calling the server or parsing the reply all
 * arrive as deliverParams(null).
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.io.listener.StatusListener;

import org.jalnenex.json.JsonRpcException;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamsRpc extends BaseRpc {

	String cookie = "";
	ParamsCallback callback;
	StatusListener paramsListener;

	public ParamsRpc(RPC config, long senderGUID, Context context) {
		super(config, senderGUID, context);
		cookie = config.getCookie();
	}

	/**
	 * A null params stands for failure, and onError carries no detail about the cause.
	 */
	private void deliverParams(Params params) {
		if (callback != null) {
			if (params != null) {
				callback.onParams(params);
			}
			else {
				callback.onError();
			}
		}
		if (paramsListener != null && params != null) {
			paramsListener.onStatus(params.getStatus());
		}
	}

	protected Params parseParams(JSONObject rpcResult) {
		Params params = null;
		try {
			params = new Params(rpcResult);
			deliverParams(params);

		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", e);
			// params stays null here, so the ResultHandlers get null as well.
			deliverParams(null);
		}
		return params;
	}


	public ParamsRpc setParamsListener(StatusListener paramsListener) {
		this.paramsListener = paramsListener;
		return this;
	}

	public ParamsRpc setCallback(ParamsCallback callback) {
		this.callback = callback;
		return this;
	}

	public ParamsRpc setCookie(String cookie) {
		this.cookie = cookie;
		return this;
	}

	@Override
	protected String rpcName() {
		return "getParams";
	}


	@Override
	protected JSONObject buildParams(long senderGUID) {
		JSONObject rpcParams = new JSONObject();

		try {
			rpcParams.put("cookie", cookie);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
			// The request is still sent after this, so onError here can be followed by a second
			// delivery when the reply arrives.
			deliverParams(null);
		}

		return rpcParams;
	}


	@Override
	protected boolean onRpcError(JsonRpcException e) {
		super.onRpcError(e);

		// Transport errors reach the callback as onError. Returning false keeps run from setting
		// the state to FAILING.
		deliverParams(null);
		return false;
	}



	@Override
	protected Parcelable parseResponse(JSONObject rpcResult) {
		return parseParams(rpcResult);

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

	public static interface ParamsCallback{
		public void onError();
		public void onParams(Params params);
	}
}
