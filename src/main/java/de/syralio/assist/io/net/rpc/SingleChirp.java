/*
 * Gives SingleChirpParamsImpl a Parcelable.Creator so that parcels rebuild SingleChirp objects,
 * and lets this package build one from JSON.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import de.syralio.assist.io.net.rpc.result.SingleChirpParamsImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleChirp extends SingleChirpParamsImpl {

	private SingleChirp(Parcel in) {
		super(in);
	}

	SingleChirp(JSONObject object) throws JSONException {
		super(object);
	}

	/**
	 * The raw Creator's Object-typed methods forward to the typed helpers, so unparceling yields
	 * SingleChirp instances and SingleChirp arrays.
	 */
	public static final Parcelable.Creator<SingleChirpParamsImpl> CREATOR = new Parcelable.Creator() {
		public SingleChirp createFromParcelImpl(Parcel in) {
			return new SingleChirp(in);
		}

		public SingleChirp[] newArrayImpl(int size) {
			return new SingleChirp[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return createFromParcelImpl(source);
		}

		@Override
		public Object[] newArray(int size) {
			return newArrayImpl(size);
		}
	};
}
