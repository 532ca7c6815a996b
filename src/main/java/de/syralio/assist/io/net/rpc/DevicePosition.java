/*
 * Position RPC result that extends PositionImpl with sender and velocity fields and carries them
 * through Parcel serialization after the base fields. writeToParcel and the Parcel constructor
 * must keep the same order: userID, cellID, userGUID, locationID, then the three velocity
 * components. Positions compare by their time.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.syralio.assist.data.Position;
import de.syralio.assist.io.net.rpc.result.PositionImpl;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device Position JSONRPCResponse
 */
public class DevicePosition extends PositionImpl {

  public static final Parcelable.Creator<PositionImpl> CREATOR = new Parcelable.Creator<PositionImpl>() {

    public DevicePosition createFromParcelImpl(Parcel parcel) {
      return new DevicePosition(parcel);
    }

    public DevicePosition[] newArrayImpl(int size) {
      return new DevicePosition[size];
    }

    @Override
    public PositionImpl[] newArray(int size) {
      return newArrayImpl(size);
    }

    @Override
    public PositionImpl createFromParcel(Parcel parcel) {
      return createFromParcelImpl(parcel);
    }
  };

  private String userID;
  private String cellID;
  private int userGUID;
  private long locationID;
  private double velocityX;
  private double velocityY;
  private double velocityZ;

  /**
   * Base fields come first because writeToParcel writes them first; changing the order on either
   * side would shift every value read.
   */
  private DevicePosition(Parcel parcel) {
    super(parcel);
    userID = parcel.readString();
    cellID = parcel.readString();
    userGUID = parcel.readInt();
    locationID = parcel.readLong();
    velocityX = parcel.readDouble();
    velocityY = parcel.readDouble();
    velocityZ = parcel.readDouble();
  }

  /**
   * Reads the sender GUID and the three velocity components. Any missing or non-numeric key is
   * logged with the whole object and then rethrown.
   */
  private void getLocationFromJSON(JSONObject jsonObject) throws JSONException {
    try {
      this.userGUID = jsonObject.getInt("senderGUID");

      this.velocityX = jsonObject.getDouble("velocityX");
      this.velocityY = jsonObject.getDouble("velocityY");
      this.velocityZ = jsonObject.getDouble("velocityZ");

    } catch (JSONException e) {
      Log.e(this.getClass().getCanonicalName(), "Could not parse location: " + jsonObject, e);
      throw e;
    }
  }

  @Override
  public int compareTo(@NotNull Position position) {
    // Later times compare greater than earlier ones, and equal times are equal.
    return Double.compare(getTime(), position.getTime());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return "sender " + userGUID + " at " +
            super.toString() +
            "with velocity (" + velocityX + ", " + velocityY + ", " + velocityZ + ")";
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
    parcel.writeString(userID);
    parcel.writeString(cellID);
    parcel.writeInt(userGUID);
    parcel.writeLong(locationID);
    parcel.writeDouble(velocityX);
    parcel.writeDouble(velocityY);
    parcel.writeDouble(velocityZ);
  }
}
