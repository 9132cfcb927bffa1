/*
 * Caches the views of one sample pack row. With the simple layout, packBpm, packKey and
 * packQuantize are null, so binding code must check them before use.
 */
package com.evlevan.remixlive.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.remixlive.R;

/**
 * Row of a sample pack (samplepack_item; row_samplepack_simple_item has no bpm, key and quantize)
 */
public final class SamplePackViewHolder extends ClickableViewHolder {

	public final TextView packNameTv;
	public final TextView packBpm;
	public final TextView packKey;
	public final TextView packQuantize;
	public final ImageView packArt;

	public SamplePackViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
		super(itemView, onViewHolderClickListener);
		packNameTv = (TextView) itemView.findViewById(R.id.pack_name_tv);
		packBpm = (TextView) itemView.findViewById(R.id.pack_bpm);
		packKey = (TextView) itemView.findViewById(R.id.pack_key);
		packQuantize = (TextView) itemView.findViewById(R.id.pack_quantize);
		packArt = (ImageView) itemView.findViewById(R.id.pack_art);
	}
}
