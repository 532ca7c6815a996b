/*
 * Carries an AudioSignalImpl across an Android Parcel. writeToParcel writes a leading 1, or -1 for
 * null, and then the signal's fields in a fixed order. The Parcel constructor, reached through
 * CREATOR, reads the marker and then the same fields in the same order. The private fields
 * lastLoops and lastLoopsDelay are read and written by reflection through InjectionUtil.
 */
package de.syralio.assist.io.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;

public class AudioSignalImpl$$Parcelable implements Parcelable, ParcelWrapper<AudioSignalImpl> {

		private AudioSignalImpl impl;

    	public static final Parcelable.Creator<AudioSignalImpl$$Parcelable> CREATOR = new Parcelable.Creator<AudioSignalImpl$$Parcelable>() {
			@Override
			public AudioSignalImpl$$Parcelable createFromParcel(Parcel parcel) {
				return new AudioSignalImpl$$Parcelable(parcel);
			}

			@Override
			public AudioSignalImpl$$Parcelable[] newArray(int size) {
				return new AudioSignalImpl$$Parcelable[size];
			}
		};

		/**
		 * A leading -1 means a null signal was written; any other marker is followed by the
		 * fields.
		 */
		public AudioSignalImpl$$Parcelable(Parcel parcel) {
				impl = parcel.readInt() == -1
                        ? null : readFromParcel(parcel);
		}

		/**
		 * The four-argument constructor already runs init and create with the default gold-code
		 * settings, building samples and an AudioTrack. The values read after it only overwrite
		 * stored fields and do not rebuild the samples. Each read must follow writeImpl's order
		 * exactly, since a Parcel holds no field names and one misplaced read shifts every later
		 * value.
		 */
		private AudioSignalImpl readFromParcel(Parcel parcel) {
		    double initialFrequency$$0 = parcel.readDouble();
		    double finalFrequency$$0 = parcel.readDouble();
		    double pulseDuration$$0 = parcel.readDouble();
		    double interval$$0 = parcel.readDouble();
		    AudioSignalImpl audioSignalImpl = new AudioSignalImpl(initialFrequency$$0, finalFrequency$$0, pulseDuration$$0, interval$$0);
            audioSignalImpl.offsetGoldcode = parcel.readDouble();
            audioSignalImpl.phaseIntermediate = parcel.readInt();
            // Booleans travel as ints: 1 reads as true, any other value as false.
            audioSignalImpl.initialized = parcel.readInt() == 1;
            InjectionUtil.setField(AudioSignalImpl.class, audioSignalImpl, "lastLoops", parcel.readInt());
            audioSignalImpl.bufferSize = parcel.readInt();
            InjectionUtil.setField(AudioSignalImpl.class, audioSignalImpl, "lastLoopsDelay", parcel.readInt());
            audioSignalImpl.bitsequence = parcel.readString();
            audioSignalImpl.frequencyGoldcode = parcel.readDouble();
            audioSignalImpl.goldCodeEnabled = parcel.readInt() == 1;
            audioSignalImpl.phasePerBit = parcel.readInt();
            return audioSignalImpl;
		}

		public AudioSignalImpl$$Parcelable(AudioSignalImpl impl) {
				this.impl = impl;
		}

		@Override
		public int describeContents() {
				return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
        if (impl == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeImpl(impl, parcel, flags);
        }
        }

		/**
		 * This order is the wire format: the four constructor values first, then the remaining
		 * fields, mirroring readFromParcel.
		 */
		private void writeImpl(AudioSignalImpl audioSignalImpl, Parcel parcel, int flags) {
            parcel.writeDouble(audioSignalImpl.initialFrequency);
            parcel.writeDouble(audioSignalImpl.finalFrequency);
            parcel.writeDouble(audioSignalImpl.pulseDuration);
            parcel.writeDouble(audioSignalImpl.interval);
            parcel.writeDouble(audioSignalImpl.offsetGoldcode);
            parcel.writeInt(audioSignalImpl.phaseIntermediate);
            parcel.writeInt(audioSignalImpl.initialized ? 1 : 0);
            parcel.writeInt(InjectionUtil.getField(int.class, AudioSignalImpl.class, audioSignalImpl, "lastLoops"));
            parcel.writeInt(audioSignalImpl.bufferSize);
            parcel.writeInt(InjectionUtil.getField(int.class, AudioSignalImpl.class, audioSignalImpl, "lastLoopsDelay"));
            parcel.writeString(audioSignalImpl.bitsequence);
            parcel.writeDouble(audioSignalImpl.frequencyGoldcode);
            parcel.writeInt(audioSignalImpl.goldCodeEnabled ? 1 : 0);
            parcel.writeInt(audioSignalImpl.phasePerBit);
		}

		@Override
		public AudioSignalImpl getParcel() {
				return impl;
		}


}
