/*
 * Ping RPC result that adds a Parcelable creator to PingImpl, so pings can be rebuilt from a
 * Parcel or built from JSON.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.PingImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Ping JSONRPCResponse
 */
public class DevicePing extends PingImpl {

  /**
   * newArray and createFromParcel forward to helpers that produce DevicePing objects under the
   * PingImpl type.
   */
  public static final Parcelable.Creator<PingImpl> CREATOR = new Parcelable.Creator<PingImpl>() {

    public DevicePing createFromParcelImpl(Parcel parcel) {
      return new DevicePing(parcel);
    }

    public DevicePing[] newArrayImpl(int size) {
      return new DevicePing[size];
    }

    @Override
    public PingImpl[] newArray(int size) {
      return newArrayImpl(size);
    }

    @Override
    public PingImpl createFromParcel(Parcel parcel) {
      return createFromParcelImpl(parcel);
    }
  };

  public DevicePing(Parcel parcel) {
    super(parcel);
  }

  /**
   * Only the RPC package can construct it from JSON, and a JSONException is passed on.
   */
  DevicePing(JSONObject jsonData) throws JSONException {
    super(jsonData);
  }
}
