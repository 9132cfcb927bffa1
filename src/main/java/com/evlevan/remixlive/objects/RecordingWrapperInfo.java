/*
 * Snapshot of one recording row, built from a database Cursor, from a Parcel, or empty. The Parcel
 * constructor mirrors writeToParcel's field order, so any field added to one must be added at the
 * same position in the other.
 */
package com.evlevan.remixlive.objects;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class RecordingWrapperInfo implements Parcelable{

	public long recordingId;
	public String name;
	public String description;
	public String filePath;
	public double duration;
	public int bpm;
	public long dateAdded;
	public String arworkPath;
	public int size;

	/**
	 * Leaves every field at its Java default: 0 or null.
	 */
	public RecordingWrapperInfo(){
	}

	public RecordingWrapperInfo(Cursor cursor){

		recordingId = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		description = cursor.getString(cursor.getColumnIndex("description"));
		filePath = cursor.getString(cursor.getColumnIndex("filePath"));
		duration = cursor.getDouble(cursor.getColumnIndex("duration"));
		bpm = cursor.getInt(cursor.getColumnIndex("bpm"));
		// The "dateAdded" column is read with getInt and widened into the long field.
		dateAdded = cursor.getInt(cursor.getColumnIndex("dateAdded"));
		// The artwork path comes from the "artworkId" column.
		arworkPath = cursor.getString(cursor.getColumnIndex("artworkId"));
		size = cursor.getInt(cursor.getColumnIndex("size"));
	}

	/**
	 * Reads nine values in the order writeToParcel wrote them. dateAdded travels as a full long
	 * here.
	 */
	protected RecordingWrapperInfo(Parcel in) {
		recordingId = in.readLong();
		name = in.readString();
		description = in.readString();
		filePath = in.readString();
		duration = in.readDouble();
		bpm = in.readInt();
		dateAdded = in.readLong();
		arworkPath = in.readString();
		size = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(recordingId);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(filePath);
		dest.writeDouble(duration);
		dest.writeInt(bpm);
		dest.writeLong(dateAdded);
		dest.writeString(arworkPath);
		dest.writeInt(size);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<RecordingWrapperInfo> CREATOR = new Creator<RecordingWrapperInfo>() {
		@Override
		public RecordingWrapperInfo createFromParcel(Parcel in) {
			return new RecordingWrapperInfo(in);
		}

		@Override
		public RecordingWrapperInfo[] newArray(int size) {
			return new RecordingWrapperInfo[size];
		}
	};
}
