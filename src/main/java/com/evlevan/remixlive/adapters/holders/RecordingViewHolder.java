/*
 * Caches the name, date, size, bpm, duration and artwork views of one recording row, so binding
 * code skips repeated lookups on every bind; row clicks go to the listener through
 * ClickableViewHolder.
 */
package com.evlevan.remixlive.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.remixlive.R;

/**
 * Row of a recording (row_recording_item)
 */
public final class RecordingViewHolder extends ClickableViewHolder {

	public final TextView recordName;
	public final TextView recordDateAdded;
	public final TextView recordSize;
	public final TextView recordBpm;
	public final TextView recordDuration;
	public final ImageView recordArt;

	public RecordingViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
		super(itemView, onViewHolderClickListener);
		recordName = (TextView) itemView.findViewById(R.id.record_name);
		recordDateAdded = (TextView) itemView.findViewById(R.id.record_date_added);
		recordSize = (TextView) itemView.findViewById(R.id.record_size);
		recordBpm = (TextView) itemView.findViewById(R.id.record_bpm);
		recordDuration = (TextView) itemView.findViewById(R.id.record_duration);
		recordArt = (ImageView) itemView.findViewById(R.id.record_artwork);
	}
}
