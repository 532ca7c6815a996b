/*
 * Parcelable holder of a version number and a map of contexts, rebuilt only from a Parcel. The
 * map's values are read with the Belief class loader, and the wire order is the version int
 * followed by the map.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.AllContext;
import de.syralio.assist.data.Belief;

import java.util.HashMap;

public class AllContextsImpl implements AllContext {

    public static final Parcelable.Creator<AllContext> CREATOR = new Parcelable.Creator<AllContext>() {

        @Override
        public AllContext createFromParcel(Parcel in) {
            return new AllContextsImpl(in);
        }

        @Override
        public AllContext[] newArray(int size) {
            return new AllContextsImpl[size];
        }
    };

    private HashMap contexts = new HashMap();
    private int version;

    public AllContextsImpl(Parcel in) {
        version = in.readInt();
        contexts = in.readHashMap(Belief.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(version);
        // Must stay after the version int, matching the order the Parcel constructor reads.
        dest.writeMap(contexts);
    }

}
