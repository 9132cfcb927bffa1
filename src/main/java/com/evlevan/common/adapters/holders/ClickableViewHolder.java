package com.evlevan.common.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evlevan.mvlib.R;

/**
 * ViewHolder forwarding the clicks on its row, on its menu button and on any view given this holder as listener
 */
public class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	public interface OnViewHolderClickListener {
		void onViewHolderClick(RecyclerView.ViewHolder viewHolder, int position, View v);
	}

	private final OnViewHolderClickListener onViewHolderClickListener;

	public ClickableViewHolder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
		super(itemView);
		this.onViewHolderClickListener = onViewHolderClickListener;
		// The row and the optional R.id.menu_btn share one listener. The listener tells them apart
		// by the clicked view.
		itemView.setOnClickListener(this);
		View menuBtn = itemView.findViewById(R.id.menu_btn);
		if (menuBtn != null) {
			menuBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the holder is not bound to a
		// current position. The listener given to the constructor must not be null.
		onViewHolderClickListener.onViewHolderClick(this, getAdapterPosition(), v);
	}
}
