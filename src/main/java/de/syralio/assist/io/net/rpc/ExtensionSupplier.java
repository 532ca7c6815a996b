/*
 * Base RPC named extension. The request sends the cookie plus an object with one empty-string
 * entry per requested key, and the response goes to an ExtensionListener. Status 0 counts as
 * success; a response without an installation then gets a fixed default before onExtensions. Any
 * other status, a parse error or an RPC error calls onFailure. parseResponse returns null, so
 * results arrive only through the listener. setParams must be called before buildParams runs,
 * because buildParams iterates over params.
 */
package de.syralio.assist.io.net.rpc;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Extensions;
import de.syralio.assist.io.listener.ExtensionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RPC method that requests extension data
 */
public class ExtensionSupplier extends BaseRpc {

  private static final String JSON_KEY_STATUS = "status";

  String cookie = "";

  private ExtensionListener listener;

  private String[] params;

  private ExtensionSupplier(RPC rpc, long timeoutSeconds, Context context) {
    super(rpc, timeoutSeconds, context);

  }

  /**
   * The cookie starts empty and is replaced by the RPC's cookie; a NullPointerException while
   * reading it is logged and the empty cookie is kept.
   */
  public ExtensionSupplier(RPC rpc, long timeoutSeconds, ExtensionListener listener, Context context) {
    this(rpc, timeoutSeconds, context);
    this.listener = listener;
    try {
      this.cookie = rpc.getCookie();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  protected Extensions parseExtensions(JSONObject jsonData) {
    try {
      // A missing status also counts as failure.
      if (jsonData.has(JSON_KEY_STATUS) && jsonData.getInt(JSON_KEY_STATUS) == 0) {
        // Fills in a default installation when the response has none
        if (!jsonData.has("installation")) {
          // Installation holds name, origin, flip and map, and map holds img, origin and scale;
          // every value is stored as a string.
          JSONObject installation = new JSONObject();

          JSONObject instOrigin = new JSONObject();
          instOrigin.put("lat", "48.014028");
          instOrigin.put("lng", "7.832643");

          JSONObject map = new JSONObject();
          map.put("img", "hangar_freiburg.jpg");

          JSONObject mapOrigin = new JSONObject();
          mapOrigin.put("lat", "48.014020");
          mapOrigin.put("lng", "7.832640");
          map.put("origin", mapOrigin);

          JSONObject mapScale = new JSONObject();
          mapScale.put("width", "0.021249195");
          mapScale.put("height", "0.020886075");
          map.put("scale", mapScale);

          JSONObject instFlip = new JSONObject();
          instFlip.put("horizontal", "true");
          instFlip.put("vertical", "true");

          installation.put("name", "Freiburg_Hangar");
          installation.put("origin", instOrigin);
          installation.put("flip", instFlip);
          installation.put("map", map);

          jsonData.put("installation", installation);
        }
        listener.onExtensions(jsonData);
      } else
        listener.onFailure();

    } catch (JSONException e) {
      e.printStackTrace();
      listener.onFailure();
    }
    return null;
  }

  @Override
  protected String rpcName() {
    return "extension";
  }


  @Override
  protected JSONObject buildParams(long timestamp) {
    JSONObject data = new JSONObject();
    try {
      data.put("cookie", cookie);
      JSONObject extension = new JSONObject();
      // Each requested key maps to an empty string, so setParams("a", "b") yields an extension
      // object with entries a and b, both empty.
      for (String param : params) {
        extension.put(param, "");
      }
      data.put("extension", extension);
    } catch (JSONException e) {
      Log.e(getClass().getSimpleName(), "Failed to create RPC parameter JSON", e);
      listener.onFailure();
    }
    return data;
  }

  @Override
  protected boolean onRpcError(org.jalnenex.json.JsonRpcException exception) {
    // After the base handling the listener hears of the failure, and false is returned.
    super.onRpcError(exception);
    listener.onFailure();
    return false;
  }

  @Override
  protected Parcelable parseResponse(JSONObject json) {
    return parseExtensions(json);
  }

  @Override
  public void setConnectionTimeout(int timeoutMs) {
    super.setConnectionTimeout(timeoutMs);
  }

  public ExtensionSupplier setParams(String... params) {
    this.params = params;
    return this;
  }

  @Override
  public void setSocketTimeout(int timeoutMs) {
    super.setSocketTimeout(timeoutMs);
  }

  @Override
  public void stop() {
    super.stop();
  }
}
