/*
 * Login result holding status, session cookie, poll interval, chirp parameters, slot id, timeout
 * and an info text. The JSON constructor requires status, cookie, pollInterval and slotID and
 * rethrows when any is missing, while chirp parameters and timeout are optional. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.Login;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginImpl implements Login {

    public static final Parcelable.Creator<Login> CREATOR = new Parcelable.Creator<Login>() {

        @Override
        public Login createFromParcel(Parcel in) {
            return new LoginImpl(in);
        }

        @Override
        public Login[] newArray(int size) {
            return new LoginImpl[size];
        }
    };

    private int status;
    private String cookie;
    private double pollInterval;
    private ChirpParamImpl chirpParams;
    private int slotId;
    /**
     * Seconds; used when the JSON has no "timeout" key, so getTimeout then gives 10000.
     */
    private int timeout = 10;
    private String info;

    public LoginImpl(JSONObject json) throws JSONException {
        try {
            this.status = json.getInt("status");
            this.cookie = json.getString("cookie");
            this.pollInterval = json.getDouble("pollInterval");
            if (json.has("timeout"))
                this.timeout = json.getInt("timeout");
            try {
                // A missing "chirpParams" object only leaves chirpParams null, and parsing
                // continues with slotID.
                this.chirpParams = new ChirpParamImpl(json.getJSONObject("chirpParams"));
            } catch (JSONException je) {
                // The login JSON carries the session cookie, so it is not logged
                Log.e(getClass().getCanonicalName(), "Could not parse chirp params", je);
            }
            this.slotId = json.getInt("slotID");
            // optString gives an empty string when "info" is absent, so info read from JSON is not
            // null.
            this.info = json.optString("info");
        } catch (JSONException je) {
            Log.e(getClass().getCanonicalName(), "Could not parse login", je);
            throw je;
        }
    }

    /**
     * A chirpParams written as null by writeParcelable reads back as null.
     */
    public LoginImpl(Parcel in) {
        status = in.readInt();
        cookie = in.readString();
        pollInterval = in.readDouble();
        chirpParams = in.readParcelable(ChirpParamImpl.class.getClassLoader());
        slotId = in.readInt();
        // The stored timeout is still in seconds; the conversion happens only in getTimeout.
        timeout = in.readInt();
        info = in.readString();
    }

    @Override
    public String getCookie() {
        return cookie;
    }

    @Override
    public double getPollInterval() {
        return pollInterval;
    }

    @Override
    public ChirpParams getChirpParams() {
        return chirpParams;
    }

    @Override
    public int getSlotId() {
        return slotId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Timeout in milliseconds; the server sends seconds. */
    @Override
    public int getTimeout() {
        // Example: a server timeout of 30 gives 30000. The product uses int arithmetic, so
        // timeouts above 2147483 seconds wrap around.
        return timeout*1000;
    }

    /** The server's info text of the login. */
    @Override
    public String getInfo() {
        return info;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "login ( status " + status + " slotid " + slotId + " cookie " + cookie +
                " pollInterval " + pollInterval + " timeout " + timeout +
                " params " + chirpParams + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(status);
        dest.writeString(cookie);
        dest.writeDouble(pollInterval);
        dest.writeParcelable(chirpParams, i);
        dest.writeInt(slotId);
        dest.writeInt(timeout);
        dest.writeString(info);
    }

}
