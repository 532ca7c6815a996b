/*
 * Holds single chirp parameters: a status code, an interval and a count. They are parsed from the
 * JSON keys "status", "interval" and "count" or read from a Parcel, and written back to a Parcel
 * in the same field order.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.SingleChirpParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representative class for single chirp parameters.
 */
public class SingleChirpParamsImpl implements SingleChirpParams {

    public static final Parcelable.Creator<SingleChirpParams> CREATOR = new Parcelable.Creator<SingleChirpParams>() {

        @Override
        public SingleChirpParams createFromParcel(Parcel in) {
            return new SingleChirpParamsImpl(in);
        }

        @Override
        public SingleChirpParams[] newArray(int size) {
            return new SingleChirpParamsImpl[size];
        }
    };
    private int status;
    private double interval;
    private int count;

    /**
     * Reads int, double, int in the order writeToParcel writes them; changing one side alone
     * misaligns every later field.
     */
    public SingleChirpParamsImpl(Parcel in) {
        this.status = in.readInt();
        this.interval = in.readDouble();
        this.count = in.readInt();
    }

    public SingleChirpParamsImpl(JSONObject object) throws JSONException {
        try {
            this.status = object.getInt("status");
            this.interval = object.getDouble("interval");
            this.count = object.getInt("count");
        } catch (JSONException exception) {
            // All three keys are required. A missing or non-numeric value is logged with the whole
            // JSON object and rethrown, so no half-filled instance is returned.
            Log.e(this.getClass().getCanonicalName(), "Could not parse single chirp params: "
                    + object, exception);
            throw exception;
        }
    }

    @Override
    public double getInterval() {
        return interval;
    }

    @Override
    public int getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "SingleChirpParams ( status " + status + ", interval " + interval +
                ", count " + count + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeDouble(this.interval);
        dest.writeInt(this.count);
    }
}
