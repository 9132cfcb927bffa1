/*
 * Shows the session recordings stored by the content provider as a recycler list, loading them
 * with a CursorLoader sorted by dateAdded and feeding each new cursor to a RecordingsAdapter. The
 * loader starts once the view exists. onLoadFinished builds the adapter on the first result, only
 * swaps cursors afterwards, and toggles the empty view by row count. Tapping a row opens a bottom
 * sheet built from that row. The popup menu's delete action removes the row asynchronously and
 * deletes the audio file only after the provider reports a deleted row.
 */
package com.evlevan.remixlive.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.RecordingsAdapter;
import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.objects.RecordingWrapperInfo;

import java.io.File;

public final class RecordingsFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Assigned only through setRecyclerAdapter, so it stays null until the first load finishes;
     * the popup and click handlers read it without a null check.
     */
    private RecordingsAdapter recordingsAdapter;

    public RecordingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        ((TextView) v.findViewById(android.R.id.empty)).setText(R.string.no_recordings);
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection, selection and argument list returns all columns of every recording,
        // in ascending dateAdded order.
        return new CursorLoader(getContext(), RemixLiveDatabaseHelper.SessionRecordings.CONTENT_URI, null, null, null, "dateAdded");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses a fixed loader id, so a recreated view reattaches to the existing loader and gets
        // its last cursor instead of starting a new query.
        getLoaderManager().initLoader(R.id.loader_content, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first result goes through setRecyclerAdapter, which also stores the adapter in
        // recordingsAdapter; later results only replace the cursor.
        if (recordingsAdapter == null) {
            setRecyclerAdapter(new RecordingsAdapter(getContext(), data));
        }
        else {
            recordingsAdapter.changeCursor(data);
        }
        // A null cursor counts as empty, the same as one with zero rows.
        boolean isEmpty = data == null || data.getCount() <= 0;
        manageEmptyView(isEmpty);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor the loader is releasing, so the adapter stops reading it.
        if (recordingsAdapter != null)
            recordingsAdapter.changeCursor(null);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int position) {
        menuInflater.inflate(R.menu.recordings_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, final int position) {
        int itemId = item.getItemId();
        boolean toReturn;
        Cursor c = recordingsAdapter.getCursorAtAdapterPosition(position);
        // The _id, filePath and name columns are all read from the cursor returned for this
        // adapter position.
        long recordingId = c.getLong(c.getColumnIndex("_id"));
        if (itemId == R.id.action_delete) {
            deleteRecording(recordingId, c.getString(c.getColumnIndex("filePath")), c.getString(c.getColumnIndex("name")));
            toReturn = true;
        }
        else {
            // Menu items other than delete go to the base class.
            toReturn = super.onPopupMenuItemSelected(item, itemViewHolder, position);
        }
        return toReturn;
    }

    /**
     * The provider row is deleted first. The file at recordPath is removed only when the delete
     * reports at least one row. Otherwise the file stays and an error toast is shown.
     */
    private void deleteRecording(long sampleId, final String recordPath, final String sampleDisplayName){
        // The toast uses the application context. getString still needs the fragment, which is why
        // each toast runs only while getActivity() is non-null.
        final Context applicationContext = getContext().getApplicationContext();
        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(getContext().getContentResolver()){
            @Override
            protected void onDeleteComplete(int token, Object cookie, int result) {
                if(result > 0){
                    File f = new File(recordPath);
                    f.delete();
                    if(getActivity() != null)
                        Toast.makeText(applicationContext, getString(R.string.success_delete_recordings, sampleDisplayName),Toast.LENGTH_LONG).show();
                }
                else if(getActivity() != null){
                    Toast.makeText(applicationContext, getString(R.string.error_delete_item, sampleDisplayName), Toast.LENGTH_LONG).show();
                }
            }
        };
        // The callback ignores token 0 and the null cookie. Appending the id to the content URI
        // limits the delete to this one recording.
        rlAsyncQueryHandler.startDelete(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.SessionRecordings.CONTENT_URI, sampleId), null, null);
    }

    @Override
    public void setRecyclerAdapter(RecyclerViewAdapter<?> adapter) {
        super.setRecyclerAdapter(adapter);
        // Keeps a typed reference; an adapter that is not a RecordingsAdapter throws
        // ClassCastException here.
        recordingsAdapter = (RecordingsAdapter) adapter;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, final int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);
        Cursor c = getRecordingsAdapter().getCursorAtAdapterPosition(position);
        // Copies the tapped row into a parcelable and passes it under "recording_info" to a bottom
        // sheet shown as a child fragment.
        RecordingWrapperInfo recordingWrapperInfo = new RecordingWrapperInfo(c);
        Bundle args = new Bundle();
        args.putParcelable("recording_info", recordingWrapperInfo);
        RecordingBottomSheetDialogFragment recordingBottomSheetDialogFragment = new RecordingBottomSheetDialogFragment();
        recordingBottomSheetDialogFragment.setArguments(args);
        recordingBottomSheetDialogFragment.show(getChildFragmentManager(), recordingBottomSheetDialogFragment.getTag());
    }

    public RecordingsAdapter getRecordingsAdapter() {
        return recordingsAdapter;
    }

}
