/*
 * Snapshot of one pack row, built either from a database Cursor or from a Parcel. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, or every later
 * value shifts.
 */
package com.evlevan.remixlive.objects;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class PackWrapperInfo implements Parcelable{

	public long packId;
	public String name;
	public float bpm;
	public float bpmRef;
	public float quantize;
	public float drumQuantize;
	public String artworkPath;
	public int keyId;
	public String productId;
	public boolean isFromUser;

	public PackWrapperInfo(Cursor cursor){
		packId = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("displayName"));
		bpm = cursor.getFloat(cursor.getColumnIndex("bpm"));
		bpmRef = cursor.getFloat(cursor.getColumnIndex("bpmRef"));
		quantize = cursor.getFloat(cursor.getColumnIndex("quantize"));
		drumQuantize = cursor.getFloat(cursor.getColumnIndex("drumQuantize"));
		// The artwork path comes from the "artworkId" column.
		artworkPath = cursor.getString(cursor.getColumnIndex("artworkId"));
		keyId = cursor.getInt(cursor.getColumnIndex("keyId"));
		productId = cursor.getString(cursor.getColumnIndex("productId"));
		// Any nonzero stored value counts as a user pack.
		isFromUser = cursor.getInt(cursor.getColumnIndex("isUser")) == 0 ? false : true;

	}

	protected PackWrapperInfo(Parcel in) {
		packId = in.readLong();
		name = in.readString();
		bpm = in.readFloat();
		bpmRef = in.readFloat();
		quantize = in.readFloat();
		drumQuantize = in.readFloat();
		artworkPath = in.readString();
		keyId = in.readInt();
		productId = in.readString();
		// Parcel has no boolean writer used here, so the flag travels as one byte, 1 or 0.
		isFromUser = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(packId);
		dest.writeString(name);
		dest.writeFloat(bpm);
		dest.writeFloat(bpmRef);
		dest.writeFloat(quantize);
		dest.writeFloat(drumQuantize);
		dest.writeString(artworkPath);
		dest.writeInt(keyId);
		dest.writeString(productId);
		dest.writeByte((byte) (isFromUser ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PackWrapperInfo> CREATOR = new Creator<PackWrapperInfo>() {
		@Override
		public PackWrapperInfo createFromParcel(Parcel in) {
			return new PackWrapperInfo(in);
		}

		@Override
		public PackWrapperInfo[] newArray(int size) {
			return new PackWrapperInfo[size];
		}
	};
}
