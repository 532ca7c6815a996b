/*
 * Chirp parameters (length, start and end frequency, interval, modulation type and nested
 * modulation parameters) read from JSON or a Parcel. Parsing never throws: the outer fields are
 * read in a fixed order and the first missing or malformed one stops the rest, leaving them at
 * zero. A failure in the nested modulation object only leaves modulationParams null. matches
 * compares two parameter sets on five scalar fields.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.ModulationParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ChirpParamImpl implements de.syralio.assist.data.ChirpParams {

    public static final Parcelable.Creator<de.syralio.assist.data.ChirpParams> CREATOR = new Parcelable.Creator<de.syralio.assist.data.ChirpParams>() {

        @Override
        public de.syralio.assist.data.ChirpParams createFromParcel(Parcel in) {
            return new ChirpParamImpl(in);
        }

        @Override
        public de.syralio.assist.data.ChirpParams[] newArray(int size) {
            return new ChirpParamImpl[size];
        }
    };
    private double length;
    private int frequencyBegin;
    private int frequencyEnd;
    private double interval;
    private int modulation;
    private ModulationParams modulationParams;

    public ChirpParamImpl(JSONObject json) {
        try {
            // Example: if "interval" is missing, length and both frequencies are set, interval and
            // modulation stay 0, and modulationParams stays null because the nested parse is never
            // reached.
            this.length = json.getDouble("length");
            this.frequencyBegin = json.getInt("frequencyBegin");
            this.frequencyEnd = json.getInt("frequencyEnd");
            this.interval = json.getDouble("interval");
            this.modulation = json.getInt("modulation");
            try {
                // Caught separately so a missing or broken "modulationParams" object does not
                // discard the five scalar fields already read.
                this.modulationParams = new ModulationParamImpl(json.getJSONObject("modulationParams"));
            } catch (JSONException je) {
                Log.e(getClass().getCanonicalName(), "Could not parse chirp params: " + json, je);
            }
        } catch (JSONException je) {
            Log.e(getClass().getCanonicalName(), "Could not parse Chirpparamimpl: " + json, je);
        }
    }

    public ChirpParamImpl(Parcel in) {
        this.length = in.readDouble();
        this.frequencyBegin = in.readInt();
        this.frequencyEnd = in.readInt();
        this.interval = in.readDouble();
        this.modulation = in.readInt();
        // Read order matches writeToParcel field by field; a modulationParams written as null
        // comes back as null.
        this.modulationParams = in.readParcelable(ModulationParams.class.getClassLoader());
    }

    @Override
    public double getLength() {
        return length;
    }

    @Override
    public int getFrequencyBegin() {
        return frequencyBegin;
    }

    @Override
    public int getFrequencyEnd() {
        return frequencyEnd;
    }

    @Override
    public double getInterval() {
        return interval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getModulation() {
        return modulation;
    }

    @Override
    public ModulationParams getModulationParams() {
        return modulationParams;
    }

    @Override
    public String toString() {
        // Leaves out the nested modulation parameters.
        return "ChirpParamImpl: length " + length + " frequencyStart " + frequencyBegin + " " +
                "frequencyEnd " + frequencyEnd + " interval " + interval + " modulation " + modulation;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeDouble(length);
        dest.writeInt(frequencyBegin);
        dest.writeInt(frequencyEnd);
        dest.writeDouble(interval);
        dest.writeInt(modulation);
        // modulationParams may be null here when its JSON was unreadable; writeParcelable accepts
        // null.
        dest.writeParcelable(modulationParams, i);
    }

    /**
     * Null gives false. The doubles are compared with exact ==, and the modulation type must match
     * as well.
     */
    @Override
    public boolean matches(ChirpParams param) {
        // modulationParams is not compared, so two sets that differ only in their nested
        // modulation parameters still match.
        return (param == null) ? false : (param.getFrequencyBegin() == frequencyBegin &&
                param.getFrequencyEnd() == frequencyEnd &&
                param.getLength() == length &&
                param.getInterval() == interval &&
                param.getModulation() == modulation);
    }
}
