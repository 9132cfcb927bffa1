/*
 * Lists the distinct instruments found among samples whose type is in the types array, loaded from
 * the app's samples content provider. Tapping an instrument, or the toolbar search action,
 * replaces this fragment inside its tab with a SamplesFragment. That fragment receives the types,
 * a title, this fragment's saved state and its class name. The types must be set through setTypes
 * before the loader is created; on recreation they are restored from the saved instance state.
 */
package com.evlevan.remixlive.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.InstrumentsAdapter;
import com.evlevan.remixlive.app.InAppPackActivity;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.utils.InstrumentUtils;

public final class InstrumentsFragment extends AbstractCollectionFragment<Cursor> {

    private InstrumentsAdapter instrumentsAdapter;
    private String[] types;

    @Override
    protected Uri getDefaultContentUri() {
        // Adds a distinct=true query parameter to the samples URI for the provider to read.
        return RemixLiveDatabaseHelper.Samples.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_samples_collection, container, false);

        View btn = rootView.findViewById(R.id.go_to_store_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InAppPackActivity.class);
                intent.putExtra("scroll_to_free_key", true);
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Select samples matching any of the given types
        StringBuilder select = new StringBuilder("typeId = ?");
        // One placeholder per type, with the first already in the string: types {"3","5"} give
        // "typeId = ? OR typeId = ?". The array needs at least one entry, because the first
        // placeholder is always there and the argument count must match.
        for (int i = 1; i < types.length; i++) {
            select.append(" OR typeId = ?");
        }

        // Only instrumentId is projected, so it is column 0 of each row; rows are sorted by it.
        return new CursorLoader(getContext(), contentUri, new String[]{"instrumentId"}, select.toString(), types, "instrumentId");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first load creates the adapter through setRecyclerAdapter, which also sets
        // instrumentsAdapter; later loads swap the cursor.
        if (mAdapter == null) {
            setRecyclerAdapter(new InstrumentsAdapter(getContext(), data));
        } else {
            instrumentsAdapter.changeCursor(data);
        }
        manageEmptyView((data == null || data.getCount() <= 0));
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (instrumentsAdapter != null)
            instrumentsAdapter.changeCursor(null);
    }

    @Override
    public void setRecyclerAdapter(RecyclerViewAdapter<?> adapter) {
        super.setRecyclerAdapter(adapter);
        instrumentsAdapter = (InstrumentsAdapter) adapter;
    }

    /**
     * Must be called before the loader is created, since onCreateLoader reads types.length.
     */
    public void setTypes(String[] types) {
        this.types = types;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the title and types saved below, since values set by setTypes would otherwise
        // be lost when the fragment is recreated.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title_key", "");
            types = savedInstanceState.getStringArray("types");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title_key", title);
        outState.putStringArray("types", types);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {

        // Does nothing when the fragment has no tabFragment to switch within.
        if (tabFragment != null) {
            // getInt(0) reads instrumentId, the only projected column.
            int instrumentId = instrumentsAdapter.getCursorAtAdapterPosition(position).getInt(0);
            Bundle args = new Bundle();
            args.putString("title_key", getString(InstrumentUtils.getStringResIdFromInstrumentId(instrumentId)));
            args.putParcelable("content_uri", RemixLiveDatabaseHelper.Samples.CONTENT_URI);
            // Captures this fragment's state now, before changeFragment replaces it.
            args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
            args.putString("parent_class_name", InstrumentsFragment.this.getClass().getName());
            args.putStringArray("types_key", types);
            args.putInt("instrument_id_key", instrumentId);

            SamplesFragment sampleFragment = new SamplesFragment();
            sampleFragment.setArguments(args);
            tabFragment.changeFragment(InstrumentsFragment.this, sampleFragment, null);
        }
    }

    @Override
    public void customizeToolbar(Toolbar toolbar) {
        super.customizeToolbar(toolbar);
        toolbar.inflateMenu(R.menu.search_open_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean isConsumed = false;
                switch (item.getItemId()) {

                    // Opens the samples list for all instruments of these types, with an empty
                    // query, the search view expanded and no instrument id.
                    case R.id.action_search_open: {
                        Bundle args = new Bundle();
                        String title = getString(R.string.all_samples);
                        args.putString("title_key", title);
                        args.putStringArray("types_key", types);
                        args.putParcelable("content_uri", RemixLiveDatabaseHelper.Samples.CONTENT_URI);
                        args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(InstrumentsFragment.this));
                        args.putString("parent_class_name", InstrumentsFragment.this.getClass().getName());
                        args.putString("search_query", "");
                        args.putBoolean("expand_search_key", true);

                        SamplesFragment sampleFragment = new SamplesFragment();
                        sampleFragment.setArguments(args);
                        tabFragment.changeFragment(InstrumentsFragment.this, sampleFragment, null);

                        isConsumed = true;
                    }
                    break;
                }
                return isConsumed;
            }
        });
    }

}
