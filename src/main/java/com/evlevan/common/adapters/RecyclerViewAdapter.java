/*
 * Maps flat RecyclerView positions onto consecutive sections, one per entry of the view type
 * array, each sized by the subclass's getItemCountFor. getItemCount sums the sections, while
 * getItemViewType and getPositionForContent walk them in array order. Binding and item ids are
 * handed back to the subclass together with the resolved view type. Holder clicks reach the
 * adapter as a ClickableViewHolder listener and go on to the single listener set with
 * setOnViewHolderClickListener.
 */
package com.evlevan.common.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.mvlib.R;

import java.util.Collections;
import java.util.List;

/**
 * Adapter whose items are sections of view types, laid out in the order of the given array
 */
public abstract class RecyclerViewAdapter<VH extends ClickableViewHolder> extends RecyclerView.Adapter<VH>
		implements ClickableViewHolder.OnViewHolderClickListener {

	protected final Context mContext;
	protected final LayoutInflater mInflater;
	/**
	 * Section order used by every walk below; getItemViewType reads index 0, so the array needs at
	 * least one entry there.
	 */
	private final int[] itemViewTypes;
	private ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener;

	public RecyclerViewAdapter(Context context, int[] itemViewTypes) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.itemViewTypes = itemViewTypes;
	}

	//-----------------------------------------------------------------ABSTRACT METHODS

	public abstract VH onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager);

	public abstract void onBindViewTypeToViewHolder(ClickableViewHolder viewHolder, int position, int viewType, List<Object> payloads);

	public abstract int getItemCountFor(int viewType);

	//-----------------------------------------------------------------PUBLIC METHODS

	public long getItemIdForViewType(int position, int viewType) {
		return RecyclerView.NO_ID;
	}

	/**
	 * @return the position in the content section (R.id.media_content) of the given adapter position
	 */
	public int getPositionForContent(int adapterPos) {
		for (int viewType : itemViewTypes) {
			if (viewType == R.id.media_content) {
				break;
			}
			// Subtracts each section that comes before the content one, e.g. a 1-item header then
			// content: adapter position 3 becomes content position 2.
			adapterPos -= getItemCountFor(viewType);
		}
		return adapterPos;
	}

	public void setOnViewHolderClickListener(ClickableViewHolder.OnViewHolderClickListener listener) {
		onViewHolderClickListener = listener;
	}

	@Override
	public void onViewHolderClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
		if (onViewHolderClickListener != null) {
			onViewHolderClickListener.onViewHolderClick(viewHolder, position, v);
		}
	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent is cast to RecyclerView so subclasses can choose the row layout from its
		// current layout manager.
		return onCreateViewHolder(parent, viewType, ((RecyclerView) parent).getLayoutManager());
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		onBindViewHolder(holder, position, Collections.emptyList());
	}

	@Override
	public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
		// Passes on the view type stored in the holder when it was created rather than recomputing
		// it from the position.
		onBindViewTypeToViewHolder(holder, position, holder.getItemViewType(), payloads);
	}

	@Override
	public int getItemViewType(int position) {
		// Example: header (1 item) then content (5 items). Position 0 gives 0-1 = -1, so header;
		// position 3 gives 2, then 2-5 = -3, so content. A position past the end keeps the last
		// type.
		int viewType = itemViewTypes[0];
		for (int type : itemViewTypes) {
			viewType = type;
			position -= getItemCountFor(type);
			if (position < 0) {
				break;
			}
		}
		return viewType;
	}

	@Override
	public long getItemId(int position) {
		return getItemIdForViewType(position, getItemViewType(position));
	}

	@Override
	public int getItemCount() {
		int count = 0;
		for (int viewType : itemViewTypes) {
			count += getItemCountFor(viewType);
		}
		return count;
	}
}
