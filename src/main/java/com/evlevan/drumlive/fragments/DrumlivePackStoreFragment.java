/*
 * Shows a browsable store of sound packs by merging packs already in the local Packs content
 * provider with a pack catalog fetched as JSON, grouped under category tag buttons and filterable
 * by search text. On view creation it checks connectivity and either requests the catalog or goes
 * straight to the cursor loader; both paths end in onLoadFinished, which rebuilds
 * packsByTagIDArray and feeds the adapter the list for currentTagID. Opening a pack either sends
 * the user to the premium or rewarded-ad flow, loads an owned local pack and finishes the
 * activity, or starts a DownloadManager download. Download progress and preview playback progress
 * are polled on mainHandler, and currentProductIdLoading lets a later loader result open the pack
 * that was just downloaded.
 */
package com.evlevan.drumlive.fragments;

import android.app.DownloadManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evlevan.beatsnap.R;
import com.evlevan.common.billing.AbstractBillingController;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.objects.InAppDesc;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.drumlive.adapters.DrumlivePackStoreAdapter;
import com.evlevan.drumlive.app.BeatSnapAboutActivity;
import com.evlevan.drumlive.app.BeatSnapGoPremiumActivity;
import com.evlevan.drumlive.app.DrumliveLibraryActivity;
import com.evlevan.drumlive.billing.BeatSnapBillingController;
import com.evlevan.drumlive.objects.PackStoreDesc;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.database.ImportManager;
import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.utils.RLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as loader callback for the Packs cursor, download listener for ImportManager, purchase
 * listener for the billing controller and rewarded-ad callback for the hosting library activity,
 * so it must be hosted by a DrumliveLibraryActivity.
 */
public final class DrumlivePackStoreFragment extends RecyclerViewFragment implements LoaderManager.LoaderCallbacks<Cursor>, ImportManager.DownloadListener, AbstractBillingController.BillingPurchasesListener, DrumliveLibraryActivity.RewardedCallback {

    /**
     * Negative keys are used both in packsByTagIDArray and as button tags for the
     * pseudo-categories; addGenresBtnFromPacksList treats only keys of zero or more as real
     * categories, so these never get a genre button of their own.
     */
    private static final int ALL_PACKS_ID = -1;
    private static final int LOCAL_PACKS_ID = -2;
    private static final int OTHER_PACKS_ID = -3;

    /**
     * A category needs at least this many packs for its own button; for example a category with a
     * single pack is folded into the Other list instead.
     */
    private static final int MIN_PACKS_TO_DISPLAY_CATEGORY = 2;

    /**
     * Null until the catalog request succeeds, so it stays null offline or after a failed request,
     * and onLoadFinished then shows only downloaded packs.
     */
    private JSONObject inAppJSON;

    private DrumlivePackStoreAdapter packStoreAdapter;

    //region SEARCH members
    protected MenuItem searchItem;
    protected SearchView searchView;
    private HorizontalScrollView tagGenresScrollView;

    /**
     * Text of the filter last applied by manageTextChange; null until the first search.
     */
    protected String filterSearchText = null;

    /**
     * Built in launchJSONRequest only when online, so it may stay null; onDestroyView cancels and
     * stops it.
     */
    RequestQueue mRequestQueue;
    // Set up the network to use HttpURLConnection as the HTTP client.
    Network network = new BasicNetwork(new HurlStack());

    /**
     * Sku of the pack whose download was last started; onLoadFinished opens and leaves as soon as
     * a row with this productId appears, and onDownloadDone uses it to pick which row's bar to
     * reset.
     */
    private String currentProductIdLoading = null;

