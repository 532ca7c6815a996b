/*
 * Carries a GoldCode across an Android Parcel. It writes -1 for a null code; otherwise it writes 1
 * followed by the frequency, phase, duration, delay and code string. Reading rebuilds the object
 * through its five-argument constructor, so only those five values are carried.
 */
package de.syralio.assist.io.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class GoldCode$$Parcelable implements Parcelable, ParcelWrapper<de.syralio.assist.io.audio.GoldCode> {

		private GoldCode goldCode;

		public static final Creator<GoldCode$$Parcelable> CREATOR = new Creator<GoldCode$$Parcelable>() {
			@Override
			public GoldCode$$Parcelable createFromParcel(Parcel parcel) {
				return new GoldCode$$Parcelable(parcel);
			}

			@Override
			public GoldCode$$Parcelable[] newArray(int size) {
				return new GoldCode$$Parcelable[size];
			}
		};

		public GoldCode$$Parcelable(Parcel parcel) {
				goldCode = parcel.readInt() == -1
                        ? null : readGoldCode(parcel);
		}

		/**
		 * The types run double, int, double, long, String. Each read must match writeGoldCode's
		 * write of the same type at the same position, since a Parcel stores no field names and
		 * one mismatch shifts every later value.
		 */
		private GoldCode readGoldCode(Parcel parcel) {
		    double frequency$$0 = parcel.readDouble();
		    int phase$$0 = parcel.readInt();
		    double duration$$0 = parcel.readDouble();
		    long delay$$0 = parcel.readLong();
		    String code$$0 = parcel.readString();
		    GoldCode goldCode = new GoldCode(frequency$$0, phase$$0, duration$$0, delay$$0, code$$0);
            return goldCode;
		}

		public GoldCode$$Parcelable(GoldCode goldCode) {
				this.goldCode = goldCode;
		}

		@Override
		public int describeContents() {
				return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
        if (goldCode == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeGoldCode(goldCode, parcel, flags);
        }
        }

		private void writeGoldCode(GoldCode goldCode, Parcel parcel, int flags) {
            parcel.writeDouble(goldCode.frequency);
            parcel.writeInt(goldCode.phase);
            parcel.writeDouble(goldCode.duration);
            parcel.writeLong(goldCode.delay);
            parcel.writeString(goldCode.code);
		}

		@Override
		public GoldCode getParcel() {
				return goldCode;
		}


}
