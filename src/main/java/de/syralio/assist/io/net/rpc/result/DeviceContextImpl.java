/*
 * Device context made of a status code, an optional belief and an optional extension object,
 * filled from JSON via parseFrom or read back from a Parcel. Status is required, so parseFrom logs
 * and rethrows when it is missing; belief and extension are set only when their keys exist. Only
 * status and belief pass through the parcel.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceContextImpl
        implements DeviceContext {

    public static final Creator<DeviceContext> CREATOR = new Parcelable.Creator<DeviceContext>() {
        public DeviceContext[] newArray(int size) {
            return new DeviceContextImpl[size];
        }

        public DeviceContext createFromParcel(Parcel source) {
            return new DeviceContextImpl(source);
        }
    };
    private BeliefImpl belief;
    private int status;
    private JSONObject extension;

    /**
     * Leaves status 0 and belief null, so isValid is true and getPosition is null until parseFrom
     * is called.
     */
    public DeviceContextImpl() {
    }

    public DeviceContextImpl(JSONObject json) throws JSONException {
        parseFrom(json);
    }

    /**
     * Order matches writeToParcel, status then belief; extension is not in the parcel and stays
     * null.
     */
    public DeviceContextImpl(Parcel in) {
        this.status = in.readInt();
        this.belief = in.readParcelable(BeliefImpl.class.getClassLoader());
    }

    public int compareStatus(@NotNull DeviceContext that) {
        return -1;
    }

    /**
     * Returns this so a bare instance can be built and filled in one expression; fields set before
     * an exception keep their new values.
     */
    public DeviceContextImpl parseFrom(JSONObject json) throws JSONException {
        try {
            this.status = (json.getInt("status"));
            if (json.has("belief"))
                if (json.getJSONObject("belief") != null)
                    this.belief = new BeliefImpl(json.getJSONObject("belief"));
            if (json.has("extension"))
                if (json.getJSONObject("extension") != null)
                    this.extension = json.getJSONObject("extension");
        } catch (JSONException e) {
            Log.e(getClass().getCanonicalName(), "Could not parse context: " + json, e);
            throw e;
        }
        return this;
    }

    public JSONObject getExtension(){
        return extension;
    }

    @Override
    public int compareTo(@NotNull Object that) {
        // Throws ClassCastException when given anything that is not a DeviceContext.
        return compareStatus((DeviceContext) that);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public BeliefImpl getBelief() {
        return this.belief;
    }

    @Override
    public Position getPosition() {
        // Reaches into the belief and yields null instead of failing when no belief was parsed.
        if (this.belief != null)
            return this.belief.getPosition();
        return null;
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    @Override
    public boolean isValid() {
        return (getStatus() == 0);
    }

    @Override
    public String toString() {
        return "context ( status " + status + ", " + belief + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(status);
        dest.writeParcelable(belief, i);
    }

}
