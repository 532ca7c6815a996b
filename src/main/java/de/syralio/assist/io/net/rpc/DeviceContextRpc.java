/*
 * Requests one device's context through getContext and turns the reply into a DeviceContext.
 * BaseRpc.run builds the request with buildParams, passes the reply through parseResponse to
 * parseDeviceContext, and then notifies the ResultHandlers with the returned value. Along the way
 * parseDeviceContext pushes parts of the context to the optional listeners set by the fluent
 * setters: status, mute, LOS, the whole context and extension data. Cookie and sender ID are read
 * when params are built, so set them before the call runs.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.io.listener.DeviceContextReplyListener;
import de.syralio.assist.io.listener.ExceptionListener;
import de.syralio.assist.io.listener.MuteListener;
import de.syralio.assist.io.listener.StatusListener;
import de.syralio.assist.io.utils.LosListener;

import hugo.weaving.DebugLog;

import java.net.ConnectException;

import org.jalnenex.json.JsonRpcException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceContextRpc extends BaseRpc {

	/**
	 * An empty cookie makes buildParams send an empty object, which leaves out the sender ID as
	 * well.
	 */
	String cookie = "";
	/**
	 * This flag records that setSenderId overrode the constructor's GUID. It is needed because
	 * senderId's default of 0 cannot tell unset apart from set to 0.
	 */
	private boolean senderIdSet = false;
	private long senderId;
	private DeviceContextReplyListener contextListener;
	private StatusListener statusListener;
	private ExceptionListener errorListener;
	private MuteListener mutedListener;
	private LosListener losListener;
	/**
	 * Holds the belief time of the previous context, replaced on each reply that gets as far as a
	 * position.
	 */
	private double lastBeliefTime;
	private double lastPosition;

	public DeviceContextRpc(RPC config, long senderGUID, Context context) {
		super(config, senderGUID, context);
		lastPosition = 0.0;
		lastBeliefTime = 0.0;

	}

	public DeviceContextRpc(RPC config, long senderGUID, de.syralio.assist.io.ResultHandler<de.syralio.assist.data.DeviceContext> listener, Context context) {
		this(config, senderGUID, context);
		addListener(listener);
	}

	public DeviceContextRpc(RPC config, long senderGUID, de.syralio.assist.io.ResultHandler<de.syralio.assist.data.DeviceContext> listener,
		DeviceContextReplyListener contextListener, Context context) {
		this(config, senderGUID, listener, context);
		this.contextListener = contextListener;
	}

	private void notifyContext(DeviceContext context) {
		if (contextListener != null) {
			contextListener.onDeviceContext(context);
		}
	}

	private void notifyStatus(DeviceContext context) {
		if (statusListener != null) {
			statusListener.onStatus(context.getStatus());
		}
	}

	private void notifyMuted(DeviceContext context) {
		// This is skipped when the context has no belief, so a null belief does not throw here.
		if (mutedListener != null && context.getBelief() != null) {
			mutedListener.onMuteChanged(context.getBelief().getMuted());
		}
	}

	private void notifyLos(DeviceContext context) {
		if (losListener != null && context.getBelief() != null && context.getBelief().getLOS() != null) {
			losListener.onLosReception(context.getBelief().getLOS());
		}
	}

	@DebugLog
	protected de.syralio.assist.data.DeviceContext parseDeviceContext(JSONObject rpcResult) {
		DeviceContext deviceContext = null;
		try {
			// A nonzero status is reported before the belief checks, so it reaches the listener
			// even when the reply has no position. For example, {"status":3} calls onStatus(3) and
			// then returns null.
			if (rpcResult.has("status") && rpcResult.getInt("status") != 0 && contextListener != null) {
				contextListener.onStatus(rpcResult.getInt("status"));
			}

			// A reply without a belief, or without belief.position, yields null, and BaseRpc still
			// passes that null to the ResultHandlers.
			if (!rpcResult.has("belief")) {
				return null;
			}
			// A belief that is not a JSON object throws JSONException, which is caught below, and
			// null is returned.
			if (!rpcResult.getJSONObject("belief").has("position")) {
				return null;
			}

			deviceContext = new DeviceContext(rpcResult);
			// Status and mute go out before the belief time is read and before the LOS, context
			// and extension listeners are called.
			notifyStatus(deviceContext);
			notifyMuted(deviceContext);
			double beliefTime = deviceContext.getBelief().getBeliefTime();
			// oldBeliefTime keeps the previous value for this call only, and lastBeliefTime now
			// holds the new one.
			double oldBeliefTime = lastBeliefTime;
			lastBeliefTime = beliefTime;
			if (deviceContext != null) {
				notifyLos(deviceContext);
				notifyContext(deviceContext);

				// For an invalid context, the status is read again from the raw reply. If the
				// reply has no status key, getInt throws and the extension step is skipped, yet
				// the already built deviceContext is still returned.
				if (!deviceContext.isValid() && contextListener != null) {
					Log.i("DeviceContext",
						"DeviceContext is invalid, status is " + deviceContext.getStatus());
					contextListener.onStatus(rpcResult.getInt("status"));
				}
				if (deviceContext.getExtension() != null && contextListener != null) {
					contextListener.onExtension(deviceContext.getExtension());
				}

			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", e);
		}
		return deviceContext;

	}

	public DeviceContextRpc setErrorListener(ExceptionListener exceptionListener) {
		this.errorListener = exceptionListener;
		return this;
	}

	public DeviceContextRpc setMutedListener(MuteListener mutedListener) {
		this.mutedListener = mutedListener;

		return this;
	}

	public DeviceContextRpc setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
		return this;
	}

	public DeviceContextRpc setLosListener(LosListener losListener) {
		this.losListener = losListener;
		return this;
	}

	@Override
	protected String rpcName() {
		return "getContext";
	}

	@Override
	protected JSONObject buildParams(long senderGUID) {
		JSONObject rpcParams = new JSONObject();
		if (cookie.equals("")) return rpcParams;
		try {
			rpcParams.put("cookie", cookie);
			// The ID from setSenderId wins over the constructor's GUID. For example, constructing
			// with 17 and then calling setSenderId(5) sends senderID 5.
			rpcParams.put("senderID", senderIdSet ? senderId : senderGUID);

		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
		}

		return rpcParams;
	}

	/**
	 * The int is widened to long and takes effect on the next buildParams.
	 */
	public void setSenderId(int senderId) {
		senderIdSet = true;
		this.senderId = senderId;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	@Override
	protected boolean onRpcError(JsonRpcException e) {
		super.onRpcError(e);

		// As in the other RPCs, only a refused connection reaches errorListener. Returning false
		// keeps the state from being set to FAILING.
		if (e.getCause() instanceof HttpHostConnectException
			&& e.getCause().getCause() instanceof ConnectException && e.getCause().getCause().getMessage().contains("ECONNREFUSED")) {
			Log.e(getClass().getSimpleName(), "ERROR");
			if (errorListener != null) errorListener.onException(e);
		}
		return false;
	}


	@DebugLog
	@Override
	protected Parcelable parseResponse(JSONObject rpcResult) {
		return parseDeviceContext(rpcResult);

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
