/*
 * Holds a 3D position with an uncertainty sigma, a time that may be absent and a latest timestamp,
 * built from coordinates, from a JSON object or from a Parcel. JSON parsing goes through
 * initialize, which requires x, y and z and takes sigma, "t" and "latestTime" only when present.
 * Positions order by their distance from the origin and then by time. getTime fills an absent time
 * with 0.0 on first read, which also happens when the object is written to a Parcel.
 */
package de.syralio.assist.io.net.rpc.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Position;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representative class for localization result.
 */
public class PositionImpl implements Position {

    private static final String JSON_KEY_X = "x";
    private static final String JSON_KEY_Y = "y";
    private static final String JSON_KEY_Z = "z";
    private static final String JSON_KEY_SIGMA = "sigma";
    private static final String JSON_KEY_TIMESTAMP = "t";
    private static final String JSON_KEY_LATEST_TIMESTAMP = "latestTime";
    private static final double DEFAULT_SIGMA = 0.0;
    private static final double DEFAULT_LATEST_TIMESTAMP = 0.0;

    public static final Parcelable.Creator<Position> CREATOR = new Parcelable.Creator<Position>() {
        public Position createFromParcel(Parcel in) {
            return new PositionImpl(in);
        }

        public Position[] newArray(int size) {
            return new PositionImpl[size];
        }
    };

    private double x;
    private double y;
    private double z;
    private double latestTime;
    private double sigma;
    /**
     * Boxed so a position can lack a time; it stays null until set by setTime, by a "t" key or by
     * reading a Parcel.
     */
    private Double time;

    public PositionImpl(double x, double y, double z) {
        this.time = null;
        this.x = x;
        this.y = y;
        this.z = z;
        this.latestTime = DEFAULT_LATEST_TIMESTAMP;
        this.sigma = DEFAULT_SIGMA;
    }

    public PositionImpl(Parcel source) {
        // The Parcel order is time, x, y, z, latestTime, sigma and must match writeToParcel. A
        // time read here is never null, so a position written without one comes back with 0.0.
        this.time = source.readDouble();
        this.x = source.readDouble();
        this.y = source.readDouble();
        this.z = source.readDouble();
        this.latestTime = source.readDouble();
        this.sigma = source.readDouble();
    }

    public PositionImpl(JSONObject object) throws JSONException {
        this.time = null;
        initialize(object);
    }

    /**
     * Get length of 3D vector.
     *
     * @param position for length calculation.
     * @return length of the vector.
     */
    private double length(Position position) {
        return Math.sqrt(Math.pow(position.getX(), 2) + Math.pow(position.getY(), 2)
                + Math.pow(position.getZ(), 2));
    }

    /**
     * Orders by distance from the origin, and at equal distances by time. Without its own time this
     * position sorts first, and two positions without a time are equal. Calling o.getTime() on a
     * PositionImpl replaces its null time with 0.0.
     */
    @Override
    public int compareTo(@NotNull Position o) {
        // Example: (3, 4, 0) and (0, 0, 5) both have length 5, so the comparison falls through to
        // their times.
        int distance = Double.compare(length(this), length(o));
        if (distance == 0) {
            if (time == null) {
                return o instanceof PositionImpl && ((PositionImpl) o).time == null ? 0 : -1;
            } else {
                if (o.getTime() != null) {
                    return Double.compare(time, o.getTime());
                }
                else {
                    return 1;
                }
            }
        } else {
            return distance;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public double getLatestTimeStamp() {
        return latestTime;
    }

    @Override
    public double getSigma() {
        return sigma;
    }

    @Override
    public Double getTime() {
        if (time == null) {
            // Replaces the missing time for good, so later reads and compareTo see 0.0 instead of
            // null.
            time = 0.0;
            Log.e(this.getClass().getCanonicalName(), "time is null, set value to default (0)");
        }
        return time;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    /**
     * Initialize the position object using the received JSON object.
     *
     * @param object receiver or position JSON object.
     */
    public void initialize(JSONObject object) throws JSONException {
        try {
            // Fields are assigned one at a time, so if y or z is missing, x has already been
            // overwritten before the exception.
            this.x = object.getDouble(JSON_KEY_X);
            this.y = object.getDouble(JSON_KEY_Y);
            this.z = object.getDouble(JSON_KEY_Z);
            // Sigma and latestTime are reset before the optional keys, so reusing this object
            // drops their old values. Time is not reset and keeps its previous value when "t" is
            // absent.
            this.sigma = DEFAULT_SIGMA;
            this.latestTime = DEFAULT_LATEST_TIMESTAMP;
            if (object.has(JSON_KEY_SIGMA)) {
                this.sigma = object.getDouble(JSON_KEY_SIGMA);
            }
            if (object.has(JSON_KEY_TIMESTAMP)) {
                time = object.getDouble(JSON_KEY_TIMESTAMP);
            }
            if (object.has(JSON_KEY_LATEST_TIMESTAMP)) {
                latestTime = object.getDouble(JSON_KEY_LATEST_TIMESTAMP);
            }
        } catch (JSONException exception) {
            Log.e(this.getClass().getCanonicalName(), "Could not parse location: "
                    + object, exception);
            throw exception;
        }
    }

    /**
     * Multiplies only the coordinates; sigma and the times stay as they are. Example: scale 2
     * turns (1.5, -2, 0) into (3, -4, 0).
     */
    public void scale(int scale) {
        this.x *= scale;
        this.y *= scale;
        this.z *= scale;
    }

    public void setLatestTimeStamp(double latestTime) {
        this.latestTime = latestTime;
    }

    public void setSigma(double sigma) {
        this.sigma = sigma;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    public String toString() {
        return "position (" + x + ", " + y + ", " + z + " @ " + time + " sigma " +
                sigma + " latestTimeStamp " + latestTime + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses getTime rather than the field, so a missing time is written as 0.0 and this
        // object's own time is set to 0.0 as well.
        dest.writeDouble(getTime());
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeDouble(this.z);
        dest.writeDouble(this.latestTime);
        dest.writeDouble(this.sigma);
    }

}
