/*
 * Binds sample rows from a cursor and overlays state kept in the adapter: which sample is loaded,
 * which one is previewing and how far, and whether sequence samples are disabled. Setting the
 * loaded id or changing the disable flag triggers a full redraw. The playing id and preview
 * progress are only stored, so they take effect on the next bind. Stable ids are enabled, so
 * RecyclerView can match rows across redraws.
 */
package com.evlevan.remixlive.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.utils.KeyUtils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.holders.SampleViewHolder;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.utils.ParamConverterUtils;

public final class SampleAdapter extends RecyclerViewCursorAdapter<SampleViewHolder> {

    /**
     * -1 means no sample. These ids are compared with each row's _id during binding.
     */
    private long sampleIdPlaying = -1, sampleIdLoaded = -1;
    private int previewProgress;
    private boolean shouldDisableSequence = false;
    private int notLoadedColor;

    public SampleAdapter(Context context, Cursor c) {
        super(context, c);
        setHasStableIds(true);
        notLoadedColor = ResourcesCompat.getColor(context.getResources(), R.color.inactiveColor, null);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder clickableViewHolder, int position) {
        SampleViewHolder holder = (SampleViewHolder) clickableViewHolder;
        long sampleId = mCursor.getLong(mCursor.getColumnIndex("_id"));
        // mediaTypeId is used as the enum's ordinal, so stored values must fall inside
        // MediaType.values(); a larger value throws.
        RemixLiveDatabaseHelper.Samples.MediaType mediaType = RemixLiveDatabaseHelper.Samples.MediaType.values()[mCursor.getInt(mCursor.getColumnIndex("mediaTypeId"))];

        // The loaded sample's name is white and the others use the inactive color. The
        // disabled-sequence branch below may override this name color.
        if (sampleId == sampleIdLoaded) {
            holder.sampleName.setTextColor(Color.WHITE);
        } else {
            holder.sampleName.setTextColor(notLoadedColor);
        }

        // A disabled sequence row turns off both the row and its preview button and darkens all
        // four text fields. An enabled row resets the beats, BPM and key colors and keeps the name
        // color set above.
        if (mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Sequence && shouldDisableSequence) {
            holder.itemView.setEnabled(false);
            holder.samplePreviewBtn.setEnabled(false);
            int colorInactive = ResourcesCompat.getColor(mContext.getResources(), R.color.inactiveDarkerColor, null);
            holder.sampleName.setTextColor(colorInactive);
            holder.sampleBeats.setTextColor(colorInactive);
            holder.sampleBPM.setTextColor(colorInactive);
            holder.sampleKey.setTextColor(colorInactive);
        } else {
            holder.itemView.setEnabled(true);
            holder.samplePreviewBtn.setEnabled(true);
            holder.sampleBeats.setTextColor(notLoadedColor);
            holder.sampleBPM.setTextColor(notLoadedColor);
            holder.sampleKey.setTextColor(notLoadedColor);
        }

        // Only the playing row shows progress. Other rows reset to 0, so recycled holders never
        // show leftover progress.
        if (sampleId == sampleIdPlaying) {
            holder.samplePreviewBtn.setSelected(true);
            holder.samplePreviewProgressBar.setProgress(previewProgress);
        } else {
            holder.samplePreviewBtn.setSelected(false);
            holder.samplePreviewProgressBar.setProgress(0);
        }
        String sampleName = mCursor.getString(mCursor.getColumnIndex("name"));
        int numBeats = mCursor.getInt(mCursor.getColumnIndex("beats"));
        int bpm = mCursor.getInt(mCursor.getColumnIndex("bpm"));
        int keyId = mCursor.getInt(mCursor.getColumnIndex("keyId"));
        int sampleTypeId = mCursor.getInt(mCursor.getColumnIndex("typeId"));

        holder.sampleType.setImageResource(ParamConverterUtils.getIconResIdFromTypeId(sampleTypeId));
        holder.sampleName.setText(sampleName);
        // numBeats both picks the plural form and fills the number placeholder.
        holder.sampleBeats.setText(mContext.getResources().getQuantityString(R.plurals.beats_quantity, numBeats, numBeats));
        holder.sampleBPM.setText(String.valueOf(bpm));
        holder.sampleKey.setText(KeyUtils.getStandardKeyFromIndex(keyId));
    }

    @Override
    public SampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.row_sample_item, parent, false);
        return new SampleViewHolder(itemView, this);
    }

    public void setCurrentIdPlaying(long id) {
        sampleIdPlaying = id;
    }

    public long getCurrentIdPlaying() {
        return sampleIdPlaying;
    }

    public void setSampleIdLoaded(long sampleId) {
        sampleIdLoaded = sampleId;
        notifyDataSetChanged();
    }

    /**
     * Only stored here; the visible bar changes when the playing row is next bound.
     */
    public void setPreviewProgress(int progress) {
        previewProgress = progress;
    }

    public int getPreviewProgress() {
        return previewProgress;
    }

    /**
     * Redraws only when the flag actually changes, which avoids needless full rebinds.
     */
    public void setShouldDisableSequence(boolean shouldDisableSequence) {
        if (this.shouldDisableSequence != shouldDisableSequence) {
            this.shouldDisableSequence = shouldDisableSequence;
            notifyDataSetChanged();
        }
    }
}
