/*
 * Parcelable holder for a media file path and its display name. The Parcel constructor reads the
 * two strings in the same order writeToParcel writes them, and that shared order is what makes the
 * round trip work.
 */
package com.evlevan.remixlive.objects;

import android.os.Parcel;
import android.os.Parcelable;

public final class ImportMediaDesc implements Parcelable {

	public String filePath;
	public String displayName;


	public ImportMediaDesc() {}


	protected ImportMediaDesc(Parcel in) {
		filePath = in.readString();
		displayName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(filePath);
		dest.writeString(displayName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ImportMediaDesc> CREATOR = new Parcelable.Creator<ImportMediaDesc>() {
		@Override
		public ImportMediaDesc createFromParcel(Parcel in) {
			return new ImportMediaDesc(in);
		}

		@Override
		public ImportMediaDesc[] newArray(int size) {
			return new ImportMediaDesc[size];
		}
	};
}
