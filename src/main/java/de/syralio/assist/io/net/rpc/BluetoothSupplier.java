/*
 * Sends collected Bluetooth signal readings, keyed by MAC address, as an extension RPC and reports
 * non-zero response statuses. Readings build up in dataMap through the setData overloads.
 * buildParams writes them all under extension.bt together with the cookie, then empties the map.
 * Responses never produce an Extensions object; instead, a non-zero status goes to the listener
 * set with setStatusListener.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.Configuration;
import de.syralio.assist.data.Extensions;
import de.syralio.assist.io.listener.ExtensionListener;
import de.syralio.assist.io.listener.StatusListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSupplier extends ExtensionSupplier {

  HashMap<String, Short> dataMap = new HashMap<String, Short>();
  private StatusListener statusListener;

  /**
   * The base listener gets empty callbacks, so failures that the base class reports go nowhere.
   * Statuses reach callers only through setStatusListener.
   */
  public BluetoothSupplier(RPC rpc, long timeoutSeconds, Context context) {
    super(rpc, timeoutSeconds, new ExtensionListener() {
      @Override
      public void onExtensions(JSONObject data) {
      }

      @Override
      public void onFailure() {
      }
    }, context);
  }

  @Override
  protected Extensions parseExtensions(JSONObject jsonData) {
    try {
      Log.i("BTSupplier", "Response " + (jsonData != null ? jsonData.toString() : ""));
      // A status of 0 and a missing status are both ignored.
      if (jsonData != null && jsonData.has("status") && jsonData.getInt("status") != 0 && statusListener != null) {
        statusListener.onStatus(jsonData.getInt("status"));
      }
    } catch (JSONException e) {
      Log.e(getClass().getSimpleName(), "Failed to unpack deviceContext JSON", e);
    } catch (NullPointerException e) {
    }
    return null;
  }


  @Override
  protected JSONObject buildParams(long timestamp) {
    JSONObject data = new JSONObject();
    try {
      Log.v("BTSupplier FC44", "Cookie present: " + (cookie != null && !cookie.isEmpty()));
      data.put("cookie", cookie);
      JSONObject params = new JSONObject();
      Set<String> macAdresses = dataMap.keySet();
      int numPackages = macAdresses.size();

      for (String key : macAdresses) {
        params.put(key, dataMap.get(key));
      }

      // Emptied here so that the next request carries only readings added after this one.
      dataMap.clear();
      JSONObject extension = new JSONObject();
      extension.put("bt", params);
      data.put("extension", extension);
      Log.v("BLE", "Sending " + numPackages + " bt data");
    } catch (JSONException e) {
      Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
    }
    return data;
  }

  @Override
  protected boolean onRpcError(org.jalnenex.json.JsonRpcException exception) {
    Log.e("BTSupplier", "ERROR");
    exception.printStackTrace();
    super.onRpcError(exception);
    return false;
  }

  @Override
  protected Parcelable parseResponse(JSONObject json) {
    return parseExtensions(json);
  }

  /**
   * A null configuration leaves the cookie that was taken from the RPC at construction.
   */
  public void setConfiguration(Configuration conf) {
    if (conf != null)
      this.cookie = conf.getCookie();
  }

  public void setData(String mac, Short rssi) {
    // A repeated MAC address replaces the earlier reading.
    this.dataMap.put(mac, rssi);
  }

  public void setData(Map<String, Short> data) {
    this.dataMap.putAll(data);
  }

  public void setData(String[] keys, Short[] values) {
    // Arrays of different lengths are rejected whole, and nothing is stored.
    if (keys.length != values.length) {
      Log.e("BTSupplier", "Key and value collection must be of same length");
      return;
    }

    for (int i=0; i< keys.length; ++i) {
      dataMap.put(keys[i], values[i]);
    }
  }

  public BluetoothSupplier setStatusListener(StatusListener listener) {
    this.statusListener = listener;
    return this;
  }
}
