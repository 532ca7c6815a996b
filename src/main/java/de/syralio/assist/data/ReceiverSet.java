/*
 * Wraps a HashSet of Receiver so it can be used as a Set and also written to a Parcel. Every Set
 * method delegates to the inner set. Parceling writes the elements as a typed array, and reading
 * rebuilds them with ReceiverImpl.CREATOR, so unparceled elements are ReceiverImpl instances
 * whatever Receiver type was written.
 */
package de.syralio.assist.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReceiverSet implements Set<Receiver>, Parcelable {

    /**
     * Duplicates are decided by Receiver's equals and hashCode.
     */
    private final Set<Receiver> receivers;

    /**
     * buffer is the initial HashSet capacity, not a size limit.
     */
    public ReceiverSet(int buffer) {
        receivers = new HashSet<>(buffer);
    }

    protected ReceiverSet(Parcel in) {
        // Elements that compare equal after reading collapse into one entry.
        this.receivers = toHashSet(Arrays.asList(in.createTypedArray(ReceiverImpl.CREATOR)));
    }

    private HashSet<Receiver> toHashSet(List<Receiver> list) {
        HashSet<Receiver> hashSet = new HashSet();
        for (Receiver receiver : list)
            hashSet.add(receiver);
        return hashSet;
    }

    // <editor-fold desc="Convenience methods">
    public boolean addReceiver(Receiver object) {
        // Returns false when an equal receiver is already present.
        return receivers.add(object);
    }
    // </editor-fold>

    // <editor-fold desc="Set implementation">
    @Override public boolean add(Receiver object) {
        // add goes through addReceiver, while addAll goes straight to the inner set without it.
        return addReceiver(object);
    }

    @Override public boolean addAll(@NonNull Collection<? extends Receiver> collection) {
        return receivers.addAll(collection);
    }

    @Override public void clear() {
        receivers.clear();
    }

    @Override public boolean contains(Object object) {
        return receivers.contains(object);
    }

    @Override public boolean containsAll(@NonNull Collection<?> collection) {
        return receivers.containsAll(collection);
    }

    @Override public boolean isEmpty() {
        return receivers.isEmpty();
    }

    @Override @NonNull public Iterator<Receiver> iterator() {
        return receivers.iterator();
    }

    @Override public boolean remove(Object object) {
        return receivers.remove(object);
    }

    @Override public boolean removeAll(@NonNull Collection<?> collection) {
        return receivers.removeAll(collection);
    }

    @Override public boolean retainAll(@NonNull Collection<?> collection) {
        return receivers.retainAll(collection);
    }

    @Override public int size() {
        return receivers.size();
    }

    @Override @NonNull public Object[] toArray() {
        return receivers.toArray();
    }

    @Override @NonNull public <T> T[] toArray(@NonNull T[] array) {
        return receivers.toArray(array);
    }
    // </editor-fold>

    // <editor-fold desc="Parcelable class implementation">
    @Override public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The array order follows HashSet iteration, so the parceled order is not stable between
        // runs.
        dest.writeTypedArray(receivers.toArray(new Receiver[receivers.size()]), flags);
    }

    /**
     * Parcelable requires this creator, which pairs with the Parcel constructor above.
     */
    public static final Creator<ReceiverSet> CREATOR = new Creator<ReceiverSet>() {
        @Override public ReceiverSet createFromParcel(Parcel in) {
            return new ReceiverSet(in);
        }

        @Override public ReceiverSet[] newArray(int size) {
            return new ReceiverSet[size];
        }
    };
    // </editor-fold>

}
