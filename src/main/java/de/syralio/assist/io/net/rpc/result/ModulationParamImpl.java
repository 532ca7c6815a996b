/*
 * Modulation parameters for a chirp: frequency, phases per bit, intermediate phases, offset and a
 * bit sequence. The JSON constructor never throws; it reads the keys in a fixed order and stops at
 * the first missing or malformed one. The Parcel form carries the same five fields in the same
 * order.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.data.ModulationParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ModulationParamImpl implements ModulationParams {

    public static final Creator<ModulationParams> CREATOR = new Creator<ModulationParams>() {
        @Override
        public ModulationParams createFromParcel(Parcel source) {
            return new ModulationParamImpl(source);
        }

        @Override
        public ModulationParams[] newArray(int size) {
            return new ModulationParamImpl[size];
        }
    };
    private int frequency;
    private int phasesPerBit;
    private int phasesIntermediate;
    private double offset;
    private String bitSequence;

    /**
     * Example: JSON lacking "offset" yields frequency, phasesPerBit and phasesIntermediate set,
     * offset 0.0 and bitSequence null.
     */
    public ModulationParamImpl(JSONObject json){

        try {
            frequency = json.getInt("frequency");
            phasesPerBit = json.getInt("phasesPerBit");
            phasesIntermediate = json.getInt("phasesIntermediate");
            offset = json.getDouble("offset");
            // getString turns a non-string value such as a number into its text rather than
            // failing.
            bitSequence = json.getString("bitSequence");
        } catch (JSONException e) {
            // Fields not yet parsed keep their defaults
        }

    }

    /**
     * Order must match writeToParcel: three ints, a double, then the string.
     */
    public ModulationParamImpl(Parcel in) {
        frequency = in.readInt();
        phasesPerBit = in.readInt();
        phasesIntermediate = in.readInt();
        offset = in.readDouble();
        bitSequence = in.readString();
    }


    @Override
    public int getFrequency() {
        return frequency;
    }

    @Override
    public int getPhasesPerBit() {
        return phasesPerBit;
    }

    @Override
    public int getPhasesIntermediate() {
        return phasesIntermediate;
    }

    @Override
    public double getOffset() {
        return offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getBitSequence() {
        return bitSequence;
    }

    @Override
    public String toString() {
        return "ModulationParamImpl: "+
                "frequency "+frequency+
                " phasesPerBit "+phasesPerBit+
                " phaseIntermediate "+phasesIntermediate+
                " offset "+offset+
                " bitSequence "+bitSequence;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(frequency);
        dest.writeInt(phasesPerBit);
        dest.writeInt(phasesIntermediate);
        dest.writeDouble(offset);
        // A null bitSequence, left by an early parse failure, is written and read back as null.
        dest.writeString(bitSequence);
    }
}
