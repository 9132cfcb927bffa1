/*
 * Lists audio tracks from the device's external media store, lets the user check some of them, and
 * on import asks for automatic or manual BPM before returning the checked tracks and the BPM to
 * the calling activity as its result. The loader builds a query from the inherited search text,
 * and each finished load either creates the adapter or swaps its cursor. An item click toggles a
 * track and invalidates the options menu, and the menu rebuild then restores the search view and
 * re-evaluates the import item. The invalidatingMenu flag links these steps: it is set by the
 * click, makes manageTextChange ignore text changes during the rebuild, and is cleared at the end
 * of onCreateOptionsMenu.
 */
package com.evlevan.remixlive.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.ImportMediaAdapter;
import com.evlevan.remixlive.objects.ImportMediaDesc;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public final class ImportMediaFragment extends AbstractCollectionFragment<Cursor> {

    /**
     * Typed reference to the adapter given to setRecyclerAdapter; it stays null until the first
     * load finishes.
     */
    private ImportMediaAdapter importMediaAdapter;
    private boolean invalidatingMenu = false;
    /**
     * Recorded just before the menu is invalidated, so the rebuilt search view can drop focus if
     * it did not have it before.
     */
    private boolean searchViewWasFocused = false;

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        List<String> selectionArgs = new ArrayList<>();
        StringBuilder selectionBuilder = new StringBuilder();

        // With no search text the selection is null and there are no arguments, so every audio row
        // is returned.
        if (!TextUtils.isEmpty(filterSearchText)) {
            if (selectionBuilder.length() > 0) {
                selectionBuilder.append(" AND ");
            }
            // NFD splits accented letters into a base letter plus a combining mark, so for "café"
            // the two arguments are "%café%" and "%cafe%" followed by a combining accent, letting
            // either stored form of the title match.
            String accentDecomposed = Normalizer.normalize(filterSearchText, Normalizer.Form.NFD);
            selectionBuilder.append("(");

            selectionBuilder.append(MediaStore.Audio.Media.TITLE + " LIKE ?");
            selectionBuilder.append(" OR ");
            selectionBuilder.append(MediaStore.Audio.Media.TITLE + " LIKE ?");

            selectionBuilder.append(")");
            selectionArgs.add("%" + filterSearchText + "%");
            selectionArgs.add("%" + accentDecomposed + "%");
        }
        // A null projection returns every column, and rows are sorted by TITLE_KEY.
        return new CursorLoader(getActivity(), contentUri, null,
                selectionBuilder.length() > 0 ? selectionBuilder.toString() : null, selectionArgs.toArray(new String[selectionArgs.size()]),
                MediaStore.Audio.Media.TITLE_KEY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first load creates the adapter through setRecyclerAdapter, which also sets
        // importMediaAdapter; later loads only swap the cursor. The empty view is shown for a null
        // cursor or zero rows.
        if (mAdapter == null) {
            setRecyclerAdapter(new ImportMediaAdapter(getContext(), data));
        } else {
            importMediaAdapter.changeCursor(data);
        }
        manageEmptyView((data == null || data.getCount() <= 0));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (importMediaAdapter != null)
            importMediaAdapter.changeCursor(null);
    }

    @Override
    protected boolean manageTextChange(String text) {
        // Text changes that arrive while the menu is being rebuilt, such as the one from restoring
        // the query with setQuery, are reported as unhandled and are not passed to the base class.
        return !invalidatingMenu && super.manageTextChange(text);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.import_media_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem importItem = menu.findItem(R.id.action_import);

        // The search view is looked up again on every rebuild, because invalidation inflates a new
        // menu.
        searchView = (SearchView) searchItem.getActionView();

        if (!TextUtils.isEmpty(filterSearchText)) {
            searchItem.expandActionView();
            searchView.setQuery(filterSearchText, false);
            // Only after an item click that happened while the search view lacked focus is focus
            // cleared, so that re-expanding the search view does not take focus.
            if (invalidatingMenu && !searchViewWasFocused)
                searchView.clearFocus();
        }

        searchView.setOnQueryTextListener(mOnQueryTextListener);

        // Import is enabled only when at least one track is checked; each item click invalidates
        // the menu so this check runs again after every toggle.
        if (importMediaAdapter != null && importMediaAdapter.getNumTracksChecked() > 0)
            importItem.setEnabled(true);
        else
            importItem.setEnabled(false);

        // Cleared last, after setQuery has run, so the restored query is never treated as a text
        // change.
        invalidatingMenu = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;

        switch (item.getItemId()) {
            case R.id.action_import:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                builder.setTitle(R.string.import_a_pack);
                View rootView = getActivity().getLayoutInflater().inflate(R.layout.layout_import_bpm_dialog, null, false);
                builder.setView(rootView);
                final EditText bpmEdit = (EditText) rootView.findViewById(R.id.bpm_edit_text);
                final RadioGroup bpmChoiceGroup = (RadioGroup) rootView.findViewById(R.id.bpm_choice_group);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The mode is read when OK is pressed; the radio listener writes it as
                        // soon as the choice changes, so it matches the current radio button (0
                        // automatic, 1 manual).
                        int bpmMode = sharedPreferences.getInt("bpm_import_mode", 0);
                        int bpmSuggested = -1;
                        if(bpmMode == 1){
                            // manual mode
                            String bpmText = bpmEdit.getText().toString();
                            // Only digit strings from 20 to 320 are kept: "128" gives 128 and is
                            // saved as bpm_written, while "500" or "" leaves -1. In automatic mode
                            // bpm stays -1.
                            if(!TextUtils.isEmpty(bpmText) && TextUtils.isDigitsOnly(bpmText)){
                                bpmSuggested = Integer.parseInt(bpmText);
                                if(bpmSuggested < 20 || bpmSuggested > 320){
                                    bpmSuggested = -1;
                                }
                            }
                            if(bpmSuggested > 0){
                                sharedPreferences.edit().putInt("bpm_written",bpmSuggested).apply();
                            }
                        }
                        Intent intent = new Intent();
                        // The result carries the checked track descriptors and the bpm, where -1
                        // means no manual value.
                        intent.putParcelableArrayListExtra("import_ids", importMediaAdapter.getImportMediaDescs());
                        intent.putExtra("bpm",bpmSuggested);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                });

                int bpmMode = sharedPreferences.getInt("bpm_import_mode", 0);
                // 120 is the value shown in the text field when no manual BPM has been saved yet.
                int bpmWritten = sharedPreferences.getInt("bpm_written", 120);

                // The initial check is made before the listener is attached, so it does not write
                // the preference back.
                bpmChoiceGroup.check(bpmMode==0? R.id.radio_automatic_bpm:R.id.radio_manual_bpm);
                bpmChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        int newBpmMode = checkedId==R.id.radio_automatic_bpm?0:1;
                        sharedPreferences.edit().putInt("bpm_import_mode",newBpmMode).apply();
                        bpmEdit.setEnabled(newBpmMode==1);
                    }
                });
                // The field is editable only in manual mode, and the radio listener keeps this in
                // step.
                bpmEdit.setEnabled(bpmMode==1);
                bpmEdit.setText(String.valueOf(bpmWritten));
                builder.show();
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    public void setRecyclerAdapter(RecyclerViewAdapter<?> adapter) {
        super.setRecyclerAdapter(adapter);
        // Every adapter passed in must be an ImportMediaAdapter, or this cast throws.
        importMediaAdapter = (ImportMediaAdapter) adapter;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        // Builds a descriptor from the file path and title of the clicked row and toggles its
        // checked state by the row's item id.
        Cursor c = importMediaAdapter.getCursorAtAdapterPosition(position);
        ImportMediaDesc importMediaDesc = new ImportMediaDesc();
        importMediaDesc.filePath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
        importMediaDesc.displayName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
        importMediaAdapter.changeImportIdState(importMediaAdapter.getItemId(position),importMediaDesc,viewHolder);

        // The flag and the focus state must be set before invalidateOptionsMenu, because
        // onCreateOptionsMenu reads both.
        invalidatingMenu = true;
        searchViewWasFocused = searchView != null && searchView.hasFocus();
        getActivity().invalidateOptionsMenu();
    }
}
