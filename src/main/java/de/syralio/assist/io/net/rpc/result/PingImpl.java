/*
 * Holds a ping reply as a slot ID and a status code. The values come from the JSON keys "slotID"
 * and "status" or from a Parcel, and are written back as two ints.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.Ping;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representative class for ping result.
 */
public class PingImpl implements Ping {

    public static final Parcelable.Creator<Ping> CREATOR = new Parcelable.Creator<Ping>() {
        public Ping createFromParcel(Parcel in) {
            return new PingImpl(in);
        }

        public Ping[] newArray(int size) {
            return new PingImpl[size];
        }
    };
    private int slotId;
    private int status;

    /**
     * Reads in the order writeToParcel writes: slot ID, then status.
     */
    public PingImpl(Parcel in) {
        slotId = in.readInt();
        status = in.readInt();
    }

    public PingImpl(JSONObject response) {
        try {
            slotId = response.getInt("slotID");
            status = response.getInt("status");
        } catch (JSONException exception) {
            // rethrow never returns. The throw only tells the compiler that the constructor ends
            // here, while the original JSONException reaches the caller undeclared.
            throw rethrow(exception);
        }
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public int getSlotId() {
        return slotId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(slotId);
        dest.writeInt(status);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception is thrown as it is.
        throw (T) thrown;
    }
}
