/*
 * Fills recording rows from a cursor that the base adapter has already positioned. It reads the
 * name, artwork path, duration, date added, size and tempo columns by name. The date added becomes
 * the device's locale date and time text, and the size becomes megabytes. Glide loads the artwork
 * only when a path exists.
 */
package com.evlevan.remixlive.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.utils.Utils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.holders.RecordingViewHolder;

import java.util.Calendar;
import java.util.Locale;

public final class RecordingsAdapter extends RecyclerViewCursorAdapter<RecordingViewHolder> {

    public RecordingsAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder clickableViewHolder, int position) {
        // The cast relies on onCreateViewHolder below creating only RecordingViewHolder instances.
        RecordingViewHolder holder = (RecordingViewHolder) clickableViewHolder;
        String recordName = mCursor.getString(mCursor.getColumnIndex("name"));
        String artworkPath = mCursor.getString(mCursor.getColumnIndex("artworkId"));
        long durationMs = mCursor.getLong(mCursor.getColumnIndex("duration"));
        long dateAdded = mCursor.getLong(mCursor.getColumnIndex("dateAdded"));
        Calendar dateAddedCalendar = Calendar.getInstance(Locale.getDefault());
        //caution -> SQLLite stores datetime in seconds since epoch,
        //system needs it in milliseconds since epoch
        dateAddedCalendar.setTimeInMillis(dateAdded * 1000);
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(mContext.getApplicationContext());
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(mContext.getApplicationContext());
        // Date and time use the user's system formats, joined by a single space.
        String recordDateAdded = String.format("%s %s",
                dateFormat.format(dateAddedCalendar.getTime()),
                timeFormat.format(dateAddedCalendar.getTime()));
        holder.recordDateAdded.setText(recordDateAdded);
        int size = mCursor.getInt(mCursor.getColumnIndex("size"));
        // Size is in bytes. For example, 5242880 / 1048576 gives "5.00 MB", with the default
        // locale's decimal separator.
        holder.recordSize.setText(String.format(Locale.getDefault(), "%.2f MB", size / (1024f * 1024f)));

        int bpm = mCursor.getInt(mCursor.getColumnIndex("bpm"));
        holder.recordBpm.setText(String.valueOf(bpm));
        // Duration is read in milliseconds and passed on unchanged.
        holder.recordDuration.setText(Utils.convertTimeToPresentableString(durationMs, true));

        // Rows with a null or empty artwork path skip the image request.
        if (!TextUtils.isEmpty(artworkPath)) {
            Glide.with(mContext)
                    .load(artworkPath)
                    .centerCrop()
                    .into(holder.recordArt);
        }
        holder.recordName.setText(recordName);
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.row_recording_item, parent, false);
        return new RecordingViewHolder(v, this);
    }
}
