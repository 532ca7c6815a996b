/*
 * Parameter result with a status code, a poll interval and chirp parameters, built from JSON or a
 * Parcel. Status and pollInterval are required, and a missing one is logged and rethrown;
 * chirpParams is optional.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.Params;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsImpl implements Params {

    public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {

        @Override
        public Params createFromParcel(Parcel in) {
            return new ParamsImpl(in);
        }

        @Override
        public Params[] newArray(int size) {
            return new ParamsImpl[size];
        }
    };

    private int status;
    private double pollInterval;
    private ChirpParamImpl chirpParams;

    public ParamsImpl(JSONObject json) throws JSONException {
       try {
            this.status = (json.getInt("status"));
            this.pollInterval = json.getDouble("pollInterval");
           // The inner catch only sees a missing or non-object "chirpParams", since ChirpParamImpl
           // handles its own field errors; the result then keeps a null chirpParams instead of
           // failing.
           try {
               this.chirpParams = (new ChirpParamImpl(json.getJSONObject("chirpParams")));
           } catch (JSONException je) {
               Log.e(getClass().getCanonicalName(), "Could not parse chirp params: " + json, je);
           }
        } catch (JSONException je) {
            Log.e(getClass().getCanonicalName(), "Could not parse params: " + json, je);
            throw je;
        }
    }

    /**
     * Order matches writeToParcel: status, poll interval, then the chirp parameters, which read
     * back as null if they were null when written.
     */
    public ParamsImpl(Parcel in) {
        this.status = in.readInt();
        this.pollInterval = in.readDouble();
        this.chirpParams = in.readParcelable(ChirpParamImpl.class.getClassLoader());
    }

    public int getStatus() {
        return status;
    }

    /**
     * May return null when the JSON had no usable chirp parameters.
     */
    public ChirpParams getChirpParams() {
        return chirpParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Params: status "+ status +" pollintervall "+ pollInterval + "chirpparams "+chirpParams;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(status);
        dest.writeDouble(pollInterval);
        dest.writeParcelable(chirpParams, i);
    }

}
