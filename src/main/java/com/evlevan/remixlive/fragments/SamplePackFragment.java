/*
 * Shows the pack list from the Packs content URI, sorted by packOrder, through a CursorLoader that
 * onAttach starts and onLoadFinished feeds into a SamplePackAdapter. The adapter marks the pack
 * that PackController reports as loaded, and the pack listeners registered between onStart and
 * onStop keep that mark current. Tapping a pack does one of two things: when the host is a
 * SamplePackActivity, it picks a session and returns it as the activity result; otherwise it swaps
 * in a SamplesFragment through tabFragment. Each row's popup menu edits, exports, duplicates,
 * deletes or resets a pack, through async provider updates or ImportManager. Artwork editing
 * stores the pack id in packIdRequestingResult before launching the gallery or camera, and
 * onActivityResult reads it back.
 */
package com.evlevan.remixlive.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.SamplePackAdapter;
import com.evlevan.remixlive.app.InAppPackActivity;
import com.evlevan.remixlive.app.SamplePackActivity;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.database.ImportManager;
import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Samples;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Sessions;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.objects.PackWrapperInfo;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.objects.TrackWrapperInfo;
import com.evlevan.remixlive.utils.ParamConverterUtils;
import com.evlevan.remixlive.utils.RLUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pack list screen that also listens to PackController, both for its lifecycle (Listener) and for
 * pack and session changes (PackSessionChangeListener).
 */
