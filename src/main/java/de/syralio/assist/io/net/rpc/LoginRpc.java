/*
 * Logs in through the login remote procedure by sending the password from LocatingServiceSettings,
 * so the sender GUID goes unused. parseLogin builds a DeviceLogin from the reply, hands it to the
 * LoginListener and its status to the StatusListener, then returns it for the ResultHandlers added
 * with addLoginListener. Neither listener is null-checked, so set both before the call runs.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.LocatingServiceSettings;
import de.syralio.assist.data.Login;
import de.syralio.assist.io.ResultHandler;
import de.syralio.assist.io.listener.LoginListener;
import de.syralio.assist.io.listener.StatusListener;

import org.jalnenex.json.JsonRpcException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginRpc extends BaseRpc {

	LoginListener loginListener;
	StatusListener infoListener;

	public LoginRpc(Configuration config, int senderID, LoginListener listener, Context context) {
		this(config, senderID, context);
		this.loginListener = listener;
	}

	public LoginRpc(RPC config, long senderGUID, Context context) {
		super(config, senderGUID, context);

	}

	/**
	 * The field is static, so the count spans all LoginRpc instances. It only numbers the verbose
	 * log line.
	 */
	static int loginCount = 0;

	protected Login parseLogin(JSONObject rpcResult) {
		Log.v("FC101", "Login called " + (++loginCount) + " times");
		DeviceLogin login = null;
		// A null reply skips parsing and both listeners, and null is returned.
		if (rpcResult != null) {
			try {
				login = new DeviceLogin(rpcResult);
				Log.v(getClass().getCanonicalName(), "Retrieved successfuly a Login");
				// If DeviceLogin throws, neither listener is called and null is returned.
				loginListener.onLogin(login);
				infoListener.onStatus(login.getStatus());

			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), "Failed to unpack login JSON", e);
			}

		}
		return login;
	}

	public LoginRpc addLoginListener(ResultHandler<Login> loginListener) {
		addListener(loginListener);
		return this;
	}

    public LoginRpc setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
        return this;
    }


    public LoginRpc setInfoListener(StatusListener infoListener) {
        this.infoListener = infoListener;
        return this;
    }

	@Override
	protected String rpcName() {
		return "login";
	}



    @Override
    @Deprecated
    protected JSONObject buildParams(long senderGUID) {
        // The password object replaces sender-based params, so senderGUID is ignored.
        return buildPasswordParams();
    }


    @Override
	protected boolean onRpcError(JsonRpcException e) {
		super.onRpcError(e);
		Log.e("Error", "by calling " + rpcName() + " RPC ");
		// The base call still passes the error to the ResultHandlers. Returning false keeps run
		// from setting the state to FAILING.
		return false;
	}

	@Override
	protected Parcelable parseResponse(JSONObject rpcResult) {
		return parseLogin(rpcResult);

	}

    protected JSONObject buildPasswordParams() {
        JSONObject rpcParams = new JSONObject();
        try {
            rpcParams.put("password", LocatingServiceSettings.getInstance().RPCPwd);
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

}
