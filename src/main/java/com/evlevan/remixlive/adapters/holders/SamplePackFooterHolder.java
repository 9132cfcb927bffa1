/*
 * Caches the views of the footer that leads from the pack list to the store, with four artwork
 * slots and a text line. Its store button sends clicks to the same listener as the row.
 */
package com.evlevan.remixlive.adapters.holders;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.remixlive.R;

/**
 * Footer of the pack list leading to the store (footer_go_to_store); the store button's click is forwarded
 */
public final class SamplePackFooterHolder extends ClickableViewHolder {

	public final Button goToStoreBtn;
	public final TextView morePacksTv;
	public final ImageView artwork1;
	public final ImageView artwork2;
	public final ImageView artwork3;
	public final ImageView artwork4;

	public SamplePackFooterHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
		super(itemView, onViewHolderClickListener);
		goToStoreBtn = (Button) itemView.findViewById(R.id.store_btn);
		// Set after the lookup because it needs the button; this throws if the inflated layout has
		// no store_btn.
		goToStoreBtn.setOnClickListener(this);
		morePacksTv = (TextView) itemView.findViewById(R.id.more_packs_tv);
		artwork1 = (ImageView) itemView.findViewById(R.id.artwork1);
		artwork2 = (ImageView) itemView.findViewById(R.id.artwork2);
		artwork3 = (ImageView) itemView.findViewById(R.id.artwork3);
		artwork4 = (ImageView) itemView.findViewById(R.id.artwork4);
	}
}
