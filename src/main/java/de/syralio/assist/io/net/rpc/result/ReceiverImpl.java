/*
 * Pairs a receiver ID string with a Position, built from JSON or from a Parcel. Equality and
 * hashing use the ID alone, while compareTo orders by ID and then by location.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.Receiver;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representative class for receivers. This class also covers the
 * receiver position using PositionImpl.
 */
public class ReceiverImpl implements Receiver {
    public static final Parcelable.Creator<Receiver> CREATOR = new Parcelable.Creator<Receiver>() {
        public Receiver createFromParcel(Parcel in) {
            return new ReceiverImpl(in);
        }

        public Receiver[] newArray(int size) {
            return new ReceiverImpl[size];
        }
    };
    private String receiverID;
    private Position location;

    public ReceiverImpl(Parcel in) {
        this.receiverID = in.readString();
        // The location is read back as whatever Parcelable type writeToParcel stored, using the
        // class loader of Position.
        this.location = in.readParcelable(Position.class.getClassLoader());
    }

    public ReceiverImpl(String receiverID, JSONObject object) throws JSONException {
        this.receiverID = receiverID;
        // The position is parsed from the same JSON object, so x, y and z sit beside the receiver
        // data rather than in a nested object.
        this.location = new PositionImpl(object);
    }

    /**
     * Constructor that reads the receiver ID and the position from the JSON object.
     *
     * @param object contains the receiver data.
     */
    public ReceiverImpl(JSONObject object) throws JSONException {
        // Fails with a JSONException when "receiverID" is missing, before any position is parsed.
        this.receiverID = object.getString("receiverID");
        this.location = new PositionImpl(object);
    }

    @Override
    public boolean equals(Object o) {
        // Only the IDs are compared, so two receivers with the same ID but different locations are
        // equal.
        ReceiverImpl receiver = (ReceiverImpl) o;
        return this.receiverID.equals(receiver.getReceiverID());
    }

    /**
     * Follows equals: receivers with the same ID hash alike.
     */
    @Override
    public int hashCode() {
        return receiverID.hashCode();
    }

    @Override
    public int compareTo(@NotNull Receiver other) {
        int receiverIDDifference = this.getReceiverID().compareTo(other.getReceiverID());
        if (receiverIDDifference == 0) {
            // Equal IDs fall back to the location order. For a PositionImpl location, that is
            // distance from the origin, then time.
            return getLocation().compareTo(other.getLocation());
        } else {
            return receiverIDDifference;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Position getLocation() {
        return location;
    }

    @Override
    public String getReceiverID() {
        return receiverID;
    }

    public void setPosition(Position position) {
        // Replaces the location in place; equals and hashCode are unaffected because they use only
        // the ID.
        this.location = position;
    }

    @Override
    public String toString() {
        return receiverID + " at " + "(" + location + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.receiverID);
        dest.writeParcelable(this.location, flags);
    }
}
