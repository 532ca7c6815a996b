/*
 * Fetches the positions of all devices through the getAllContexts remote procedure. BaseRpc.run
 * drives it: it sends what buildParams returns, passes the JSON reply to parseResponse and hands
 * the result to the registered ResultHandlers. The per-object beliefs reach callers through the
 * AllDevicesContextListener set with setContextListener, not through the returned value, which is
 * null on every path of parseContexts. The cookie is read when params are built, so set it before
 * the call runs.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.listener.ExceptionListener;
import de.syralio.assist.io.net.rpc.result.BeliefImpl;

import hugo.weaving.DebugLog;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Iterator;

import org.jalnenex.json.JsonRpcException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class AllContextsRpc extends BaseRpc {

	/**
	 * An empty cookie makes buildParams send an empty parameter object.
	 */
	String cookie = "";
	private AllDevicesContextListener contextListener;
	private ExceptionListener errorListener;

	public AllContextsRpc(RPC config, Context context) {
		// -1 is passed as the sender GUID, and buildParams here never reads it.
		super(config, -1L, context);
	}

	@DebugLog
	protected DeviceContext parseContexts(JSONObject rpcResult) {
		try {
			HashMap<String, Belief> allObjectsMap = new HashMap<String, Belief>();
			// A missing key and an explicit JSON null both skip parsing, so the context listener
			// is not called for such replies.
			if (rpcResult.has("positions") && rpcResult.get("positions") != JSONObject.NULL) {
				JSONObject allBeliefs = rpcResult.getJSONObject("positions");

				Iterator<String> allBeliefsIterator = allBeliefs.keys();
				while (allBeliefsIterator.hasNext()) {
					String objectID = allBeliefsIterator.next();
					// Each key of positions is an object ID mapped to its belief JSON. A
					// non-object value throws JSONException, which ends the loop, and the listener
					// never hears of the entries read so far.
					JSONObject singleBeliefJSON = allBeliefs.getJSONObject(objectID);
					Belief singleBelief = new BeliefImpl(singleBeliefJSON);
					allObjectsMap.put(objectID, singleBelief);
				}

				// There is no null check, so setContextListener must be called before a reply
				// holding positions arrives.
				contextListener.onAllDevicesContext(allObjectsMap);
			}

		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", e);
		}
		return null;
    }

	public AllContextsRpc setContextListener(AllDevicesContextListener contextListener) {
		this.contextListener = contextListener;
		return this;
	}

	@Override
	protected String rpcName() {
		return "getAllContexts";
	}

	@Override
	protected JSONObject buildParams(long senderGUID) {
		JSONObject rpcParams = new JSONObject();
		if (cookie.equals("")) return rpcParams;
		try {
			rpcParams.put("cookie", cookie);


		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
		}

		return rpcParams;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	@Override
	protected boolean onRpcError(JsonRpcException e) {
		super.onRpcError(e);

		// Only a refused connection reaches errorListener: an HttpHostConnectException wrapping a
		// ConnectException whose message contains ECONNREFUSED. Other errors reach only the base
		// listeners.
		if (e.getCause() instanceof HttpHostConnectException
			&& e.getCause().getCause() instanceof ConnectException && e.getCause().getCause().getMessage().contains("ECONNREFUSED")) {
			Log.e(getClass().getSimpleName(), "ERROR");
			if (errorListener != null) errorListener.onException(e);
		}
		// Returning false keeps run from setting the state to FAILING.
		return false;
	}


	@DebugLog
	@Override
	protected Parcelable parseResponse(JSONObject rpcResult) {
		return parseContexts(rpcResult);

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
