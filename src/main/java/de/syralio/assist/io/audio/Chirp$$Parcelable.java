/*
 * Carries a ChirpPulse across an Android Parcel. A marker int (-1 for null, 1 otherwise) is
 * followed by the start frequency, end frequency and pulse duration as doubles and the interval as
 * a long. The Parcel constructor, reached through CREATOR, rebuilds the pulse through its
 * four-argument constructor, so only these four values survive the trip.
 */
package de.syralio.assist.io.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class Chirp$$Parcelable implements Parcelable, ParcelWrapper<ChirpPulse> {

		private ChirpPulse chirp;

		public static final Creator<Chirp$$Parcelable> CREATOR = new Creator<Chirp$$Parcelable>() {
			@Override
			public Chirp$$Parcelable createFromParcel(Parcel parcel) {
				return new Chirp$$Parcelable(parcel);
			}

			@Override
			public Chirp$$Parcelable[] newArray(int size) {
				return new Chirp$$Parcelable[size];
			}
		};

		public Chirp$$Parcelable(Parcel parcel) {
				chirp = parcel.readInt() == -1
                        ? null : readChirp(parcel);
		}

		/**
		 * Reads must mirror writeChirp's order and types; here the interval is a long, unlike the
		 * double interval of AudioSignalImpl.
		 */
		private ChirpPulse readChirp(Parcel parcel) {
		    double startFreq$$0 = parcel.readDouble();
		    double endFreq$$0 = parcel.readDouble();
		    double pulseDuration$$0 = parcel.readDouble();
		    long interval$$0 = parcel.readLong();
		    ChirpPulse chirp = new ChirpPulse(startFreq$$0, endFreq$$0, pulseDuration$$0, interval$$0);
            return chirp;
		}

		public Chirp$$Parcelable(ChirpPulse chirp) {
				this.chirp = chirp;
		}

		@Override
		public int describeContents() {
				return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
        if (chirp == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeChirp(chirp, parcel, flags);
        }
        }

		private void writeChirp(ChirpPulse chirp, Parcel parcel, int flags) {
            parcel.writeDouble(chirp.startFreq);
            parcel.writeDouble(chirp.endFreq);
            parcel.writeDouble(chirp.pulseDuration);
            parcel.writeLong(chirp.interval);
		}

		@Override
		public ChirpPulse getParcel() {
				return chirp;
		}


}
