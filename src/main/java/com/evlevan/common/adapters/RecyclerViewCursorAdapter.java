package com.evlevan.common.adapters;

import android.content.Context;
import android.database.Cursor;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.mvlib.R;

import java.util.List;

/**
 * Adapter showing the rows of a cursor as its content section (R.id.media_content)
 */
public abstract class RecyclerViewCursorAdapter<VH extends ClickableViewHolder> extends RecyclerViewAdapter<VH> {

	protected Cursor mCursor;

	public RecyclerViewCursorAdapter(Context context, Cursor c) {
		this(context, c, new int[]{R.id.media_content});
	}

	public RecyclerViewCursorAdapter(Context context, Cursor c, int[] itemViewTypes) {
		super(context, itemViewTypes);
		mCursor = c;
	}

	/**
	 * Binds the row the cursor is moved to
	 */
	public abstract void onBindCursorToViewHolder(ClickableViewHolder holder, int position);

	public void onBindOtherTypesToViewHolder(ClickableViewHolder holder, int position, int viewType) {
	}

	//-----------------------------------------------------------------PUBLIC METHODS

	@Override
	public void onBindViewTypeToViewHolder(ClickableViewHolder viewHolder, int position, int viewType, List<Object> payloads) {
		if (viewType == R.id.media_content) {
			// Moves the shared cursor to the row first, because onBindCursorToViewHolder reads
			// whatever row the cursor is on.
			getCursorAtAdapterPosition(position);
			onBindCursorToViewHolder(viewHolder, position);
		} else {
			onBindOtherTypesToViewHolder(viewHolder, position, viewType);
		}
	}

	@Override
	public int getItemCountFor(int viewType) {
		// A null cursor makes the content section empty. Every other view type counts 0 here, so
		// subclasses with extra sections must override this.
		return viewType == R.id.media_content && mCursor != null ? mCursor.getCount() : 0;
	}

	@Override
	public long getItemIdForViewType(int position, int viewType) {
		if (viewType == R.id.media_content) {
			// This also moves the shared cursor. The id column is named by getRowIdColumnName,
			// which is "_id" unless overridden.
			return getCursorAtAdapterPosition(position).getLong(mCursor.getColumnIndex(getRowIdColumnName()));
		}
		return super.getItemIdForViewType(position, viewType);
	}

	public String getRowIdColumnName() {
		return "_id";
	}

	public Cursor getCursor() {
		return mCursor;
	}

	/**
	 * @return the cursor moved to the row shown at the given adapter position
	 */
	public Cursor getCursorAtAdapterPosition(int position) {
		// mCursor must not be null here.
		mCursor.moveToPosition(getPositionForContent(position));
		return mCursor;
	}

	/**
	 * Shows the rows of the new cursor and closes the old one
	 */
	public void changeCursor(Cursor cursor) {
		// Passing the current cursor again does nothing, so it is not closed.
		if (cursor == mCursor) {
			return;
		}
		Cursor oldCursor = mCursor;
		mCursor = cursor;
		// The adapter points at the new cursor and is notified before the old cursor is closed.
		notifyDataSetChanged();
		if (oldCursor != null) {
			oldCursor.close();
		}
	}
}