public class SamplePackFragment extends AbstractCollectionFragment<Cursor> implements PackController.PackSessionChangeListener, PackController.Listener {
    /**
     * Request code for the gallery pick; onActivityResult matches it to read the image path from
     * MediaStore.
     */
    public static final int REQUEST_PICK_IMAGE = 10;
    /**
     * Request code for the camera capture; onActivityResult matches it to use cameraImageUri as
     * the cover.
     */
    public static final int REQUEST_TAKE_PICTURE = 11;
    /**
     * Key for simpleVersion, written to the saved state and read from the arguments in
     * retrieveInfoFromBundle.
     */
    public static final String SIMPLE_VERSION_KEY = "simple_version_key";
    /**
     * When true, the store banner fetch is skipped on first load, and the flag is also handed to
     * the SamplePackAdapter constructor.
     */
    boolean simpleVersion;
    /**
     * Id of the pack whose artwork is being chosen; -1 means none, and onActivityResult ignores
     * results while it is negative.
     */
    private long packIdRequestingResult = -1;
    /**
     * MediaStore entry created for the camera to write into; it is cleared once a
     * REQUEST_TAKE_PICTURE result consumes it.
     */
    private Uri cameraImageUri;
    /**
     * Typed copy of mAdapter, assigned in setRecyclerAdapter, so pack-specific adapter calls need
     * no cast.
     */
    private SamplePackAdapter samplePackAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The loader is keyed by R.id.loader_content with this fragment as callbacks, so each
        // query result arrives in onLoadFinished.
        getLoaderManager().initLoader(R.id.loader_content, null, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the title field that the base collection fragment uses.
        title = getString(R.string.packs);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SIMPLE_VERSION_KEY, simpleVersion);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's store button opens the in-app pack store directly, without the analytics
        // logging that the footer button does.
        View v = inflater.inflate(R.layout.fragment_sample_packs, container, false);
        View goToStoreBtn = v.findViewById(R.id.store_btn);
        goToStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inAppIntent = new Intent(SamplePackFragment.this.getActivity(),
                        InAppPackActivity.class);
                SamplePackFragment.this.startActivity(inAppIntent);
            }
        });
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries all columns of all packs with no selection, ordered by the packOrder column.
        return new CursorLoader(getContext(), Packs.CONTENT_URI, null, null, null, "packOrder");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first result builds the adapter; later results only swap the cursor, so the banner
        // fetch and the loaded-pack mark are set up once per adapter.
        if (mAdapter == null) {
            if (!simpleVersion){
                // manageStoreBanner walks this cursor with moveToNext before the adapter receives
                // it.
                manageStoreBanner(data);
            }
            setRecyclerAdapter(new SamplePackAdapter(getActivity(), data, simpleVersion));
            // With no PackController instance, no loaded pack is marked here; onPackChange sets it
            // later. -1 means no pack loaded.
            if (PackController.instance != null) {
                SessionWrapperInfo sessionInfo = PackController.instance.sessionInfo;
                if (sessionInfo != null) {
                    samplePackAdapter.setPackLoaded(sessionInfo.packId);
                } else {
                    samplePackAdapter.setPackLoaded(-1);
                }
            }
        } else {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        }
        // The footer ad visibility is re-read from preferences on every load, not only the first.
        checkFreePacksAd();
        boolean isEmpty;
        // A null cursor and a cursor with zero rows both count as empty for the empty view.
        if (data != null) {
            isEmpty = data.getCount() <= 0;
        } else {
            isEmpty = true;
        }
        manageEmptyView(isEmpty);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the loader can release it; with no adapter yet there is
        // nothing to clear.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater inflater, Menu menu, RecyclerView.ViewHolder viewHolder, int position) {
        // The menu depends on the row: a nonzero isUser inflates the user pack menu, and any other
        // value inflates the factory pack menu.
        Cursor c = samplePackAdapter.getCursorAtAdapterPosition(position);

        boolean isUserPack = c.getInt(c.getColumnIndex("isUser")) != 0;
        if (isUserPack) {
            inflater.inflate(R.menu.sample_user_pack_menu, menu);
        } else {
            inflater.inflate(R.menu.sample_factory_pack_menu, menu);
        }

        // Either count column may be missing from the cursor (index -1); then that grid counts as
        // empty and its load item is hidden.
        int loopGridCountIndex = c.getColumnIndex("loop_grid_empty_count");
        int drumGridCountIndex = c.getColumnIndex("drum_grid_empty_count");
        boolean loopGridEmpty = true;
        boolean drumGridEmpty = true;
        if (loopGridCountIndex >= 0) {
            // A stored count of 0 marks the grid empty, so for example loop_grid_empty_count = 0
            // hides action_load_loop.
            loopGridEmpty = c.getInt(loopGridCountIndex) == 0;
        }
        if (drumGridCountIndex >= 0) {
            drumGridEmpty = c.getInt(drumGridCountIndex) == 0;
        }
        MenuItem loadLoopItem = menu.findItem(R.id.action_load_loop);
        MenuItem loadDrumItem = menu.findItem(R.id.action_load_drum);

        if (loopGridEmpty) {
            loadLoopItem.setVisible(false);
        }
        if (drumGridEmpty) {
            loadDrumItem.setVisible(false);
        }
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder viewHolder, int position) {
        final int itemId = item.getItemId();
        // Id and name are read before the switch into final locals because the dialog and export
        // callbacks capture them and run later.
        Cursor c = ((SamplePackAdapter) mAdapter).getCursorAtAdapterPosition(position);
        final long packId = c.getLong(c.getColumnIndex("_id"));
        final String packName = c.getString(c.getColumnIndex("displayName"));
        switch (itemId) {
            case R.id.action_edit_quantize: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The chosen list index is turned into a quantize value by
                // ParamConverterUtils.getPadParamValueFromIndex(which, 0) and written only to this
                // pack's row.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.list_value, android.R.id.text1, getResources().getStringArray(R.array.quantize_pack_values));
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        float quantizeValue = ParamConverterUtils.getPadParamValueFromIndex(which, 0);
                        ContentValues cv = new ContentValues();
                        cv.put("quantize", quantizeValue);
                        RLAsyncQueryHandler asyncQueryHandler = new RLAsyncQueryHandler(getContext().getContentResolver());
                        // Token 0 with no cookie and no completion handling; the loader's query
                        // reloads the list when the provider reports the row change.
                        asyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(Packs.CONTENT_URI, packId), cv, null, null);
                        dialog.dismiss();
                    }
                });
                builder.show();
                return true;
            }
            case R.id.action_rename: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The edit box is prefilled with the current name; confirming with an empty text
                // writes nothing.
                final EditText nameEdit = new EditText(getContext());
                nameEdit.setText(packName);
                builder.setView(nameEdit);
                builder.setTitle(R.string.rename_sample);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button writes; the negative button falls through to
                        // dismiss.
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                String currentName = nameEdit.getText().toString();
                                if (TextUtils.isEmpty(currentName)) {
                                    return;
                                }
                                ContentValues cv = new ContentValues();
                                cv.put("displayName", currentName);
                                RLAsyncQueryHandler asyncQueryHandler = new RLAsyncQueryHandler(getContext().getContentResolver());
                                asyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(Packs.CONTENT_URI, packId), cv, null, null);
                                break;
                        }
                        dialog.dismiss();
                    }
                };
                builder.setPositiveButton(R.string.ok, onClickListener);
                builder.setNegativeButton(R.string.cancel, onClickListener);
                builder.show();
                return true;
            }
            case R.id.action_edit_artwork:
                // The pack id is kept in a field because the image arrives later in
                // onActivityResult, after this method has returned.
                packIdRequestingResult = packId;
                launchImageIntent();
                return true;
            case R.id.action_export: {
                // Export needs the importsamples in-app purchase; without it this starts the
                // purchase flow and exports nothing.
                if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.importsamples")) {
                    RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.importsamples", getActivity(), "inapp");
                    return true;
                }
                // Indeterminate, non-cancelable progress dialog that stays up until the export
                // listener reports back.
                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.exporting_pack, packName), true, false);
                ImportManager.getInstance(getContext()).launchExportPack(new ImportManager.ImportListener() {
                    @Override
                    public void onTaskProgressInfo(Object info) {
                    }

                    @Override
                    public void onTaskFinished(boolean hasSucceeded) {
                        // The export can finish after the fragment is detached; in that case the
                        // dialog is not dismissed and no toast is shown.
                        if (getActivity() != null) {
                            progressDialog.dismiss();
                            if (hasSucceeded) {
                                Toast.makeText(SamplePackFragment.this.getContext(), SamplePackFragment.this.getString(R.string.success_export, packName), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(SamplePackFragment.this.getContext(), SamplePackFragment.this.getString(R.string.error_export, packName), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new PackWrapperInfo(c));
                return true;
            }
            case R.id.action_duplicate:
                // Duplicate runs at once, with no confirmation dialog.
                ImportManager.getInstance(getContext()).launchDuplicatePack(packId, packName);
                return true;
            case R.id.action_delete: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getContext().getString(R.string.confirmation_delete_pack, packName));
                builder.setTitle(R.string.delete_pack);
                // The checkbox state goes to launchRemovePack as its second argument; its label is
                // the delete_samples_desc string.
                final CheckBox checkBox = new CheckBox(getContext());
                builder.setView(checkBox);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ImportManager.getInstance(getContext()).launchRemovePack(packId, checkBox.isChecked());
                                break;
                        }
                        dialog.dismiss();
                    }
                };
                builder.setPositiveButton(getString(R.string.delete), onClickListener);
                builder.setNegativeButton(getString(R.string.cancel), onClickListener);
                checkBox.setText(R.string.delete_samples_desc);
                builder.show();
                return true;
            }
            case R.id.action_reset:
                // Reset passes the row's resetFile column along with the pack id.
                ImportManager.getInstance(getContext()).launchResetPack(packId, c.getString(c.getColumnIndex("resetFile")));
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);
        // Footer clicks act only on store_btn. They log the pack count, taken from the adapter
        // cursor when there is one, and then open the store.
        if (viewHolder.getItemViewType() == R.id.media_footer) {
            if (v.getId() == R.id.store_btn) {
                Intent intent = new Intent(getActivity(), InAppPackActivity.class);
                Bundle logParams = new Bundle();
                Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursor();
                if (c != null) {
                    logParams.putInt("num_packs", c.getCount());
                }
                FirebaseAnalytics.getInstance(getContext()).logEvent("Go To Store click", logParams);
                startActivity(intent);
            }
        } else {
            Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);

            final PackWrapperInfo packInfo = new PackWrapperInfo(c);

            // Launched from a SamplePackActivity, the tap chooses a session and returns it; in any
            // other host it opens the pack's sample list.
            if (getActivity() instanceof SamplePackActivity) {

                // The device grid size from resources is the target that candidate sessions are
                // matched against.
                final int numCols = getResources().getInteger(R.integer.numCols);
                final int numRows = getResources().getInteger(R.integer.numRows);

                // Two-stage lookup: token 0 asks for the preferred session for this grid size; if
                // that returns no row, token 1 queries all of the pack's sessions and picks the
                // best fit.
                RLAsyncQueryHandler loadSessionHandler = new RLAsyncQueryHandler(getContext().getContentResolver()) {
                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        // Results that arrive after the fragment is detached or its activity is
                        // gone are dropped, but the cursor is still closed.
                        if (cursor != null && getActivity() != null && !isDetached()) {
                            if (token == 0) {
                                if (cursor.moveToFirst()) {
                                    loadSession(cursor, packInfo);
                                } else {
                                    startQuery(1
                                            , null
                                            , Sessions.sessionsByPack(packInfo.packId)
                                            , null
                                            , null
                                            , null
                                            , "columnCount,rowCount DESC");
                                }
                            } else {
                                // Picks the row with the smallest totalCells minus
                                // columnCount*rowCount. For a 4x6 grid (24 cells), a 4x4 session
                                // (diff 8) beats a 2x4 one (diff 16). A session larger than the
                                // grid gives a negative diff and wins over any that fits. Ties
                                // keep the earlier row, and a 0-cell session (diff 24) is never
                                // chosen.
                                int suitablePosition = -1;
                                int position = -1;
                                int numTotalPlayers = numCols * numRows;
                                int differenceBetweenPlayers = numTotalPlayers;
                                // A fresh query cursor starts before the first row, so moveToNext
                                // visits every row while position tracks its index.
                                while (cursor.moveToNext()) {
                                    position++;
                                    int columnCount = cursor.getInt(cursor.getColumnIndex("columnCount"));
                                    int rowCount = cursor.getInt(cursor.getColumnIndex("rowCount"));
                                    int difference = numTotalPlayers - (columnCount * rowCount);
                                    if (difference < differenceBetweenPlayers) {
                                        differenceBetweenPlayers = difference;
                                        suitablePosition = position;
                                    }
                                }
                                // If no session qualifies, nothing is returned and the activity
                                // stays open.
                                if (suitablePosition >= 0) {
                                    if (cursor.moveToPosition(suitablePosition)) {
                                        loadSession(cursor, packInfo);
                                    }
                                }
                            }
                            cursor.close();
                        } else if (cursor != null) {
                            cursor.close();
                        }
                    }
                };
                // First stage: the preferred-session query for this pack and grid size, with no
                // sort order.
                loadSessionHandler.startQuery(0
                        , null
                        , Sessions.preferredSessionByPack(packInfo.packId, numCols, numRows)
                        , null
                        , null
                        , null
                        , null);
            } else {
                // With no tabFragment the tap does nothing.
                if (tabFragment != null) {
                    Bundle args = new Bundle();
                    args.putString("title_key", c.getString(c.getColumnIndex("displayName")));
                    // The pack's samples URI carries distinct=true as a query parameter for the
                    // provider.
                    args.putParcelable("content_uri", Packs.getSamplesByPackUri(packInfo.packId).buildUpon().appendQueryParameter("distinct", "true").build());
                    // This fragment's saved state and class name travel in the arguments so that
                    // the SamplesFragment can bring this list back.
                    args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(SamplePackFragment.this));
                    args.putString("parent_class_name", SamplePackFragment.this.getClass().getName());
                    SamplesFragment sampleFragment = new SamplesFragment();
                    sampleFragment.setArguments(args);
                    tabFragment.changeFragment(SamplePackFragment.this, sampleFragment, null);
                }
            }
        }
    }

    /**
     * Packs the chosen session, the pack and the master track effect settings into the result
     * intent, sets RESULT_OK and finishes the host activity. The cursor must be positioned on the
     * session row.
     */
    private void loadSession(Cursor cursor, PackWrapperInfo packInfo) {
        Intent loadData = new Intent();
        SessionWrapperInfo sessionWrapperInfo = new SessionWrapperInfo(packInfo.packId, cursor);
        loadData.putExtra("session_key", sessionWrapperInfo);
        loadData.putExtra("pack_key", packInfo);
        TrackWrapperInfo masterTrackInfo = new TrackWrapperInfo();
        // The master track takes the session's id as its id.
        masterTrackInfo.id = sessionWrapperInfo.sessionId;
        // Only an effectLockParam of exactly 1 counts as locked.
        masterTrackInfo.fxLock = cursor.getInt(cursor.getColumnIndex("effectLockParam")) == 1;
        masterTrackInfo.fxParamX = cursor.getFloat(cursor.getColumnIndex("effectXParam"));
        masterTrackInfo.fxParamY = cursor.getFloat(cursor.getColumnIndex("effectYParam"));
        // effectId is used as an ordinal into Fx_Type.values(), so the stored value must lie
        // within that enum's range.
        masterTrackInfo.fxType = RLEngine.Fx_Type.values()[cursor.getInt(cursor.getColumnIndex("effectId"))];
        loadData.putExtra("master_track_info", masterTrackInfo);
        getActivity().setResult(Activity.RESULT_OK, loadData);
        getActivity().finish();
    }

    @Override
    protected Uri getDefaultContentUri() {
        // The base fragment falls back to the Packs URI when no other URI is given.
        return Packs.CONTENT_URI;
    }

    @Override
    public void customizeToolbar(Toolbar toolbar) {
        super.customizeToolbar(toolbar);
        toolbar.setTitle(R.string.packs);
        toolbar.inflateMenu(R.menu.search_open_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Search opens a SamplesFragment over all samples with an empty query and the
                // search field already expanded, keeping this fragment's state for the way back.
                if (item.getItemId() == R.id.action_search_open) {

                    Bundle args = new Bundle();
                    args.putString("title_key", getString(R.string.all_samples));
                    args.putParcelable("content_uri", Samples.CONTENT_URI);
                    args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(SamplePackFragment.this));
                    args.putString("parent_class_name", SamplePackFragment.this.getClass().getName());
                    args.putString("search_query", "");
                    args.putBoolean("expand_search_key", true);

                    SamplesFragment sampleFragment = new SamplesFragment();
                    sampleFragment.setArguments(args);
                    tabFragment.changeFragment(SamplePackFragment.this, sampleFragment, null);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void retrieveInfoFromBundle(Bundle args) {
        super.retrieveInfoFromBundle(args);
        // The flag is overwritten only when the key is present; otherwise the current value stays.
        if (args.containsKey(SIMPLE_VERSION_KEY)) {
            simpleVersion = args.getBoolean(SIMPLE_VERSION_KEY, simpleVersion);
        }
    }

    @Override
    public void setRecyclerAdapter(RecyclerViewAdapter<?> recyclerViewAdapter) {
        super.setRecyclerAdapter(recyclerViewAdapter);
        // The cast means this fragment accepts only SamplePackAdapter instances.
        samplePackAdapter = (SamplePackAdapter) recyclerViewAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is used only while the fragment has an activity, the result is OK and an
        // artwork request is pending.
        if (getActivity() != null
                && resultCode == Activity.RESULT_OK
                && packIdRequestingResult >= 0) {
            String coverPath = null;
            switch (requestCode) {
                case REQUEST_TAKE_PICTURE:
                    // The camera writes into the MediaStore entry created beforehand, so the Uri
                    // string itself becomes the cover value.
                    if (cameraImageUri != null) {
                        coverPath = cameraImageUri.toString();
                        cameraImageUri = null;
                    }
                    break;
                case REQUEST_PICK_IMAGE:
                    // A gallery pick is resolved to a file path through the MediaStore DATA
                    // column, unlike the camera branch, which stores a content Uri string.
                    Uri selectedImageUri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    ContentResolver contentResolver = getContext().getContentResolver();
                    Cursor cursor = contentResolver.query(selectedImageUri, filePathColumn, null, null, null);
                    // If the query gives no cursor, the user sees an error toast and the pack is
                    // left unchanged.
                    if (cursor == null) {
                        Toast.makeText(getContext(), R.string.error_pick_image, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        coverPath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                    break;
            }
            // A null or empty path writes nothing, for example when the camera Uri was never
            // created or the gallery cursor had no rows.
            if (!TextUtils.isEmpty(coverPath)) {
                // Save path of image in the database
                ContentValues cv = new ContentValues();
                cv.put("artworkId", coverPath);
                RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(getContext().getContentResolver());
                rlAsyncQueryHandler.startUpdate(0, null
                        , ContentUris.withAppendedId(Packs.CONTENT_URI, packIdRequestingResult)
                        , cv, null, null);
            }
        }
    }


    /**
     * Creates a MediaStore image entry titled by pack id. For pack 7 the title is "rlpackArt_7",
     * and any existing entries with that title are deleted first, so repeated captures for one
     * pack don't pile up. The insert may return null.
     */
    private Uri createImageUri() {
        ContentResolver contentResolver = getContext().getContentResolver();
        ContentValues cv = new ContentValues();
        String titleRLPackImage = "rlpackArt_" + packIdRequestingResult;
        contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.TITLE + " = ?", new String[]{titleRLPackImage});
        cv.put(MediaStore.Images.ImageColumns.TITLE, titleRLPackImage);
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }

    private void launchImageIntent() {
        // Both intents are built up front, and the dialog item index picks one: 0 opens the
        // gallery, 1 opens the camera, and any other index launches nothing.
        final Intent imagePickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.select_action);
        alertDialog.setItems(R.array.imageChooserActions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                int actionCode;
                switch (which) {
                    case 0:
                        intent = imagePickIntent;
                        actionCode = REQUEST_PICK_IMAGE;
                        break;
                    case 1: {
                        intent = cameraIntent;
                        actionCode = REQUEST_TAKE_PICTURE;
                        // The output Uri is created only when the camera is chosen, using
                        // packIdRequestingResult, which the artwork menu action sets before
                        // calling this method.
                        cameraImageUri = createImageUri();
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        break;
                    }
                    default:
                        return;
                }
                // The result comes back in onActivityResult under the matching request code.
                startActivityForResult(intent, actionCode, null);
            }
        });
        alertDialog.show();
    }

    /**
     * Set the visibility of the free packs footer ad.
     */
    private void checkFreePacksAd() {
        // The preference defaults to true, so the footer ad shows until something stores false;
        // the value is applied only once an adapter exists.
        boolean shouldDisplayAd = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getBoolean("free_packs_ad_should_show", true);
        if (mAdapter != null) {
            samplePackAdapter.setDisplayFreePacksFooter(shouldDisplayAd);
        }
    }

    /**
     * Only pack changes affect this list; session changes are ignored.
     */
    @Override
    public void onSessionChange(SessionWrapperInfo sessionWrapperInfo) {

    }

    @Override
    public void onPackChange(PackWrapperInfo packWrapperInfo) {
        if (samplePackAdapter != null) {
            // A null pack clears the mark by passing -1.
            samplePackAdapter.setPackLoaded(packWrapperInfo == null ? -1 : packWrapperInfo.packId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so controller callbacks arrive only while
        // the fragment is started.
        PackController.addListener(this);
    }

    @Override
    public void onStop() {
        PackController.removeListener(this);
        super.onStop();
    }

    @Override
    public void packControllerCreated() {
        // Called when a PackController instance appears, so this fragment attaches to that new
        // instance's pack and session notifications.
        PackController.instance.addPackSessionChangedListener(this, true);
    }

    @Override
    public void packControllerWillBeDestroyed() {
        // Detaches from the instance before it is destroyed, so no stale listener stays
        // registered.
        PackController.instance.removePackSessionChangedListener(this);
    }


    /**
     * Gathers the non-empty productId of each factory pack (isUser not above 0), adds three fixed
     * product ids, then fetches the in-app JSON. It keeps artwork_272 URLs of pack entries whose
     * inapplink is missing or not in that list, and puts entries with discount_android of at least
     * 100 into a separate free list.
     */
    private void manageStoreBanner(Cursor data) {
        if (data != null && data.getCount() > 0) {
            final List<String> productIds = new ArrayList<>();
            // The walk starts from the cursor's current position and leaves it past the last row.
            while (data.moveToNext()) {
                if ((data.getInt(data.getColumnIndex("isUser"))
                        > 0) ? false : true) {
                    String productIdAtIndex = data.getString(
                            data.getColumnIndex("productId"));
                    if (!TextUtils.isEmpty(productIdAtIndex)) {
                        productIds.add(productIdAtIndex);
                    }
                }
            }

            productIds.add("com.evlevan.livepad.dub_step");
            productIds.add("com.evlevan.livepad.hip_hop");
            productIds.add("com.evlevan.livepad.deep_house");

            final List<String> artworkURLs = new ArrayList<>();
            final List<String> freeArtworkURLs = new ArrayList<>();
            // A new request queue is created for each call and stopped in both the success and the
            // error listener.
            final RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, RLUtils.URL_JSON_INAPP, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            requestQueue.stop();
                            // A response that arrives after the fragment lost its activity is
                            // discarded.
                            if (getActivity() != null) {
                                try {
                                    JSONArray inApps = response.getJSONArray("inapp");
                                    int numInApps = inApps.length();
                                    for (int i = 0; i < numInApps; i++) {
                                        JSONObject inApp = inApps.getJSONObject(i);
                                        if (inApp.has("type")
                                                && TextUtils.equals("pack", inApp.getString("type"))
                                                && (!inApp.has("inapplink") || !productIds.contains(inApp.getString("inapplink")))
                                                && inApp.has("artwork_272")) {
                                            artworkURLs.add(inApp.getString("artwork_272"));
                                            if (inApp.has("discount_android") && inApp.getInt("discount_android") >= 100) {
                                                freeArtworkURLs.add(inApp.getString("artwork_272"));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The banner is fed only when more than four artworks were found:
                                // four adds nothing, five adds all five together with their free
                                // subset.
                                if (artworkURLs.size() > 4) {
                                    samplePackAdapter.addArtworkURLS(artworkURLs, freeArtworkURLs);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestQueue.stop();
                            error.printStackTrace();
                        }
                    });

            requestQueue.add(jsObjRequest);
        }
    }
}
