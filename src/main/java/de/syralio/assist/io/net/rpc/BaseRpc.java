package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.io.Listenable;
import de.syralio.assist.io.Playable;

import hugo.weaving.DebugLog;

import java.util.HashSet;
import java.util.Set;

import org.jalnenex.json.JsonRpcHttpClient;
import org.jalnenex.json.JsonRpcException;
import org.json.JSONObject;

/**
 * Base implementation for remote procedure calls.
 *
 * @param <Result> The type of the parsed RPC result.
 */
abstract class BaseRpc<Result extends Parcelable> implements Listenable<Result>, Playable {

	private static final int SOCKET_TIMEOUT = 3000;
	private static final int CONNECTION_TIMEOUT = 3000;
	private org.a.a.b client;

	private final Set<de.syralio.assist.io.ResultHandler<Result>> listeners;
	private final long senderGUID;

	/**
	 * Governs delivery: notifyListeners only passes results on while RUNNING.
	 */
	private transient State threadState;
	private boolean ready = true;

	protected BaseRpc(RPC rpc, long senderGUID, Context context) {
		if (rpc == null) {
			Log.e(getClass().getSimpleName(),
				"config shall not be null. Preventing from crashing by creating new config. WARNING: Inconsistancy...");
			// Fallback so construction does not fail; the call then targets the default
			// Configuration's server address.
			rpc = new Configuration();
		}

		this.threadState = State.STARTING;
		this.senderGUID = senderGUID;
		// Set semantics, so adding the same handler twice still delivers once.
		this.listeners = new HashSet<de.syralio.assist.io.ResultHandler<Result>>(3);
		client =
			JsonRpcHttpClient
				.create(rpc.getServerAddress(),
					org.a.a.e.a.VERSION_2, context);
		client.b(CONNECTION_TIMEOUT);
		client.a(SOCKET_TIMEOUT);
	}

	/**
	 * @return The remote procedures name.
	 */
	protected abstract String rpcName();

	/* ----- remote procedure call related methods ----- */
	/**
	 * Implement this to build the actual parameters object for the remote procedure call.
	 *
	 * @param senderGUID The senderGUID for the actual rpc call.
	 * @return Parameters to be used for the RPC.
	 */
	protected abstract JSONObject buildParams(long senderGUID);

	/**
	 * This method is called when a {@link JsonRpcException} occurs through execution of the rpc. The default
	 * implementation passes the exception to all listeners and returns {@code true}.
	 *
	 * @param e The {@link JsonRpcException} that occured.
	 * @return {@code true} if the call shall be marked as failing.
	 */
	@DebugLog protected boolean onRpcError(JsonRpcException e) {
		for (de.syralio.assist.io.ResultHandler<Result> listener : listeners) {
			listener.onError(e);
		}
		return true;
	}

	/**
	 * The actual call of the RPC.
	 *
	 * @return The result of the RPC.
	 * @throws org.a.a.c if the call failed.
	 */
	protected JSONObject call() throws JsonRpcException {
		String rpcname = rpcName();
		// Params are rebuilt on every call, so cookie or sender changes apply to the next run.
		JSONObject params = buildParams(senderGUID);
		Object response = client.b(rpcname, params);
		return (JSONObject) response;
	}

	/* ---- parsing the actual response ----- */

	/**
	 * Parse a {@link Result} from the response to the remote procedure. The returned object
	 * will be passed to all listeners.
	 *
	 * @param rpcResult The response from the RPC.
	 *
	 * @return The object of {@link Result} that will be passed to all listeners.
	 */
	protected abstract Result parseResponse(JSONObject rpcResult);

	/* ----- listener management methods ----- */
	/**
	 * {@inheritDoc}
	 */
	@Override public final synchronized void addListener(de.syralio.assist.io.ResultHandler<Result> listener) {
		if (null == listener) {
			Log.e(getClass().getSimpleName(), "listener shall not be null");
		}
		listeners.add(listener);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override @DebugLog public final synchronized void notifyListeners(Result r) {
		if (threadState == State.RUNNING) {
			for (de.syralio.assist.io.ResultHandler<Result> listener : listeners) {
				listener.onResult(r);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override public final synchronized void removeListener(de.syralio.assist.io.ResultHandler<Result> listener) {
		listeners.remove(listener);
	}

	/* ----- and finally the part that runs in the Thread ----- */

	@Override @DebugLog public final void run() {
		// Set before the call, so a stop() issued during the request suppresses delivery of its
		// result.
		threadState = State.RUNNING;
		try {
			// Parse runs even when the result is discarded because stop() was called; subclass
			// listeners inside parsing still fire.
			final Result parsed = parseResponse(call());
			notifyListeners(parsed);
			// FINISHED only after listeners ran; a false return from onRpcError leaves the state
			// at RUNNING.
			threadState = State.FINISHED;
		} catch (JsonRpcException e) {
			Log.w(getClass().getSimpleName(), "Exception while calling remote procedure", e);
			if (onRpcError(e)) threadState = State.FAILING;
		} catch (IllegalArgumentException e) {
			Log.e(getClass().getSimpleName(), e.getLocalizedMessage());
		}

	}

	public void setConnectionTimeout(int timeout) {
		if (client != null) client.b(timeout);
	}

	public void setSocketTimeout(int timeout) {
		if (client != null) client.a(timeout);
	}

	public void stop() {
		// Affects only delivery; a request already in flight is not interrupted.
		threadState = State.STOPPING;
	}

}