    /**
     * Filters the displayed packs whenever the search text changes or is submitted.
     */
    protected SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            // Submit and change share one path, so typing filters live and pressing search applies
            // the same filter again, which manageTextChange ignores when the text is unchanged.
            return manageTextChange(s);
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return manageTextChange(s);
        }
    };

    /**
     * Rebuilt on each load from the Packs cursor, keyed by productId; while merging with the
     * catalog, matched entries are removed, so what remains are packs that exist only locally.
     */
    final Map<String, PackStoreDesc> localPacksMap = new HashMap<>();
    /**
     * Category ID to pack list, plus the three pseudo keys; the adapter is always handed one of
     * these lists or a filtered copy of it.
     */
    private final SparseArray<List<PackStoreDesc>> packsByTagIDArray = new SparseArray<>();
    /**
     * Key of the list currently shown; forced to the local list when no catalog is available.
     */
    private int currentTagID = ALL_PACKS_ID;

    /**
     * Every tag button created so far; refreshTagSelection selects the one whose tag equals
     * currentTagID.
     */
    final List<Button> categoryTagsBtns = new ArrayList<>();

    /**
     * Runs both polling runnables on the UI thread; onDestroyView removes everything queued on it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Polls DownloadManager progress every 500 ms and stops rescheduling once ImportManager
     * reports no pending downloads or the fragment loses its activity or list.
     */
    private Runnable updateDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            //check all current downloads
            if (getActivity() != null && getRecyclerView() != null) {
                checkDownloadStatus();

                if (ImportManager.getInstance(getActivity()).getCopyPackDownloadsArray().size() > 0) {
                    // Reschedules itself only while downloads remain, so one post from
                    // downloadPack keeps polling until all downloads are done.
                    mainHandler.postDelayed(this, 500);
                }
            }
        }
    };

    /**
     * Moves the preview progress bar every 200 ms and stops rescheduling once the player is gone
     * or no longer playing.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
            if (previewPlayer != null && previewPlayer.isPlaying()) {
                mainHandler.postDelayed(this, 200);
            }
        }
    };
    //endregion


    //region CONSTRUCTOR;
    public DrumlivePackStoreFragment() {
    }
    //endregion

    //region OVERRIDEN METHODS
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the search item gets its listener.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // Registered here and cleared in onDestroy, so download callbacks only reach this
            // fragment while it exists.
            ImportManager.getInstance(getActivity()).setDownloadListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the listener so ImportManager no longer calls into a destroyed fragment.
        ImportManager.getInstance(getActivity()).setDownloadListener(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_drumlive_pack_store, container, false);

        if (getActivity() != null) {
            tagGenresScrollView = (HorizontalScrollView) rootView.findViewById(R.id.tag_genres_scroll_view);
            // Elevation is given in pixels, so 4 dp is scaled by the screen density; at density
            // 2.0 this is 8 px.
            ViewCompat.setElevation(rootView.findViewById(R.id.tag_genres_bg_view), 4 * getResources().getDisplayMetrics().density);
            ViewCompat.setElevation(tagGenresScrollView, 4 * getResources().getDisplayMetrics().density);
            // Kept hidden until onLoadFinished finds a list for the current tag.
            tagGenresScrollView.setVisibility(View.INVISIBLE);


            // Created here and again in onStart if onStop released it.
            previewPlayer = new MediaPlayer();
            previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            //check if connection is available
            boolean boolConnected = false;
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as available, so the catalog request is
            // tried in that case too.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                boolConnected = true;
            }
            // Online, the loader is restarted from the request's response or error listener, so
            // the catalog is merged in when it arrives and local packs still show if it fails.
            if (boolConnected) {
                // try to get inapp json
                launchJSONRequest();

            } else {
                //No connection. Restart loader to get locally stored packs.
                getLoaderManager().restartLoader(com.evlevan.mvlib.R.id.loader_content, null, this);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops both the download polling and the preview progress polling, which would otherwise
        // touch views that are gone.
        mainHandler.removeCallbacksAndMessages(null);
        // Forgets the pending download so a later load does not auto-open it.
        currentProductIdLoading = null;
        if (mRequestQueue != null) {
            // Cancels the catalog request by the tag set in launchJSONRequest so its listeners do
            // not run after the view is gone.
            mRequestQueue.cancelAll("packRequest");
            mRequestQueue.stop();
        }
        if (searchView != null) {
            // Detaches the listener so the released search view cannot call manageTextChange.
            searchView.setOnQueryTextListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null when detached; the projection order is relied on by onLoadFinished, which
        // reads columns 0 to 7 by index, so adding or reordering columns means updating those
        // reads. Rows come sorted by dateAdded.
        return getActivity() != null ?
                new CursorLoader(
                        getActivity(),
                        RemixLiveDatabaseHelper.Packs.CONTENT_URI,
                        new String[]{
                                "_id",
                                "productId",
                                "displayName",
                                "artworkId",
                                "isFavorite",
                                "resetFile",
                                "isPremium",
                                "bannerArtworkUrl"
                        },
                        null,
                        null,
                        "dateAdded")
                : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursorData) {
        // Skips all work when the activity is gone or closing, since the method builds views and
        // may finish the activity.
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            // Emptied first so a reload does not keep packs that were removed from the database.
            localPacksMap.clear();
            String productId;

            if (cursorData != null) {
                while (cursorData.moveToNext()) {

                    productId = cursorData.getString(1);
                    // A row for the pack that was just downloaded means it is now in the database,
                    // so it is loaded at once and the store is left without building any list.
                    if (TextUtils.equals(productId, currentProductIdLoading) && !TextUtils.isEmpty(currentProductIdLoading)) {
                        //open given pack;
                        PackController.instance.loadPack(cursorData.getLong(0), null);
                        getActivity().finish();
                        return;
                    }
                    // Rows with no productId are left out of every list.
                    if (!TextUtils.isEmpty(productId)) {

                        PackStoreDesc packStoreDesc = new PackStoreDesc(productId);
                        String resetFilePath = cursorData.getString(5);

                        packStoreDesc.isFavorite = (cursorData.getInt(4) != 0);
                        packStoreDesc.packId = cursorData.getLong(0);
                        // Ownership is decided from the reset file, not from the row's presence;
                        // see isPackLocallyExist.
                        packStoreDesc.isLocalOwned = isPackLocallyExist(resetFilePath);
                        packStoreDesc.title = cursorData.getString(2);
                        packStoreDesc.logoURLStr = cursorData.getString(3);
                        packStoreDesc.resetFilePath = resetFilePath;
                        // The isPremium column is used as an ordinal of PricingType, so it must
                        // stay within the enum's range; for example 0 maps to its first constant.
                        packStoreDesc.pricingType = PackStoreDesc.PricingType.values()[cursorData.getInt(6)];
                        packStoreDesc.localBannerArtworkUrl = cursorData.getString(7);

                        localPacksMap.put(productId, packStoreDesc);
                    }
                }
            }

            // clear previous layout
            LinearLayout linearLayout = (LinearLayout) tagGenresScrollView.findViewById(R.id.buttons_linear);
            // Buttons are rebuilt from scratch on each load, starting with Downloaded, which is
            // always present.
            linearLayout.removeAllViews();

            Button localPacksBtn = new Button(new ContextThemeWrapper(getActivity(), R.style.drumlivePackStoreCategoryStyle), null, R.style.drumlivePackStoreCategoryStyle);
            localPacksBtn.setText(R.string.downloaded);
            localPacksBtn.setTag(LOCAL_PACKS_ID);
            localPacksBtn.setOnClickListener(onTagGenreBtnClick);
            categoryTagsBtns.add(localPacksBtn);
            linearLayout.addView(localPacksBtn, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // With a catalog, the full merge below builds All, Downloaded, per-genre and Other
            // lists; without one, only Downloaded is filled.
            if (inAppJSON != null) {

                // Create All btn
                Button allPacksBtn = new Button(new ContextThemeWrapper(getActivity(), R.style.drumlivePackStoreCategoryStyle), null, R.style.drumlivePackStoreCategoryStyle);
                allPacksBtn.setText(R.string.all);
                allPacksBtn.setTag(ALL_PACKS_ID);
                allPacksBtn.setOnClickListener(onTagGenreBtnClick);
                categoryTagsBtns.add(allPacksBtn);
                // Inserted at index 0, so All comes before the Downloaded button added above.
                linearLayout.addView(allPacksBtn, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                try {

                    JSONArray inApps = inAppJSON.getJSONArray("inapp");

                    int numInapps = inApps.length();
                    JSONObject inAppObject;

                    Map<String, PackStoreDesc> categoryMap = new LinkedHashMap<>();

                    LongSparseArray<String> currentlyDownloadedArray = ImportManager.getInstance(getContext()).getCopyPackDownloadsArray();

                    String sku;
                    InAppDesc inAppDesc;
                    List<PackStoreDesc> allPacksDesc = new ArrayList<>();
                    List<PackStoreDesc> localPacksDesc = new ArrayList<>();
                    // Cleared here, after the catalog array was read, so a missing "inapp" key
                    // keeps the previous lists.
                    packsByTagIDArray.clear();

                    for (int i = 0; i < numInapps; ++i) {

                        inAppObject = inApps.getJSONObject(i);
                        sku = inAppObject.getString("inapplink");
                        // Only entries with a non-empty inapplink, type "pack" and no true
                        // inactive_android flag are shown; an entry missing inapplink or type
                        // throws and ends the whole merge.
                        if (!TextUtils.isEmpty(sku) &&
                                TextUtils.equals(inAppObject.getString("type"), "pack") && !(
                                inAppObject.has("inactive_android") &&
                                        inAppObject.getBoolean("inactive_android"))) {
                            inAppDesc = InAppDesc.parseInAppDesc(inAppObject);
                            //If pack has been downloaded by user
                            PackStoreDesc packStoreDesc = localPacksMap.get(sku);
                            // A pack already in the database keeps its local record, including its
                            // stored pricing, which checkLocalAndJSONCoherency then aligns with
                            // the catalog.
                            if (packStoreDesc != null) {
                                //remove from parsedArray
                                localPacksMap.remove(sku);
                                inAppDesc.ownedByUser = true;
                                inAppDesc.isLocalOwned = packStoreDesc.isLocalOwned;

                                //Check if pack infos are the same in JSON and local DB
                                checkLocalAndJSONCoherency(packStoreDesc, inAppObject);

                                localPacksDesc.add(packStoreDesc);
                            } else {

                                // Catalog-only pack: rewardable entries become
                                // PREMIUM_WITH_REWARDED; otherwise a discount of 100 means FREE
                                // and any other discount means PREMIUM, for example 30 gives
                                // PREMIUM.
                                packStoreDesc = new PackStoreDesc(sku);

                                if (inAppObject.has("cellartwork_652")) {
                                    // Spaces are escaped as %20 so the artwork URL can be
                                    // requested as given.
                                    packStoreDesc.bannerArtworkUrl = inAppObject.getString("cellartwork_652").replace(" ", "%20");
                                }

                                if (inAppObject.optInt("video_rewardable") != 0) {
                                    packStoreDesc.pricingType = PackStoreDesc.PricingType.PREMIUM_WITH_REWARDED;
                                } else {
                                    if (inAppDesc.discount != 100) {
                                        packStoreDesc.pricingType = PackStoreDesc.PricingType.PREMIUM;
                                    } else {
                                        packStoreDesc.pricingType = PackStoreDesc.PricingType.FREE;
                                    }
                                }
                            }
                            // Applied to both local and catalog-only packs, so catalog details
                            // overlay what was read from the database.
                            packStoreDesc.copyInfosFromInAppDesc(inAppDesc);
                            allPacksDesc.add(packStoreDesc);

                            // Packs are also filed by categoryID so addGenresBtnFromPacksList can
                            // decide which categories get a button.
                            List<PackStoreDesc> listPacksFromGenre = packsByTagIDArray.get(packStoreDesc.categoryID);
                            if (listPacksFromGenre == null) {
                                listPacksFromGenre = new ArrayList<>();
                                packsByTagIDArray.append(packStoreDesc.categoryID, listPacksFromGenre);
                            }
                            listPacksFromGenre.add(packStoreDesc);
                        }
                    }

                    // check for other local packs (not available on the server)
                    for (String key : localPacksMap.keySet()) {
                        localPacksDesc.add(localPacksMap.get(key));
                    }

                    // add other 3 lists to main array
                    packsByTagIDArray.append(ALL_PACKS_ID, allPacksDesc);
                    packsByTagIDArray.append(LOCAL_PACKS_ID, localPacksDesc);
                    // Other starts empty and is filled by addGenresBtnFromPacksList, which expects
                    // this key to exist.
                    packsByTagIDArray.append(OTHER_PACKS_ID, new ArrayList<PackStoreDesc>());

                    addGenresBtnFromPacksList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {

                // Offline path: every local pack goes into the Downloaded list and it is forced as
                // the current tag, since no other list exists.
                List<PackStoreDesc> localPacksDesc = new ArrayList<>();
                // check for other local packs (not available on the server)
                for (String key : localPacksMap.keySet()) {
                    localPacksDesc.add(localPacksMap.get(key));
                }

                packsByTagIDArray.append(LOCAL_PACKS_ID, localPacksDesc);

                currentTagID = LOCAL_PACKS_ID;
            }

            // refresh view
            List<PackStoreDesc> packDescs = packsByTagIDArray.get(currentTagID);

            // No list for the current tag, for example after a failed merge, so no adapter is set.
            if (packDescs == null) {
                manageEmptyView(true);
            } else {
                // The adapter is created on the first load and only given new lists afterwards.
                if (packStoreAdapter == null) {
                    packStoreAdapter = new DrumlivePackStoreAdapter(getActivity(), packDescs);
                    setRecyclerAdapter(packStoreAdapter);
                } else {
                    packStoreAdapter.setPacks(packDescs);
                }

                manageEmptyView(packDescs.size() > 0);
                // The tag bar is shown only once a list is available.
                tagGenresScrollView.setVisibility(View.VISIBLE);
                // Rebuilt buttons start unselected, so selection is reapplied to match
                // currentTagID.
                refreshTagSelection();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.drumlive_pack_menu, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        // Removed again in onDestroyView.
        searchView.setOnQueryTextListener(mOnQueryTextListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = false;
        // Only the About item is handled here; other items go to the parent fragment.
        if (item.getItemId() == R.id.action_about) {
            Intent aboutIntent = new Intent(getContext(), BeatSnapAboutActivity.class);
            startActivity(aboutIntent);
            didSomething = true;
        } else {
            didSomething = super.onOptionsItemSelected(item);
        }
        return didSomething;
    }

    /**
     * No cursor is stored from onLoadFinished, so nothing has to be released.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    @Override
    public void onPurchasesUpdated() {
        if (packStoreAdapter != null) {
            // Rebinding all rows lets them reflect the new purchase state.
            packStoreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu popupMenu, RecyclerView.ViewHolder itemViewHolder, int position) {
        super.onPopulatePopupMenu(menuInflater, popupMenu, itemViewHolder, position);
        // inflate specific menu for pack items
        menuInflater.inflate(R.menu.beatsnap_pack_row_menu, popupMenu);
        DrumlivePackStoreAdapter.PackStoreViewHolder packStoreViewHolder = (DrumlivePackStoreAdapter.PackStoreViewHolder) itemViewHolder;
        // Packs that are not editable lose both delete and reset; editable packs that are the one
        // currently loaded lose only delete.
        if (!packStoreViewHolder.isEditable) {
            popupMenu.removeItem(R.id.action_delete);
            popupMenu.removeItem(R.id.action_reset);
        } else if (packStoreViewHolder.isActualPackLoaded) {
            // if current pack is loaded, do not display delete option
            popupMenu.removeItem(R.id.action_delete);
        }
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {
        boolean didSomething = true;
        // Position is in the adapter's current, possibly filtered, list.
        PackStoreDesc packStoreDesc = packStoreAdapter.getPackAt(position);
        DrumlivePackStoreAdapter.PackStoreViewHolder holder = (DrumlivePackStoreAdapter.PackStoreViewHolder) itemViewHolder;
        switch (item.getItemId()) {
            case R.id.action_open:
                // Same path as tapping the row, including the analytics event.
                openPack(packStoreDesc, true);

                break;
            case R.id.action_reset:
                // Reset uses the reset file path stored for the local pack.
                ImportManager.getInstance(getActivity()).launchResetPack(packStoreDesc.packId, packStoreDesc.resetFilePath);
                break;
            case R.id.action_delete:
                ImportManager.getInstance(getActivity()).launchRemovePack(packStoreDesc.packId, true);
                break;
            default:
                didSomething = false;
                break;
        }
        return didSomething;
    }

    //region RECYCLER ITEM CLICK
    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, final int position, View v) {
        // The preview button toggles playback; any other click on the row opens the pack.
        super.onRecyclerItemClick(viewHolder, position, v);
        PackStoreDesc packStoreDesc = packStoreAdapter.getPackAt(position);
        if (v.getId() == R.id.preview_play) {
            // Any earlier preview is stopped first, so only one plays at a time and the player is
            // back in a state that accepts a new source.
            stopAndResetPreviewPlayer();

            // A selected button means this row was already playing, so the tap only stops it.
            if (v.isSelected()) {
                packStoreAdapter.setCurrentPlayingInAppSku(null);
                currentAdapterPositionPlaying = -1;
            } else {
                packStoreAdapter.setCurrentPlayingInAppSku(packStoreDesc.sku);
                currentAdapterPositionPlaying = position;

                // Listeners are set again on each play, so they always refer to the row just
                // tapped.
                previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (getActivity() != null) {
                            mp.start();
                            // Playback progress polling starts only once the media is prepared and
                            // playing.
                            mainHandler.postDelayed(updateTimeRunnable, 200);
                            DrumlivePackStoreAdapter.PackStoreViewHolder packStoreHolder = (DrumlivePackStoreAdapter.PackStoreViewHolder) getRecyclerView().findViewHolderForAdapterPosition(currentAdapterPositionPlaying);
                            if (packStoreHolder != null) {
                                // The bar range is the track length in milliseconds, so setting
                                // progress to the current position fills it proportionally.
                                packStoreHolder.packPreviewProgressBar.setMax(mp.getDuration());
                                packStoreHolder.packPreviewProgressBar.setProgress(previewPlayer.getCurrentPosition());
                            }
                        }
                    }
                });

                previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Reset after completion so the next tap can set a new data source.
                        previewPlayer.reset();
                        packStoreAdapter.setCurrentPlayingInAppSku(null);
                    }
                });

                try {
                    // Preparing is asynchronous; playback actually starts in onPrepared above.
                    previewPlayer.setDataSource(packStoreDesc.previewURLStr);
                    previewPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the row is returned to the not-playing state.
                    packStoreAdapter.setCurrentPlayingInAppSku(null);
                    currentAdapterPositionPlaying = -1;
                }
            }
        } else {
            // Taps on the rest of the row open the pack, with the analytics event.
            openPack(packStoreDesc, true);
        }
    }
    //endregion

    //endregion

    private void postEmptySequencesMessageToast(final Context context, boolean emptySequencesSuccess) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (emptySequencesSuccess) {
                    Toast.makeText(context, getString(R.string.success_empty_sequences), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, getString(R.string.issue_empty_sequences), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void emptySequenceForPack(final PackStoreDesc packStoreDesc, final boolean shouldLoadEmptySequence) {
        if (getContext() != null) {
            final Context applicationContext = getContext().getApplicationContext();
            RLAsyncQueryHandler.OnSpecificDatabaseOperationObject emptySequenceWork = new RLAsyncQueryHandler.OnSpecificDatabaseOperationObject() {
                @Override
                public void onSpecificOperationObject(ContentResolver cr) {

                    String recordDir = RLEngine.getRecordSampleDir(getActivity());
                    final File packProductDir = new File(recordDir, packStoreDesc.sku);

                    Cursor sessionCursor = cr.query(RemixLiveDatabaseHelper.Sessions.CONTENT_URI,
                            new String[]{"_id", "columnCount"},
                            "samplePackId = ?",
                            new String[]{String.valueOf(packStoreDesc.packId)}, null);
                    if (sessionCursor == null) {
                        postEmptySequencesMessageToast(applicationContext, false);
                        return;
                    } else if (sessionCursor.moveToFirst()) {
                        // get the first session matching pack id
                        long sessionID = sessionCursor.getLong(0);
                        sessionCursor.close();
                        sessionCursor = null;

                        Cursor gridCursor = cr.query(RemixLiveDatabaseHelper.Grids.CONTENT_URI,
                                new String[]{"_id"},
                                "SampleSessionId = ? AND gridType = ?",
                                new String[]{String.valueOf(sessionID), String.valueOf(PackController.GRID_LOOP_TYPE)},
                                "gridType");

                        if (gridCursor == null) {
                            postEmptySequencesMessageToast(applicationContext, false);
                            return;
                        } else if (gridCursor.moveToFirst()) {
                            // get only the first grid of the session
                            long gridID = gridCursor.getLong(0);
                            gridCursor.close();
                            gridCursor = null;

                            Cursor padCursor = cr.query(RemixLiveDatabaseHelper.Pads.CONTENT_URI,
                                    new String[]{"_id", "rowNo"},
                                    "sampleGridId = ? AND columnNo = ?",
                                    new String[]{String.valueOf(gridID), String.valueOf(0)},
                                    "rowNo");


                            if (padCursor != null) {
                                long padID;

                                // create an empty sequence for each pad of the first column, stop at the first failure
                                boolean emptySequencesSuccess = true;

                                while (padCursor.moveToNext()) {
                                    padID = padCursor.getLong(0);
                                    final int padRow = padCursor.getInt(1);
                                    File destinationSequenceDir = new File(packProductDir, String.valueOf(0) + "-" + String.valueOf(padRow));
                                    String sequenceFilename = FileUtils.generateNonExistentFilename(destinationSequenceDir, "Sequence", ".mid", 999);
                                    boolean success = true;
                                    if (!destinationSequenceDir.exists()) {
                                        success = destinationSequenceDir.mkdirs();
                                    }
                                    if (success && sequenceFilename != null) {
                                        final File sequenceFile = new File(destinationSequenceDir, sequenceFilename);
                                        RLEngine.instance.createSequence(16, sequenceFile.getPath());

                                        if (sequenceFile.exists()) {
                                            //update pad to match this new sequence
                                            cr.delete(RemixLiveDatabaseHelper.Samples.CONTENT_URI, "filePath =? ", new String[]{sequenceFile.getPath()});
                                            ContentValues cv = new ContentValues();
                                            cv.put("filePath", sequenceFile.getPath());
                                            cv.put("beats", 16);
                                            cv.put("name", sequenceFilename.replace(".mid", ""));
                                            cv.put("mediaTypeId", RemixLiveDatabaseHelper.Samples.MediaType.Sequence.ordinal());
                                            Uri insertUri = cr.insert(RemixLiveDatabaseHelper.Samples.CONTENT_URI, cv);
                                            if (insertUri != null && TextUtils.isDigitsOnly(insertUri.getLastPathSegment())) {

                                                final long sampleId = ContentUris.parseId(insertUri);

                                                ContentValues updateContentValues = new ContentValues();
                                                updateContentValues.put("sampleTrackId", sampleId);
                                                cr.update(ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padID), updateContentValues, null, null);

                                                if (shouldLoadEmptySequence) {
                                                    // load the sequence on the given pad from the main thread
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            PadController padController = PackController.instance.getPadControllerForPlayerIndex(RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, 0, padRow));
                                                            PadWrapperInfo padWrapperInfo = new PadWrapperInfo();
                                                            padWrapperInfo.sampleId = sampleId;
                                                            padWrapperInfo.mediaType = RemixLiveDatabaseHelper.Samples.MediaType.Sequence;
                                                            padWrapperInfo.sampleType = 0;
                                                            padWrapperInfo.filePath = sequenceFile.getPath();
                                                            padWrapperInfo.beats = 16;

                                                            padController.loadNewSample(padWrapperInfo, false);

                                                        }
                                                    });
                                                }
                                            } else {
                                                // an issue made the sequence not being recorded in db, postEmptySequencesMessage accordingly
                                                emptySequencesSuccess = false;
                                                break;
                                            }

                                        } else {
                                            // an issue made the sequence file not being created, postEmptySequencesMessage accordingly
                                            emptySequencesSuccess = false;
                                            break;
                                        }
                                    } else {
                                        //an issue made the directories not being created
                                        emptySequencesSuccess = false;
                                        break;
                                    }
                                }

                                padCursor.close();

                                postEmptySequencesMessageToast(applicationContext, emptySequencesSuccess);
                            } else {
                                // the pad of the first grid of the pack couldn't be retrieved
                                postEmptySequencesMessageToast(applicationContext, false);
                            }
                        } else {
                            // the grid couldn't be retrieved
                            postEmptySequencesMessageToast(applicationContext, false);
                            gridCursor.close();
                        }
                    } else {
                        // the pack session couldn't be retrieved
                        postEmptySequencesMessageToast(applicationContext, false);
                        sessionCursor.close();
                    }
                }
            };
            new RLAsyncQueryHandler(applicationContext.getContentResolver()).startSpecificOperation(0, emptySequenceWork);
        }
    }


    /**
     * Switching category closes the search view and shows the category's full list, then marks the
     * matching button selected.
     */
    private View.OnClickListener onTagGenreBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (searchItem.isActionViewExpanded()) {
                searchItem.collapseActionView();
            }

            // The tag set on each button is its key in packsByTagIDArray.
            currentTagID = (int) v.getTag();
            packStoreAdapter.setPacks(packsByTagIDArray.get(currentTagID));
            refreshTagSelection();
        }
    };

    /**
     * Gives each real category with at least MIN_PACKS_TO_DISPLAY_CATEGORY packs its own button
     * and moves the packs of smaller categories into the Other list, then adds the Other button.
     * Buttons follow SparseArray key order, so genres appear by ascending category ID after
     * Downloaded. For example, with category 1 holding 3 packs and category 4 holding 1, category
     * 1 gets a button and the pack of category 4 moves to Other. The Other list must already exist
     * when this runs.
     */
    private void addGenresBtnFromPacksList() {
        LinearLayout buttonsLayout = (LinearLayout) getView().findViewById(R.id.buttons_linear);

        List<Integer> potientalKeysToRemove = new ArrayList<>();

        for (int i = 0; i < packsByTagIDArray.size(); i++) {
            int categoryID = packsByTagIDArray.keyAt(i);
            List<PackStoreDesc> packsList = packsByTagIDArray.valueAt(i);

            // Negative keys are the pseudo lists and never get a genre button here.
            if (categoryID >= 0) {
                if (packsList.size() >= MIN_PACKS_TO_DISPLAY_CATEGORY) {
                    // Create Genre Btn
                    Button genreBtn = new Button(new ContextThemeWrapper(getActivity(), R.style.drumlivePackStoreCategoryStyle), null, R.style.drumlivePackStoreCategoryStyle);
                    genreBtn.setText(RLUtils.getCategoryResFromID(categoryID));
                    genreBtn.setTag(categoryID);
                    genreBtn.setOnClickListener(onTagGenreBtnClick);
                    categoryTagsBtns.add(genreBtn);
                    buttonsLayout.addView(genreBtn, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                } else {
                    // move to other packs list
                    List<PackStoreDesc> otherPacksList = packsByTagIDArray.get(OTHER_PACKS_ID);
                    otherPacksList.addAll(packsList);
                    // Removal is deferred because removing while walking the SparseArray by index
                    // would shift later entries and skip some.
                    potientalKeysToRemove.add(categoryID);
                }
            }

        }

        for (Integer keyToRemove : potientalKeysToRemove) {
            packsByTagIDArray.remove(keyToRemove);
        }

        // Other gets a button whenever its list exists, even when nothing was moved into it.
        if (packsByTagIDArray.get(OTHER_PACKS_ID) != null) {
            Button otherPackBtn = new Button(new ContextThemeWrapper(getActivity(), R.style.drumlivePackStoreCategoryStyle), null, R.style.drumlivePackStoreCategoryStyle);
            otherPackBtn.setText(R.string.other);
            otherPackBtn.setTag(OTHER_PACKS_ID);
            otherPackBtn.setOnClickListener(onTagGenreBtnClick);
            categoryTagsBtns.add(otherPackBtn);
            buttonsLayout.addView(otherPackBtn, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * An empty path means not local, a path starting with "OBB:" counts as local without a file
     * check, and any other path is local only if that file exists.
     */
    private boolean isPackLocallyExist(String resetFilePath) {
        boolean isLocal = false;

        if (TextUtils.isEmpty(resetFilePath)) {
            isLocal = false;
        } else if (resetFilePath.startsWith("OBB:")) {
            isLocal = true;

        } else {
            isLocal = new File(resetFilePath).exists();
        }

        return isLocal;
    }

    /**
     * Builds a new request queue with a 1 MB disk cache in the app cache directory and issues a
     * GET for the catalog. Both listeners restart the loader, so a failed request still leads to
     * onLoadFinished showing the local packs. The request tag lets onDestroyView cancel it.
     */
    private void launchJSONRequest() {
        Cache cache = new DiskBasedCache(getActivity().getCacheDir(), 1024 * 1024); // 1MB cap
        // Instantiate the RequestQueue with the cache and network.
        mRequestQueue = new RequestQueue(cache, network);

        // Start the queue
        mRequestQueue.start();

        // Formulate the request and handle the response.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, RLUtils.URL_JSON_INAPP, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null) {
                            // Stored before restarting so onLoadFinished sees the catalog and
                            // takes the merge path.
                            inAppJSON = response;
                            getLoaderManager().restartLoader(com.evlevan.mvlib.R.id.loader_content, null, DrumlivePackStoreFragment.this);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        getLoaderManager().restartLoader(com.evlevan.mvlib.R.id.loader_content, null, DrumlivePackStoreFragment.this);
                    }
                });
        jsObjRequest.setTag("packRequest");

        // Add the request to the RequestQueue.
        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Aligns a local pack with its catalog entry. Pricing follows the same rules as for
     * catalog-only packs, except the discount is read from discount_android, where a missing value
     * reads as 0 and so counts as premium. Only a pricing change is written back to the database,
     * by packId and asynchronously; the banner URL is updated in memory only, and a missing banner
     * reads as an empty string.
     */
    private void checkLocalAndJSONCoherency(PackStoreDesc localPackStoreDesc, JSONObject serverInAppObject) throws JSONException {

        // check if local and server pack are both premium or not
        boolean serverPackIsPremium = serverInAppObject.optInt("discount_android") != 100;
        PackStoreDesc.PricingType type = serverPackIsPremium ? PackStoreDesc.PricingType.PREMIUM : PackStoreDesc.PricingType.FREE;

        // check if server pack if rewarded
        if (serverInAppObject.optInt("video_rewardable") != 0) {
            // Rewardable overrides the premium or free choice made above.
            type = PackStoreDesc.PricingType.PREMIUM_WITH_REWARDED;
        }
        ContentValues cv = new ContentValues();
        if (localPackStoreDesc.pricingType != type) {
            localPackStoreDesc.pricingType = type;
            cv.put("isPremium", serverPackIsPremium);
        }

        // check for banner url
        String serverBannerUrl = serverInAppObject.optString("cellartwork_652").replace(" ", "%20");
        if (!TextUtils.equals(localPackStoreDesc.bannerArtworkUrl, serverBannerUrl)) {
            localPackStoreDesc.bannerArtworkUrl = serverBannerUrl;
        }

        // Nothing is written when pricing already matched.
        if (cv.size() > 0) {
            PackUpdateAsyncQueryHandler handler = new PackUpdateAsyncQueryHandler(getActivity().getContentResolver());
            handler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Packs.CONTENT_URI, localPackStoreDesc.packId), cv, null, null);
        }
    }

    /**
     * Reads bytes downloaded and total size for every pending download from DownloadManager and
     * sets the matching row's bar to a percentage. For example 2,500,000 of 10,000,000 bytes gives
     * 25. Rows are found by stable item id for the sku, so rows that are off screen are skipped.
     * The bar stays indeterminate until progress is above zero, which also covers a total size
     * that is not yet known.
     */
    private void checkDownloadStatus() {
        if (packStoreAdapter != null && getActivity() != null) {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            LongSparseArray<String> downloads = ImportManager.getInstance(getActivity()).getCopyPackDownloadsArray();
            long[] ids = new long[downloads.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = downloads.keyAt(i);
            }
            // DownloadManager is only queried when at least one id is pending.
            if (ids.length != 0) {
                downloadQuery.setFilterById(ids);

                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                Cursor cursor = downloadManager.query(downloadQuery);
                if (cursor != null) {
                    long currentDownloadId;

                    while (cursor.moveToNext()) {
                        currentDownloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int progress = (int) (downloadedBytes / ((float) totalBytes) * 100);
                        String sku = downloads.get(currentDownloadId);
                        long itemIdBySku = packStoreAdapter.getItemIdByProductId(sku);
                        DrumlivePackStoreAdapter.PackStoreViewHolder viewHolder = (DrumlivePackStoreAdapter.PackStoreViewHolder) getRecyclerView().findViewHolderForItemId(itemIdBySku);
                        if (viewHolder != null) {
                            if (progress > 0) {
                                viewHolder.packDownloadProgressBar.setIndeterminate(false);
                            }
                            viewHolder.packDownloadProgressBar.setProgress(progress);
                        }
                    }

                    cursor.close();
                }
            }
        }
    }

    /**
     * Filters the current tag's full list by case-insensitive substring match on title, then
     * description, then category label, and returns true when a new filter was applied. Text that
     * is the same as before, or empty both before and now (for example null then ""), changes
     * nothing. Clearing a non-empty filter matches every pack, since every string contains the
     * empty string, which restores the full list. For example "hip" keeps a pack titled "Hip Hop".
     */
    protected boolean manageTextChange(String newText) {
        boolean changed = false;
        if (getActivity() != null && packStoreAdapter != null) {
            boolean filterModeChanged = TextUtils.isEmpty(filterSearchText) && TextUtils.isEmpty(newText);
            if (!TextUtils.equals(newText, filterSearchText) && !filterModeChanged) {
                filterSearchText = newText;
                List<PackStoreDesc> packs = packsByTagIDArray.get(currentTagID);
                List<PackStoreDesc> filteredPacks = new ArrayList<>();
                if (packs != null) {
                    newText = newText.toLowerCase();
                    for (PackStoreDesc packStoreDesc : packs) {
                        if (packStoreDesc.title.toLowerCase().contains(newText)) {
                            filteredPacks.add(packStoreDesc);
                        } else if (packStoreDesc.desc != null && packStoreDesc.desc.toLowerCase().contains(newText)) {
                            filteredPacks.add(packStoreDesc);
                        } else if (getString(RLUtils.getCategoryResFromID(packStoreDesc.categoryID)).toLowerCase().contains(newText)) {
                            filteredPacks.add(packStoreDesc);
                        }
                    }
                }
                packStoreAdapter.setPacks(filteredPacks);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Exactly the buttons whose tag equals currentTagID end up selected.
     */
    private void refreshTagSelection() {
        for (Button tagBtn : categoryTagsBtns) {
            if ((int) tagBtn.getTag() == currentTagID) {
                tagBtn.setSelected(true);
            } else {
                tagBtn.setSelected(false);
            }
        }
    }


    /**
     * Logs an analytics click event named after the pricing type, then takes the first matching
     * case: premium without subscription opens the premium screen; rewarded that is not unlocked
     * and not subscribed shows an ad with this fragment as callback; an owned local pack with a
     * valid id is loaded and the activity finishes; otherwise a pack with a download URL and no
     * download already running for its sku is downloaded. If none apply, nothing happens.
     */
    private void openPack(PackStoreDesc packStoreDesc, boolean sendFirebaseTag) {

        String fireBaseCategoryClick = null;
        switch (packStoreDesc.pricingType) {
            case FREE:
                fireBaseCategoryClick = "click_FreePack";
                break;
            case PREMIUM:
                fireBaseCategoryClick = "click_PaidPack";
                break;
            case PREMIUM_WITH_REWARDED:
                fireBaseCategoryClick = "click_RewardedPack";
                break;
            default:
                break;
        }

        if (sendFirebaseTag) {
            FirebaseAnalytics.getInstance(getActivity()).logEvent(fireBaseCategoryClick, null);
        }

        // Subscription unlocks both premium and rewarded packs without further steps.
        if (packStoreDesc.pricingType == PackStoreDesc.PricingType.PREMIUM && !BeatSnapBillingController.isSubscribed()) {
            Intent intent = new Intent(getActivity(), BeatSnapGoPremiumActivity.class);
            startActivity(intent);
        } else if (packStoreDesc.pricingType == PackStoreDesc.PricingType.PREMIUM_WITH_REWARDED && !BeatSnapBillingController.isPackRewardedUnlocked(packStoreDesc.sku) && !BeatSnapBillingController.isSubscribed()) {
            ((DrumliveLibraryActivity) getActivity()).launchDisplayAdsForPack(packStoreDesc, this);
        } else if (packStoreDesc.isLocalOwned && packStoreDesc.packId >= 0) {

            PackController.instance.loadPack(packStoreDesc.packId, null);
            getActivity().finish();
        } else if (!TextUtils.isEmpty(packStoreDesc.downloadURLStr) && ImportManager.getInstance(getActivity()).getDownloadIDFromSku(packStoreDesc.sku) < 0) {
            downloadPack(packStoreDesc);
        }
    }

    /**
     * Pause, stop and reset return the player to its idle state so a new data source can be set.
     */
    private void stopAndResetPreviewPlayer() {
        if (previewPlayer != null) {
            previewPlayer.pause();
            previewPlayer.stop();
            previewPlayer.reset();
        }
    }

    /**
     * Downloads the pack archive through DownloadManager into the import directory under the app's
     * external files, named after the last segment of the download URL. Nothing is enqueued, and a
     * toast is shown, when the import directory is empty or external storage is not mounted. The
     * sku is recorded both here and in ImportManager so polling and the later loader result can
     * find it.
     */
    private void downloadPack(PackStoreDesc packStoreDesc) {
        if (getActivity() != null) {
            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            Uri downloadUri = Uri.parse(packStoreDesc.downloadURLStr);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setTitle(packStoreDesc.title);
            String importZip = RLEngine.getPrivateImportDir(getActivity());
            if (TextUtils.isEmpty(importZip)) {
                Toast.makeText(getActivity(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
            } else {
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Toast.makeText(getActivity(), R.string.error_download_dir, Toast.LENGTH_LONG).show();
                } else {
                    request.setDestinationInExternalFilesDir(getActivity(), importZip, downloadUri.getLastPathSegment());

                    currentProductIdLoading = packStoreDesc.sku;
                    long currentDownloadId = downloadManager.enqueue(request);
                    ImportManager.getInstance(getActivity()).putNewDownload(currentDownloadId, packStoreDesc.sku);
                    long itemIdBySku = packStoreAdapter.getItemIdByProductId(currentProductIdLoading);
                    DrumlivePackStoreAdapter.PackStoreViewHolder viewHolder = (DrumlivePackStoreAdapter.PackStoreViewHolder) getRecyclerView().findViewHolderForItemId(itemIdBySku);
                    if (viewHolder != null) {
                        // The bar spins until checkDownloadStatus reports progress above zero.
                        viewHolder.packDownloadProgressBar.setIndeterminate(true);
                    }
                    // Starts polling; updateDownloadRunnable keeps rescheduling itself while
                    // downloads are pending.
                    mainHandler.post(updateDownloadRunnable);
                }
            }
        }
    }

    @Override
    public void onDownloadDone(long dowloadId, String sku, boolean success) {
        // Only a successful download of the pack last started here resets its bar; opening it
        // happens in onLoadFinished when its row appears.
        if (success && TextUtils.equals(sku, currentProductIdLoading)) {


            long itemIdBySku = packStoreAdapter.getItemIdByProductId(sku);
            DrumlivePackStoreAdapter.PackStoreViewHolder viewHolder = (DrumlivePackStoreAdapter.PackStoreViewHolder) getRecyclerView().findViewHolderForItemId(itemIdBySku);
            if (viewHolder != null) {
                viewHolder.packDownloadProgressBar.setProgress(0);
            }
        }
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView rv) {
        super.onRecyclerViewCreated(rv);
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_slide_from_right);
        rv.setLayoutAnimation(animation);
        RecyclerView.ItemAnimator animator = rv.getItemAnimator();
        // Turning off change animations lets rows rebind in place instead of cross-fading when the
        // adapter reports changes.
        if (animator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Created in onCreateView or onStart and released and nulled in onStop, so every use checks
     * for null.
     */
    private MediaPlayer previewPlayer;
    /**
     * Adapter position of the row whose preview is playing, or -1 when none.
     */
    private int currentAdapterPositionPlaying = -1;

    private void updateProgressBar() {
        // Does nothing when no preview is playing or the list is gone; a row scrolled off screen
        // is skipped.
        if (getRecyclerView() != null && currentAdapterPositionPlaying >= 0 && previewPlayer != null) {
            DrumlivePackStoreAdapter.PackStoreViewHolder packStoreViewHolder = (DrumlivePackStoreAdapter.PackStoreViewHolder) getRecyclerView().findViewHolderForAdapterPosition(currentAdapterPositionPlaying);
            if (packStoreViewHolder != null) {
                packStoreViewHolder.packPreviewProgressBar.setProgress(previewPlayer.getCurrentPosition());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreates the player released by onStop when the fragment is shown again.
        if (previewPlayer == null) {
            previewPlayer = new MediaPlayer();
        }
        // Paired with the removal in onStop, so purchase updates arrive only while the fragment is
        // started.
        BeatSnapBillingController.getInstance().addPurchaseUpdateListener(this);
    }

    @Override
    public void onPause() {
        // Only a playing preview is stopped, so leaving the screen silences it.
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.pause();
            previewPlayer.stop();
            previewPlayer.reset();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // The player is released here and rebuilt in onStart.
        BeatSnapBillingController.getInstance().removePurchaseUpdateListener(this);
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
        super.onStop();
    }

    @Override
    public void onRewardedSuccess(PackStoreDesc packStoreDesc) {
        // Rows are rebound so the unlocked state shows, then the pack is opened again with the
        // analytics event turned off so the click is not logged twice.
        getRecyclerViewAdapter().notifyDataSetChanged();
        openPack(packStoreDesc, false);
    }


    /**
     * Runs the pack update from checkLocalAndJSONCoherency off the UI thread; the completion
     * callback only delegates to the base class.
     */
    static class PackUpdateAsyncQueryHandler extends AsyncQueryHandler {

        PackUpdateAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
        }
    }
}
