/*
 * Caches the views of one sample row, including the preview button and its progress bar. Both the
 * row and the preview button report clicks to the one listener given to ClickableViewHolder.
 */
package com.evlevan.remixlive.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.remixlive.R;

/**
 * Row of a sample (row_sample_item); the preview button's click is forwarded like the row's
 */
public final class SampleViewHolder extends ClickableViewHolder {

	public final TextView sampleName;
	public final TextView sampleBeats;
	public final TextView sampleBPM;
	public final TextView sampleKey;
	public final ImageView sampleType;
	public final ImageButton samplePreviewBtn;
	public final ProgressBar samplePreviewProgressBar;

	public SampleViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
		super(itemView, onViewHolderClickListener);
		sampleName = (TextView) itemView.findViewById(R.id.sample_name);
		sampleBeats = (TextView) itemView.findViewById(R.id.sample_beats);
		sampleBPM = (TextView) itemView.findViewById(R.id.sample_bpm);
		sampleKey = (TextView) itemView.findViewById(R.id.sample_key);
		sampleType = (ImageView) itemView.findViewById(R.id.sample_type);
		samplePreviewBtn = (ImageButton) itemView.findViewById(R.id.sample_preview_btn);
		// The holder itself becomes the button's listener, so a preview tap reaches the same
		// OnViewHolderClickListener as a row tap; it throws if the layout has no
		// sample_preview_btn.
		samplePreviewBtn.setOnClickListener(this);
		samplePreviewProgressBar = (ProgressBar) itemView.findViewById(R.id.sample_preview_progress);
	}
}
