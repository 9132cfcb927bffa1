/*
 * Looks up the title and logo views of one FX row once, so binding code reuses these references
 * instead of searching the row's view tree on every bind.
 */
package com.evlevan.remixlive.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.remixlive.R;

/**
 * Row of an FX (row_fx_item)
 */
public final class FXListHolder extends RecyclerView.ViewHolder {

	public final TextView title;
	public final ImageView caddieLogo;

	public FXListHolder(View itemView) {
		super(itemView);
		title = (TextView) itemView.findViewById(R.id.fx_title);
		caddieLogo = (ImageView) itemView.findViewById(R.id.caddie_logo);
	}
}
