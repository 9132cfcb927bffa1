/*
 * Hosts a RecyclerViewAdapter and routes its clicks. setRecyclerAdapter installs the fragment's
 * own click listener on the adapter, which opens a popup menu for R.id.menu_btn clicks and
 * otherwise offers the click to an optional outside listener before the onRecyclerItemClick hook.
 * View references are looked up in onViewCreated and cleared in onDestroyView, so manageEmptyView
 * and getRecyclerView only work while the view exists. Subclasses supply the layout manager, item
 * click handling and the popup menu's items and actions through the hook methods.
 */
package com.evlevan.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.mvlib.R;

/**
 * Fragment showing a RecyclerViewAdapter in the R.id.recycler_view of its layout, with the layout's empty view
 * (android.R.id.empty) and progress container (R.id.progress_container, shown until manageEmptyView is called).
 * A click on a row's R.id.menu_btn opens a popup menu.
 */
public abstract class RecyclerViewFragment extends Fragment {

	public interface ItemClickFromFragmentListener {
		/**
		 * @return true if the click is handled, the fragment then skips its own handler
		 */
		boolean onRecyclerItemClick(RecyclerViewFragment fragment, RecyclerView.ViewHolder viewHolder, int position, View view);
	}

	/**
	 * May be set before or after the view exists; onViewCreated and setRecyclerAdapter each attach
	 * it to whichever RecyclerView is present.
	 */
	protected RecyclerViewAdapter<?> mAdapter;
	private RecyclerView recyclerView;
	private View emptyView;
	private View progressContainer;
	private ItemClickFromFragmentListener itemClickFromFragmentListener;

	/**
	 * A single instance per fragment, so every adapter given to setRecyclerAdapter reports to the
	 * same routing.
	 */
	private final ClickableViewHolder.OnViewHolderClickListener onViewHolderClickListener = new ClickableViewHolder.OnViewHolderClickListener() {
		@Override
		public void onViewHolderClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
			// Menu button clicks never reach the outside listener or onRecyclerItemClick.
			if (v.getId() == R.id.menu_btn) {
				showPopupMenu(viewHolder, position, v);
			} else if (itemClickFromFragmentListener == null
					|| !itemClickFromFragmentListener.onRecyclerItemClick(RecyclerViewFragment.this, viewHolder, position, v)) {
				onRecyclerItemClick(viewHolder, position, v);
			}
		}
	};

	//-----------------------------------------------------------------LIFECYCLE

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		emptyView = view.findViewById(android.R.id.empty);
		progressContainer = view.findViewById(R.id.progress_container);
		// The hook runs before the adapter is attached, so the layout manager is in place first.
		onRecyclerViewCreated(recyclerView);
		// mAdapter may still be null here; setRecyclerAdapter attaches it later in that case.
		recyclerView.setAdapter(mAdapter);
		// The progress container stays visible until manageEmptyView hides it.
		progressContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		// Cleared so the fragment keeps no destroyed views; getRecyclerView returns null until the
		// next onViewCreated.
		recyclerView = null;
		emptyView = null;
		progressContainer = null;
		super.onDestroyView();
	}

	//-----------------------------------------------------------------PUBLIC METHODS

	public void setRecyclerAdapter(RecyclerViewAdapter<?> adapter) {
		mAdapter = adapter;
		adapter.setOnViewHolderClickListener(onViewHolderClickListener);
		if (recyclerView != null) {
			recyclerView.setAdapter(adapter);
		}
	}

	public RecyclerViewAdapter<?> getRecyclerViewAdapter() {
		return mAdapter;
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	/**
	 * Hides the progress container and shows the empty view when there is nothing to show
	 */
	public void manageEmptyView(boolean isEmpty) {
		// Requires the view to exist, since these fields are null outside onViewCreated to
		// onDestroyView.
		progressContainer.setVisibility(View.GONE);
		emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	public void setItemClickFromFragmentListener(ItemClickFromFragmentListener listener) {
		itemClickFromFragmentListener = listener;
	}

	//-----------------------------------------------------------------HOOKS

	protected void onRecyclerViewCreated(RecyclerView rv) {
		rv.setLayoutManager(new LinearLayoutManager(getContext()));
	}

	protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
	}

	protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int position) {
	}

	protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {
		return false;
	}

	//-----------------------------------------------------------------PRIVATE METHODS

	private void showPopupMenu(final RecyclerView.ViewHolder viewHolder, final int position, View anchor) {
		PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
		onPopulatePopupMenu(popupMenu.getMenuInflater(), popupMenu.getMenu(), viewHolder, position);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The holder and position are those captured when the menu opened; returning false
				// leaves the item unhandled.
				return onPopupMenuItemSelected(item, viewHolder, position);
			}
		});
		popupMenu.show();
	}
}
