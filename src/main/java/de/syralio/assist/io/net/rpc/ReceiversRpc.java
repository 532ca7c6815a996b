/*
 * Fetches receiver positions through getReceivers, sending the cookie given to setCookie.
 * parseReceivers reads each entry of receiverPositions into a ReceiverImpl keyed by its device ID
 * and collects them in a ReceiverSet sized by the entry count. It fires
 * ReceiversCallback.onReceivers when at least one entry was read. The set is returned to BaseRpc,
 * which passes it to the ResultHandler given to the constructor.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.listener.StatusListener;
import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiversRpc extends BaseRpc {

	private static final String TAG = ReceiversRpc.class.getSimpleName();
	private StatusListener receiverListener;
	private ReceiversCallback callback;

	/**
	 * An empty cookie is only logged by buildParams, and the request is still sent with it.
	 */
	private String cookie = "";

	public ReceiversRpc(RPC config, long senderGUID, de.syralio.assist.io.ResultHandler<ReceiverSet> listener, Context context) {
		super(config, senderGUID, context);
		addListener(listener);
	}

	public ReceiversRpc(RPC config, long senderGUID, de.syralio.assist.io.ResultHandler<ReceiverSet> listener,
		StatusListener receiverListener, ReceiversCallback callback, Context context) {
		this(config, senderGUID, listener, context);
		this.callback = callback;
		this.receiverListener = receiverListener;
	}

	protected ReceiverSet parseReceivers(JSONObject rpcResult) {
		ReceiverSet receivers = null;
		try {
			// The status key is required. A reply without it throws before receivers is created,
			// so null is returned.
			int status = rpcResult.getInt("status");

			JSONObject receiversJSON = rpcResult.getJSONObject("receiverPositions");
			receivers = new ReceiverSet(receiversJSON.length());
			Iterator<String> receiverPositionIt = receiversJSON.keys();

			while (receiverPositionIt.hasNext()) {
				String actualDeviceID = receiverPositionIt.next();
				// An entry that is not a JSON object throws, and the set returned holds only the
				// receivers added before it.
				JSONObject receiverPositionJSON = receiversJSON.getJSONObject(actualDeviceID);
				ReceiverImpl receiverPos = new ReceiverImpl(actualDeviceID, receiverPositionJSON);
				receivers.addReceiver(receiverPos);

			}
			// A throw inside the loop jumps past this check, so onReceivers is skipped even if
			// earlier entries were added. The callback takes no arguments and only signals that
			// receivers arrived.
			if (receivers.size() > 0 && callback != null) {
				callback.onReceivers();
			}
		} catch (JSONException e) {
			// a malformed response yields the receivers parsed so far
		}

		return receivers;
	}

	@Override
	protected String rpcName() {
		return "getReceivers";
	}

	@Override
	protected JSONObject buildParams(long senderGUID) {
		JSONObject rpcParams = new JSONObject();
		// This only logs, and the request goes out with the empty cookie anyway.
		if (cookie.equals("")) Log.e(getClass().getSimpleName(), "Cookie can not be uninitialized");

		try {
			rpcParams.put("cookie", cookie);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to create RPC parameter JSON", e);
		}

		return rpcParams;
	}


	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	@Override
	protected Parcelable parseResponse(JSONObject rpcResult) {
		return parseReceivers(rpcResult);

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
	 * Tells the listener that a non-empty set of receivers was parsed. The set itself goes to the
	 * ResultHandlers.
	 */
	public static interface ReceiversCallback {
		public void onReceivers();

	}
}
