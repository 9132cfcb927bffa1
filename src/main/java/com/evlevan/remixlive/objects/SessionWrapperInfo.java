/*
 * Carries one session's pack id, session id and grid size between components as a Parcelable. The
 * cursor constructor reads _id, columnCount and rowCount from a sampleSessions row. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so any change to
 * one must be made to the other as well.
 */
package com.evlevan.remixlive.objects;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class SessionWrapperInfo implements Parcelable {

	public long packId;
	public long sessionId;
	public int numCols;
	public int numRows;

	public SessionWrapperInfo(long packId, Cursor sessionCursor) {
		this.packId = packId;
		// The cursor must already be positioned on a row and include these columns. getColumnIndex
		// returns -1 for a missing column.
		sessionId = sessionCursor.getLong(sessionCursor.getColumnIndex("_id"));
		numCols = sessionCursor.getInt(sessionCursor.getColumnIndex("columnCount"));
		numRows = sessionCursor.getInt(sessionCursor.getColumnIndex("rowCount"));
	}

	protected SessionWrapperInfo(Parcel in) {
		packId = in.readLong();
		sessionId = in.readLong();
		numCols = in.readInt();
		numRows = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(packId);
		dest.writeLong(sessionId);
		dest.writeInt(numCols);
		dest.writeInt(numRows);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SessionWrapperInfo> CREATOR = new Creator<SessionWrapperInfo>() {
		@Override
		public SessionWrapperInfo createFromParcel(Parcel in) {
			return new SessionWrapperInfo(in);
		}

		@Override
		public SessionWrapperInfo[] newArray(int size) {
			return new SessionWrapperInfo[size];
		}
	};
}
