/*
 * Login RPC result: LoginImpl plus a Parcelable creator, so a login can cross a Parcel boundary as
 * well as be read from JSON.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.LoginImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Login JSONRPCResponse
 */
public class DeviceLogin extends LoginImpl {

  /**
   * The overrides delegate to the Impl helpers, which return DeviceLogin instances typed as
   * LoginImpl.
   */
  public static final Parcelable.Creator<LoginImpl> CREATOR = new Parcelable.Creator<LoginImpl>() {

    public DeviceLogin createFromParcelImpl(Parcel parcel) {
      return new DeviceLogin(parcel);
    }

    public DeviceLogin[] newArrayImpl(int size) {
      return new DeviceLogin[size];
    }

    @Override
    public LoginImpl[] newArray(int size) {
      return newArrayImpl(size);
    }

    @Override
    public LoginImpl createFromParcel(Parcel parcel) {
      return createFromParcelImpl(parcel);
    }
  };

  public DeviceLogin(Parcel parcel) {
    super(parcel);
  }

  /**
   * Package-private JSON constructor used inside the RPC package; JSON errors propagate to the
   * caller.
   */
  DeviceLogin(JSONObject jsonData) throws JSONException {
    super(jsonData);
  }
}
