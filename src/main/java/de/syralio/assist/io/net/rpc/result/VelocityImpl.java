/*
 * Holds a velocity vector x, y, z read from a JSON object or from a Parcel. readFromJSON can also
 * refill an existing instance, and writeToParcel writes the three doubles in the order the Parcel
 * constructor reads them.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Velocity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representative class for velocity.
 */
public class VelocityImpl implements Velocity {

    public static final Parcelable.Creator<Velocity> CREATOR = new Parcelable.Creator<Velocity>() {
        public Velocity createFromParcel(Parcel in) {
            return new VelocityImpl(in);
        }

        public Velocity[] newArray(int size) {
            return new VelocityImpl[size];
        }
    };
    private double x;
    private double y;
    private double z;

    public VelocityImpl(Parcel in) {
        this.x = in.readDouble();
        this.y = in.readDouble();
        this.z = in.readDouble();
    }

    public VelocityImpl(JSONObject object) throws JSONException {
        readFromJSON(object);
    }

    public void readFromJSON(JSONObject velocityObject) throws JSONException {
        try {
            // Fields are set one by one, so when a later key is missing on a refill, the earlier
            // components already hold the new values while the rest keep the old ones.
            this.x = velocityObject.getDouble("x");
            this.y = velocityObject.getDouble("y");
            this.z = velocityObject.getDouble("z");
        } catch (JSONException exception) {
            // The failing JSON is logged in full before the exception is rethrown to the caller.
            Log.e(this.getClass().getCanonicalName(), "Could not parse velocity: "
                    + velocityObject, exception);
            throw exception;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "velocity (" + x + ", " + y + ", " + z + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeDouble(this.z);
    }

}
