/*
 * A Parcelable snapshot of one mixer column: level, filter, three EQ bands, effect type and its
 * X/Y parameters, lock, mute, solo and colour id. The parcel constructor must read the fields in
 * the same order and with the same types that writeToParcel writes them, or every field after a
 * mismatch is read wrongly.
 */
package com.evlevan.remixlive.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlevan.remixlive.nativeInterface.RLEngine;

public final class TrackWrapperInfo implements Parcelable {

	public long id;
	public float volumeLevel;
	public float filterLevel;
	public float eqLow;
	public float eqMid;
	public float eqHigh;
	public float fxParamX;
	public float fxParamY;
	/**
	 * The effect type defaults to NONE, so a fresh object never holds a null effect type.
	 */
	public RLEngine.Fx_Type fxType = RLEngine.Fx_Type.NONE;
	public boolean fxLock;
	public boolean isMuted;
	public boolean isSolo;
	/**
	 * This matches the colorId default of -1 in samplePackColumns.
	 */
	public int colorId = -1;

	public TrackWrapperInfo() {
	}

	protected TrackWrapperInfo(Parcel in) {
		id = in.readLong();
		volumeLevel = in.readFloat();
		filterLevel = in.readFloat();
		eqLow = in.readFloat();
		eqMid = in.readFloat();
		eqHigh = in.readFloat();
		fxParamX = in.readFloat();
		fxParamY = in.readFloat();
		// The effect type travels as its ordinal and is read back by indexing values(). Writer and
		// reader must therefore share the same enum order, and an ordinal out of range throws.
		fxType = RLEngine.Fx_Type.values()[in.readInt()];
		// Each boolean is a single byte, and any nonzero byte reads as true.
		fxLock = in.readByte() != 0;
		isMuted = in.readByte() != 0;
		isSolo = in.readByte() != 0;
		colorId = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeFloat(volumeLevel);
		dest.writeFloat(filterLevel);
		dest.writeFloat(eqLow);
		dest.writeFloat(eqMid);
		dest.writeFloat(eqHigh);
		dest.writeFloat(fxParamX);
		dest.writeFloat(fxParamY);
		dest.writeInt(fxType.ordinal());
		dest.writeByte((byte) (fxLock ? 1 : 0));
		dest.writeByte((byte) (isMuted ? 1 : 0));
		dest.writeByte((byte) (isSolo ? 1 : 0));
		dest.writeInt(colorId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TrackWrapperInfo> CREATOR = new Creator<TrackWrapperInfo>() {
		@Override
		public TrackWrapperInfo createFromParcel(Parcel in) {
			return new TrackWrapperInfo(in);
		}

		@Override
		public TrackWrapperInfo[] newArray(int size) {
			return new TrackWrapperInfo[size];
		}
	};
}
