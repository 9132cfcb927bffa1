/*
 * Shows each cursor row as a single text row naming an instrument. It maps the integer in the
 * cursor's first column to a string resource. Each row view is wrapped in a clickable holder that
 * is given this adapter.
 */
package com.evlevan.remixlive.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.utils.InstrumentUtils;

public final class InstrumentsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    public InstrumentsAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder holder, int position) {
        // Reads column 0 by position, so the query must put the instrument id first. The root of
        // the inflated row layout must be a TextView for the cast to work.
        int instrumentId = mCursor.getInt(0);
        ((TextView) holder.itemView).setText(InstrumentUtils.getStringResIdFromInstrumentId(instrumentId));
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.row_textview_item, parent, false);
        return new ClickableViewHolder(v, this);
    }

    /**
     * Reported to the base cursor adapter as the name of the row id column.
     */
    @Override
    public String getRowIdColumnName() {
        return "instrumentId";
    }
}
