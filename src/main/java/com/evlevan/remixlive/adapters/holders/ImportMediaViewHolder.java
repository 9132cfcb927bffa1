/*
 * Caches the six views of one importable audio row once, so binding code reuses them on every
 * bind; row clicks reach the listener through ClickableViewHolder.
 */
package com.evlevan.remixlive.adapters.holders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.remixlive.R;

/**
 * Row of a device audio file (row_import_media_item)
 */
public final class ImportMediaViewHolder extends ClickableViewHolder {

	public final TextView titletv;
	public final TextView artistTv;
	public final TextView albumTv;
	public final TextView durationTv;
	/**
	 * The check box gets no listener in this holder, so its own taps aren't forwarded the way the
	 * row's are.
	 */
	public final CheckBox checkBox;
	public final ImageView artworkImageView;

	public ImportMediaViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
		super(itemView, onViewHolderClickListener);
		titletv = (TextView) itemView.findViewById(R.id.media_title);
		artistTv = (TextView) itemView.findViewById(R.id.media_artist);
		albumTv = (TextView) itemView.findViewById(R.id.media_album);
		durationTv = (TextView) itemView.findViewById(R.id.media_duration);
		checkBox = (CheckBox) itemView.findViewById(R.id.media_checkbox);
		artworkImageView = (ImageView) itemView.findViewById(R.id.media_artwork);
	}
}
