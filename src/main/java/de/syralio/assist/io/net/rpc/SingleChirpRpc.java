/*
 * Issues a "getSingleChirp" call whose only parameter is the session cookie, and turns the JSON
 * result into chirp parameters. The cookie comes from the owning RPC at construction and can be
 * replaced with setCookie before the parameters are built. A parsed result goes first to the chirp
 * callback and then, as a status code, to the status listener. Parse failures and RPC errors both
 * reach the chirp callback's onError.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.SingleChirpParams;
import de.syralio.assist.io.listener.StatusListener;
import de.syralio.assist.io.audio.ChirpManager;

import org.jalnenex.json.JsonRpcException;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleChirpRpc extends BaseRpc {

    StatusListener contextListener;
    ChirpManager.ChirpCallback listener;
    /**
     * Empty only until the constructor replaces it with the owner's cookie.
     */
    String cookie = "";

    public SingleChirpRpc(RPC owner, long rpcId, Context context) {
        super(owner, rpcId, context);
        cookie = owner.getCookie();
    }

    /**
     * Returns null when the result cannot be unpacked; in that case neither listener gets onParams
     * or onStatus, and only the chirp callback hears of the error.
     */
    protected SingleChirpParams parseChirp(final JSONObject result) {
        SingleChirp chirpParams = null;
        try {
            chirpParams = new SingleChirp(result);

            if (listener != null)
                listener.onParams(chirpParams);

            if (contextListener != null)
                contextListener.onStatus(chirpParams.getStatus());
        } catch (JSONException je) {
            Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", je);
            if (listener != null)
                listener.onError(je);
        }
        return chirpParams;
    }

    public SingleChirpRpc setContextListener(StatusListener deviceContextListener) {
        this.contextListener = deviceContextListener;
        return this;
    }

    public SingleChirpRpc setListener(ChirpManager.ChirpCallback listener) {
        this.listener = listener;
        return this;
    }

    public SingleChirpRpc setCookie(String cookie){
        this.cookie = cookie;
        return this;
    }

    @Override
    protected String rpcName() {
        return "getSingleChirp";
    }

    @Override
    protected JSONObject buildParams(long rpcId) {
        JSONObject params = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so a null cookie yields an empty
            // parameter object rather than a JSON null.
            params.put("cookie", cookie);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
        }
        return params;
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
    protected boolean onRpcError(JsonRpcException error) {
        // The base handling runs before the chirp callback is told, and false is returned whether
        // or not a callback is set.
        super.onRpcError(error);
        if (listener != null)
            listener.onError(error);
        return false;
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    protected Parcelable parseResponse(JSONObject result) {
        // The Parcelable result is whatever parseChirp returned, null included.
        return parseChirp(result);
    }
}
