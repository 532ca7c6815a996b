/*
 * Params RPC result: ParamsImpl with a Parcelable creator, so the params delivered to a ParamsRpc
 * callback can be built from JSON or restored from a Parcel.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.ParamsImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Params JSONRPCResponse
 */
public class Params extends ParamsImpl {

  /**
   * Both overrides delegate to helpers that create Params objects under the ParamsImpl type.
   */
  public static final Parcelable.Creator<ParamsImpl> CREATOR = new Parcelable.Creator<ParamsImpl>() {

    public Params createFromParcelImpl(Parcel parcel) {
      return new Params(parcel);
    }

    public Params[] newArrayImpl(int size) {
      return new Params[size];
    }

    @Override
    public ParamsImpl[] newArray(int size) {
      return newArrayImpl(size);
    }

    @Override
    public ParamsImpl createFromParcel(Parcel parcel) {
      return createFromParcelImpl(parcel);
    }
  };

  public Params(Parcel parcel) {
    super(parcel);
  }

  /**
   * Package-private JSON constructor for the RPC package; a JSONException from parsing propagates.
   */
  Params(JSONObject jsonData) throws JSONException {
    super(jsonData);
  }
}
