/*
 * Device context RPC result: DeviceContextImpl with a Parcelable creator, so instances can be
 * rebuilt from a Parcel as well as from JSON.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.DeviceContextImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Context JSONRPCResponse
 */
public class DeviceContext extends DeviceContextImpl {

  /**
   * The Impl helpers return the subtype, while the overridden methods satisfy the base-typed
   * Creator interface.
   */
  public static final Parcelable.Creator<DeviceContextImpl> CREATOR = new Parcelable.Creator<DeviceContextImpl>() {

    public DeviceContext createFromParcelImpl(Parcel parcel) {
      return new DeviceContext(parcel);
    }

    public DeviceContext[] newArrayImpl(int size) {
      return new DeviceContext[size];
    }

    @Override
    public DeviceContextImpl[] newArray(int size) {
      return newArrayImpl(size);
    }

    @Override
    public DeviceContextImpl createFromParcel(Parcel parcel) {
      return createFromParcelImpl(parcel);
    }
  };

  private DeviceContext(Parcel parcel) {
    super(parcel);
  }

  /**
   * Package-private, so only the RPC package builds it from response JSON; parse errors surface as
   * JSONException.
   */
  DeviceContext(JSONObject jsonData) throws JSONException {
    super(jsonData);
  }
}
