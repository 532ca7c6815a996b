/*
 * Holds one belief about a tracked object: position, velocity, belief time, a muted flag, last
 * heard time and a raw received JSON object. It is built either from a JSON object, where every
 * key is optional and absent keys leave Java defaults, or from a Parcel written by writeToParcel.
 * The received object travels through the parcel as JSON text and is parsed back on reading.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Belief;

import org.json.JSONException;
import org.json.JSONObject;

public class BeliefImpl implements Belief {

    private static final String JSON_KEY_VELOCITY = "velocity";
    private static final String JSON_KEY_POSITION = "position";
    private static final String JSON_KEY_BELIEFTIME = "beliefTime";
    private static final String JSON_KEY_MUTED = "muted";
    private static final String JSON_KEY_LASTHEARDTIME = "lastHeardTime";
    private static final String JSON_KEY_RECEIVED = "received";

    public static final Parcelable.Creator<Belief> CREATOR = new Parcelable.Creator<Belief>() {

        @Override
        public Belief createFromParcel(Parcel in) {
            return new BeliefImpl(in);
        }

        @Override
        public Belief[] newArray(int size) {
            return new BeliefImpl[size];
        }
    };

    private PositionImpl position;
    private VelocityImpl velocity;
    private double beliefTime;
    private boolean muted;
    private double lastHeardTime;
    private JSONObject received;

    /**
     * A malformed value under a present key, such as a non-object velocity, is logged together
     * with the whole JSON and rethrown, so the caller gets an exception instead of a belief.
     */
    public BeliefImpl(JSONObject json) throws JSONException {
        try {
            if (json.has(JSON_KEY_VELOCITY))
                this.velocity = new VelocityImpl(json.getJSONObject(JSON_KEY_VELOCITY));
            if (json.has(JSON_KEY_POSITION))
                this.position = new PositionImpl(json.getJSONObject(JSON_KEY_POSITION));
            if (json.has(JSON_KEY_BELIEFTIME))
                this.beliefTime = json.getDouble(JSON_KEY_BELIEFTIME);
            // Only the integer 1 means muted; 0, 2 or -1 all give false.
            if (json.has(JSON_KEY_MUTED))
                this.muted = json.getInt(JSON_KEY_MUTED) == 1;
            if (json.has(JSON_KEY_LASTHEARDTIME))
                this.lastHeardTime = json.getDouble(JSON_KEY_LASTHEARDTIME);
            if (json.has(JSON_KEY_RECEIVED))
                if (json.getJSONObject(JSON_KEY_RECEIVED) != null)
                    this.received = json.getJSONObject(JSON_KEY_RECEIVED);
        } catch (JSONException je) {
            Log.e(getClass().getCanonicalName(), "Could not parse belief: " + json, je);
            throw je;
        }

    }

    /**
     * Order must match writeToParcel: position, velocity, beliefTime, muted as an int,
     * lastHeardTime, then the LOS as text.
     */
    public BeliefImpl(Parcel in) {
        position = in.readParcelable(PositionImpl.class.getClassLoader());
        velocity = in.readParcelable(VelocityImpl.class.getClassLoader());
        beliefTime = in.readDouble();
        muted = in.readInt() == 1;
        lastHeardTime = in.readDouble();
        String los = in.readString();
        try {
            // A null string stands for an absent received object and maps back to null.
            received = los == null ? null : new JSONObject(los);
        } catch (JSONException e) {
            // On unreadable text the belief is kept with received left null, so one bad field does
            // not fail the whole read.
            Log.e(getClass().getCanonicalName(), "Could not read LOS: " + los, e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getBeliefTime() {
        return beliefTime;
    }

    /**
     * Returns the object parsed from the "received" key, or null when that key was absent.
     */
    public JSONObject getLOS() {
        return received;
    }

    public double getLastHeardTime() {
        return lastHeardTime;
    }

    public boolean getMuted() {
        return muted;
    }

    @Override
    public PositionImpl getPosition() {
        return position;
    }

    @Override
    public VelocityImpl getVelocity() {
        return velocity;
    }

    @Override
    public String toString() {
        return "belief ( " + position + ", " + velocity + " " +
                "belieftime " + beliefTime + " muted " + ((muted) ? "true" : "false") + " " +
                "lastheardtime " + lastHeardTime + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeParcelable(position, i);
        dest.writeParcelable(velocity, i);
        dest.writeDouble(beliefTime);
        // Encoded as 1 or 0 because the read side tests for exactly 1.
        dest.writeInt(muted ? 1 : 0);
        dest.writeDouble(lastHeardTime);
        // Written as text so the parcel needs no JSON support; null stays null and the Parcel
        // constructor turns it back into null.
        dest.writeString(received == null ? null : received.toString());
    }

}
