/*
 * Shows audio tracks from a MediaStore cursor as selectable rows and collects the ones the user
 * checks for import. Binding reads title, album, artist, duration, mime type and album id from the
 * current cursor row, enables only rows whose mime type is supported, and loads album art with
 * Picasso. Selection lives in idMap, keyed by the row's item id, so checkbox state survives view
 * recycling. changeImportIdState toggles an entry, and getImportMediaDescs and getNumTracksChecked
 * read the selection back.
 */
package com.evlevan.remixlive.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.utils.Utils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.holders.ImportMediaViewHolder;
import com.evlevan.remixlive.objects.ImportMediaDesc;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ImportMediaAdapter extends RecyclerViewCursorAdapter<ImportMediaViewHolder> {

    /**
     * Checked tracks by item id; the presence of an entry is what marks a row as checked.
     */
    private Map<Long, ImportMediaDesc> idMap = new HashMap<>();

    public ImportMediaAdapter(Context context, Cursor c) {
        super(context, c);
        // Item ids come from getItemId and are the same values used as idMap keys.
        setHasStableIds(true);
    }

    /**
     * Supported mime types joined into one comma-separated string for substring lookup.
     */
    final String mimeTypes = "audio/mpeg" + ", "
            + "audio/mp4" + ", "
            + "audio/ogg" + ", "
            + "audio/x-wav" + ", "
            + "audio/aac" + ", "
            + "audio/aac-adts";

    boolean isEnabled(String mimeType) {
        // Null or empty types are rejected; otherwise a type is enabled when it occurs inside
        // mimeTypes, so "audio/ogg" passes and "audio/flac" does not.
        return !TextUtils.isEmpty(mimeType) && mimeTypes.contains(mimeType);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder clickableViewHolder, int position) {
        ImportMediaViewHolder viewHolder = (ImportMediaViewHolder) clickableViewHolder;
        final long id = getItemId(position);

        String displayName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        String albumName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        String artistName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

        String durationStr = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        long duration = 0;
        // Duration stays 0 unless the column holds only digits: "215000" parses to 215000, while a
        // null or empty value is skipped.
        if (!TextUtils.isEmpty(durationStr) && TextUtils.isDigitsOnly(durationStr)) {
            duration = Long.parseLong(durationStr);
        }
        String mimeType = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
        boolean enabled = isEnabled(mimeType);
        viewHolder.itemView.setEnabled(enabled);
        viewHolder.titletv.setEnabled(enabled);
        viewHolder.artistTv.setEnabled(enabled);
        viewHolder.albumTv.setEnabled(enabled);
        viewHolder.durationTv.setEnabled(enabled);
        // Unsupported rows hide the checkbox but keep its space in the layout.
        viewHolder.checkBox.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        // Checked state is restored from idMap on every bind because a recycled holder still
        // carries the previous row's check.
        viewHolder.checkBox.setChecked(idMap.containsKey(id));

        long albumId = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        // The album id is appended to the album-art content URI, so album 42 gives a URI ending in
        // /42.
        Uri thumbUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        viewHolder.titletv.setText(displayName);
        viewHolder.albumTv.setText(albumName);
        viewHolder.durationTv.setText(Utils.convertTimeToPresentableString(duration, true));
        viewHolder.artistTv.setText(artistName);
        // The placeholder shows while the artwork loads, and the image is cropped to a square the
        // size of a standard button.
        Picasso.with(mContext).load(thumbUri)
                .placeholder(R.drawable.default_artwork)
                .centerCrop()
                .resizeDimen(R.dimen.standard_btn_size, R.dimen.standard_btn_size)
                .into(viewHolder.artworkImageView);
    }

    @Override
    public ImportMediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        View itemView = mInflater.inflate(R.layout.row_import_media_item, parent, false);

        return new ImportMediaViewHolder(itemView, this);
    }

    /**
     * Toggles selection: an id already in idMap is removed and its box cleared, otherwise the
     * description is stored and the box checked. The holder is passed in so the visible checkbox
     * updates without a rebind.
     */
    public void changeImportIdState(long id, ImportMediaDesc importMediaDesc, RecyclerView.ViewHolder holder) {
        boolean importing = false;
        if (idMap.containsKey(id)) {
            idMap.remove(id);
        } else {
            idMap.put(id, importMediaDesc);
            importing = true;
        }

        ImportMediaViewHolder importMediaViewHolder = (ImportMediaViewHolder) holder;
        importMediaViewHolder.checkBox.setChecked(importing);
    }

    public ArrayList<ImportMediaDesc> getImportMediaDescs() {
        // Returns a new list, so callers can change it without touching idMap; its order follows
        // HashMap iteration, not the row order.
        return new ArrayList<>(idMap.values());
    }

    public int getNumTracksChecked() {
        return idMap.size();
    }
}
