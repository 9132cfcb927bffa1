/*
 * Runs an in-app store screen for one kind of item: sample packs, effects or features, chosen with
 * a category by the starting intent. onCreate checks connectivity and waits for the billing
 * controller to report its purchase query. Only then does it fetch the store JSON with Volley; the
 * response feeds a loader whose list goes into an adapter of the matching kind. Adapter callbacks
 * start audio previews through one shared MediaPlayer, queue and cancel pack downloads through
 * DownloadManager and ImportManager, and start purchases. A main-thread Handler polls preview
 * progress every 200 ms and download progress every 500 ms, and purchase updates restart the
 * loader.
 */
package com.evlevan.remixlive.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.PictureDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.caverock.androidsvg.SVG;
import com.evlevan.common.billing.AbstractBillingController;
import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.InAppAdapter;
import com.evlevan.remixlive.adapters.InAppFeatureAdapter;
import com.evlevan.remixlive.adapters.InAppFxAdapter;
import com.evlevan.remixlive.adapters.InAppPackAdapter;
import com.evlevan.remixlive.adapters.holders.InAppHolder;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.database.ImportManager;
import com.evlevan.remixlive.image.SvgDecoder;
import com.evlevan.remixlive.image.SvgDrawableTranscoder;
import com.evlevan.remixlive.image.SvgSoftwareLayerSetter;
import com.evlevan.remixlive.loaders.InAppLoader;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.utils.RLUtils;
import com.evlevan.remixlive.widget.ActiveRefreshView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own loader callback, adapter listener, download listener and purchase listener. The
 * purchase listener is attached in onStart and detached in onStop. The download listener is set
 * only for the PACK store and cleared in onDestroy.
 */
public class InAppDetailsActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<List<InAppDesc>>, InAppAdapter.InAppInteractionListener,
        ImportManager.DownloadListener, AbstractBillingController.BillingPurchasesListener {

    /**
     * Intent extra holding the ordinal of an InAppType; onCreate indexes InAppType.values() with
     * it, and an absent extra means PACK.
     */
    public static final String STORE_TYPE_KEY = "store_type";
    /**
     * Intent extra passed through to the loader to narrow the list; an absent extra gives 0.
     */
    public static final String CATEGORY_ID_KEY = "category_id";
    private RecyclerView recyclerView;
    private TextView emptyView;

    private InAppAdapter adapter;

    /**
     * Filled by the Volley response just before initLoader runs, so onCreateLoader must not be
     * reached before the JSON has arrived.
     */
    private JSONObject inAppJSON;
    View progressContainer;

    private InAppDesc.InAppType storeType;
    private int categoryID = 0;

    /**
     * Plain HttpURLConnection-based network layer, combined with a disk cache into the request
     * queue in onCreate.
     */
    Network network = new BasicNetwork(new HurlStack());
    RequestQueue mRequestQueue;

    boolean isStopped = false;
    /**
     * Created with the activity on the main thread, so the preview and download runnables posted
     * here update views on the UI thread.
     */
    private Handler mainHandler = new Handler();

    /**
     * Glide pipeline that loads a Uri, decodes it as SVG and turns it into a PictureDrawable; only
     * the FX and FEATURE adapters receive it.
     */
    private GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> requestBuilder;

    static {
        // Runs once when the class loads, before any instance inflates the vector header
        // drawables, so AppCompat can load vectors from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onStart() {
        // onStop releases and nulls the player, so a fresh one is made here when the activity
        // becomes visible again.
        super.onStart();
        isStopped = false;
        if (previewPlayer == null) {
            previewPlayer = new MediaPlayer();
        }

        // listen for Purchase update
        RemixliveBillingController.getInstance().addPurchaseUpdateListener(this);


        // Downloads may still be running from an earlier visit, so polling restarts right away if
        // ImportManager still tracks any.
        if (storeType == InAppDesc.InAppType.PACK) {
            ImportManager.getInstance(this).setDownloadListener(this);
            if (ImportManager.getInstance(this).getCopyPackDownloadsArray().size() > 0) {
                mainHandler.post(updateDownloadRunnable);
            }
        }
    }

    @Override
    protected void onStop() {
        // Releases the native player while the activity is not visible; onStart builds a new one.
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
        RemixliveBillingController.getInstance().removePurchaseUpdateListener(this);

        if (storeType == InAppDesc.InAppType.PACK) {
            // Stops the 500 ms download polling, but the download listener stays set until
            // onDestroy.
            mainHandler.removeCallbacks(updateDownloadRunnable);
        }
        isStopped = true;
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Resets only a playing player; an idle or already reset one is left alone.
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.pause();
            previewPlayer.stop();
            previewPlayer.reset();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (storeType == InAppDesc.InAppType.PACK) {
            ImportManager.getInstance(this).setDownloadListener(null);
        }
        // Stops the queue's dispatcher threads so no more request callbacks are dispatched once
        // the activity is gone.
        mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Defaults match the PACK values and stay in effect if the switch matches no case.
        int headerDrawableResId = R.drawable.vector_pack_header;
        int titleId = R.string.sample_packs;
        int titleDescriptionId = R.string.pack_desc;

        Intent startIntent = getIntent();
        storeType = InAppDesc.InAppType.values()[startIntent.getIntExtra(STORE_TYPE_KEY, InAppDesc.InAppType.PACK.ordinal())];
        categoryID = startIntent.getIntExtra(CATEGORY_ID_KEY, 0);

        // Each case calls setTheme before super.onCreate and setContentView, which is what lets
        // the chosen store theme style the inflated views.
        switch (storeType) {
            case PACK:
                setTheme(R.style.PackStore);
                headerDrawableResId = R.drawable.vector_pack_header;
                titleId = R.string.sample_packs;
                titleDescriptionId = R.string.pack_desc;
                // Change preference when displaying Free packs
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // Opening the pack store turns off the free-packs ad flag that SamplePackActivity
                // reads, so that ad stops being shown.
                settings.edit().putBoolean(SamplePackActivity.FREE_PACKS_AD_SHOULD_SHOW_KEY, false).apply();
                break;
            case FX:
                setTheme(R.style.FxStore);
                headerDrawableResId = R.drawable.vector_fx_header;
                titleId = R.string.fx;
                titleDescriptionId = R.string.fx_desc;
                break;
            case FEATURE:
                setTheme(R.style.FeatureStore);
                headerDrawableResId = R.drawable.vector_features_header;
                titleId = R.string.features;
                titleDescriptionId = R.string.features_desc;
                break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_details);

        // Kept invisible until a load fails, a load returns nothing, or there is no connection;
        // non-PACK stores keep the layout's default text.
        emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setVisibility(View.INVISIBLE);
        if (storeType == InAppDesc.InAppType.PACK) {
            emptyView.setText(R.string.no_packs_found);
        }


        // Effect and feature rows load SVG icons through this builder: the stream is decoded to
        // SVG, converted to a PictureDrawable and faded in, with a software-layer listener
        // attached.
        requestBuilder = Glide.with(this)
                .using(Glide.buildStreamModelLoader(Uri.class, this), InputStream.class)
                .from(Uri.class)
                .as(SVG.class)
                .transcode(new SvgDrawableTranscoder(), PictureDrawable.class)
                .sourceEncoder(new StreamEncoder())
                .cacheDecoder(new FileToStreamDecoder<>(new SvgDecoder()))
                .decoder(new SvgDecoder())
                .animate(android.R.anim.fade_in)
                .listener(new SvgSoftwareLayerSetter<Uri>());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setTitle(titleId);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setSubtitle(titleDescriptionId);


        // A Volley disk cache in the app cache dir limited to 1024 * 1024 = 1,048,576 bytes.
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap

        mRequestQueue = new RequestQueue(cache, network);

        // The queue is started here, but the JSON request is only added once the billing query
        // succeeds.
        mRequestQueue.start();

        ImageView headerImage = (ImageView) findViewById(R.id.inapp_header);
        headerImage.setImageResource(headerDrawableResId);
        // Built now and queued later. On success it stores the JSON and starts the loader; on
        // failure it shows the store-unavailable message.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, RLUtils.URL_JSON_INAPP, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        inAppJSON = response;

                        // Loader id 0 is the only loader; onPurchasesUpdated restarts this same
                        // id.
                        getSupportLoaderManager().initLoader(0, null, InAppDetailsActivity.this);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, network or parse, ends on the store-unavailable
                        // message with the spinner hidden.
                        error.printStackTrace();
                        emptyView.setText(R.string.store_not_available);
                        manageEmptyView(true);
                    }
                });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        assert recyclerView != null;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Preview audio goes to the music stream; onStart only replaces the player if it is null.
        previewPlayer = new MediaPlayer();
        previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The list is hidden and the spinner shown until onLoadFinished or manageEmptyView swaps
        // them.
        recyclerView.setVisibility(View.GONE);
        progressContainer = findViewById(R.id.progress_container);
        progressContainer.setVisibility(View.VISIBLE);

        // Check that we have Internet
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connecting network also counts, so a link that is still coming up does not show the
        // no-internet message.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // With no network, neither the billing wait nor the refresh view is set up, and the screen
        // just shows the no-internet text.
        if (!isConnected) {
            emptyView.setText(R.string.no_internet);
            manageEmptyView(true);

        } else {
            // First : we wait for the in_apps query purchases to be done
            RemixliveBillingController.getInstance().registerOrCallFirstQueryInAppListener(new AbstractBillingController.QueryPurchaseListener() {
                @Override
                public void onQueryPurchasesDone(boolean isOk) {
                    // The store is only fetched after a successful purchase query, so owned items
                    // can be marked when the list is built.
                    if (isOk) {
                        // Load InApps json content
                        mRequestQueue.add(jsObjRequest);
                    } else {
                        emptyView.setText(R.string.store_not_available);
                        manageEmptyView(true);
                    }
                }

            });

            ActiveRefreshView.createAndAttachRefreshView(getWindow().getDecorView());
        }
    }

    @Override
    public Loader<List<InAppDesc>> onCreateLoader(int id, Bundle args) {
        // Builds the list from the stored JSON for this store type and category; it is called only
        // after the Volley response has set inAppJSON.
        return new InAppLoader(this, inAppJSON, storeType, categoryID);
    }

    @Override
    public void onLoadFinished(Loader<List<InAppDesc>> loader, List<InAppDesc> data) {

        // The adapter kind is picked once from storeType; later loads, such as restarts after a
        // purchase, only swap data into it.
        if (adapter == null) {
            switch (storeType) {
                case PACK:
                    adapter = new InAppPackAdapter(data, this);
                    break;
                case FX:
                    adapter = new InAppFxAdapter(data, this, requestBuilder);
                    break;
                case FEATURE:
                    adapter = new InAppFeatureAdapter(data, this, requestBuilder);
                    break;
            }

        } else {
            adapter.setInApps(data);
        }

        recyclerView.setAdapter(adapter);

        // A null or empty list shows the empty view; either way the spinner is hidden.
        manageEmptyView(data == null || data.size() <= 0);
        // Here we check-transition from loader to recyclerView

        progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        recyclerView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        progressContainer.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

    }

    /**
     * Always hides the progress container as well, so both error paths and the empty-result path
     * end the loading state.
     */
    private void manageEmptyView(boolean isRecyclerViewEmpty) {
        if (emptyView != null) {
            emptyView.setVisibility(isRecyclerViewEmpty ? View.VISIBLE : View.GONE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<InAppDesc>> loader) {

    }

    /**
     * *****************************************************************************************************************
     * InApp interactions
     * *****************************************************************************************************************
     */
    private MediaPlayer previewPlayer;
    /**
     * Adapter position of the row being previewed, or -1 when nothing plays; the prepared callback
     * and updateProgressBar look up the row by it.
     */
    private int currentAdapterPositionPlaying = -1;
    /**
     * Reposts itself every 200 ms only while the player is playing, so polling ends by itself on
     * pause, stop or completion.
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

    /**
     * Polls every 500 ms while ImportManager still tracks downloads and stops once that copy is
     * empty.
     */
    private Runnable updateDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            checkDownloadStatus();
            if (ImportManager.getInstance(InAppDetailsActivity.this).getCopyPackDownloadsArray().size() > 0) {
                mainHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Toggles previews. Tapping the row that is playing stops it; tapping another stops the
     * current one and starts the new one.
     */
    @Override
    public void onPreviewingInApp(InAppDesc inApp, boolean wasPreviewed, int adapterPositionInApp) {
        if (adapter != null) { // could occur if activity destroyed

            // The player is reset to idle first because setDataSource is only allowed on an idle
            // MediaPlayer.
            stopAndResetPreviewPlayer();
            if (wasPreviewed) { // we were playing and want to stop
                adapter.setCurrentPlayingInAppSku(null);
                currentAdapterPositionPlaying = -1;
            } else {
                // mark this in-app as the one being previewed
                adapter.setCurrentPlayingInAppSku(inApp.sku);
                currentAdapterPositionPlaying = adapterPositionInApp;
                // Playback starts only once async preparation ends. The bar's max becomes the
                // duration in ms, and polling starts only if the row is on screen.
                previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // findViewHolderForAdapterPosition returns null for rows scrolled off
                        // screen; then the sound still plays but no progress is shown.
                        InAppHolder holder = (InAppHolder) recyclerView.findViewHolderForAdapterPosition(currentAdapterPositionPlaying);
                        if (holder != null) {
                            holder.previewProgressBar.setMax(mp.getDuration());
                            holder.previewProgressBar.setProgress(previewPlayer.getCurrentPosition());
                            mainHandler.postDelayed(updateTimeRunnable, 200);
                        }
                    }
                });

                // Once playing is finished
                previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the player returns to idle and the adapter stops marking
                        // the row as playing.
                        previewPlayer.reset();
                        adapter.setCurrentPlayingInAppSku(null);
                    }
                });

                // prepareAsync returns at once and onPrepared does the rest. If setDataSource
                // throws IOException, the playing mark and position are cleared.
                try {
                    previewPlayer.setDataSource(inApp.previewURLStr);
                    previewPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    adapter.setCurrentPlayingInAppSku(null);
                    currentAdapterPositionPlaying = -1;
                }

            }
        }
    }

    @Override
    public void onDownloadingInApp(InAppDesc inApp, int adapterPosition) {
        // TODO : check if we already have downloaded these packs (depending on version!!
        DownloadManager mManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(inApp.downloadURLStr);
        DownloadManager.Request mRequest = new DownloadManager.Request(downloadUri);
        mRequest.setTitle(inApp.title);
        // An empty private import dir shows an error toast and enqueues nothing.
        String targetDir = RLEngine.getPrivateImportDir(this);
        if (TextUtils.isEmpty(targetDir)) {
            Toast.makeText(this, R.string.error_download_dir, Toast.LENGTH_LONG).show();
            return;
        }

        // The file keeps the URL's last path segment as its name: a URL ending in /packs/drums.zip
        // is saved as drums.zip under targetDir in the app's external files dir.
        mRequest.setDestinationInExternalFilesDir(this, targetDir, downloadUri.getLastPathSegment());

        long downloadId = mManager.enqueue(mRequest);

        // Records the download id with its sku so polling, cancelling and the done callback can
        // map system downloads back to rows; polling then starts.
        ImportManager.getInstance(this).putNewDownload(downloadId, inApp.sku);
        mainHandler.post(updateDownloadRunnable);
    }

    @Override
    public void onCancellingDownloadInApp(InAppDesc inApp) {
        // Scans a copy of the tracked downloads and cancels only the first entry whose sku
        // matches.
        LongSparseArray<String> ongoingDownloads = ImportManager.getInstance(this).getCopyPackDownloadsArray();
        int size = ongoingDownloads.size();
        for (int i = 0; i < size; i++) {
            String sku = ongoingDownloads.valueAt(i);
            if (TextUtils.equals(inApp.sku, sku)) {
                long downloadID = ongoingDownloads.keyAt(i);
                DownloadManager mManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // DownloadManager.remove cancels the download and deletes any partial file.
                mManager.remove(downloadID);
                break;
            }
        }

    }

    @Override
    public void onPurchasingInApp(InAppDesc inApp) {
        // Starts the billing flow as a one-off in-app product; the result comes back through
        // onPurchasesUpdated.
        RemixliveBillingController.getInstance().buySkuItem(inApp.sku, this, "inapp");
    }

    private void stopAndResetPreviewPlayer() {
        if (previewPlayer != null) {
            previewPlayer.pause();
            previewPlayer.stop();
            previewPlayer.reset();
        }
    }

    /**
     * Does nothing if no row is marked as playing, the player was released, or the row is off
     * screen.
     */
    private void updateProgressBar() {
        if (recyclerView != null && currentAdapterPositionPlaying >= 0) {
            if (previewPlayer == null)
                return;

            InAppHolder holder = (InAppHolder) recyclerView.findViewHolderForAdapterPosition(currentAdapterPositionPlaying);
            if (holder != null) {
                holder.previewProgressBar.setProgress(previewPlayer.getCurrentPosition());
            }
        }
    }

    /**
     * Runs only for the PACK store with an adapter. It asks DownloadManager about all tracked ids
     * in one query and sets each visible row's download bar.
     */
    private void checkDownloadStatus() {
        if (storeType == InAppDesc.InAppType.PACK && adapter != null) {
            DownloadManager.Query mQuery = new DownloadManager.Query();
            LongSparseArray<String> ongoingDownloads = ImportManager.getInstance(this).getCopyPackDownloadsArray();
            long[] downloadIds = new long[ongoingDownloads.size()];
            for (int i = 0; i < downloadIds.length; i++) {
                downloadIds[i] = ongoingDownloads.keyAt(i);
            }
            // Returns early because an empty id filter would not limit the query to tracked
            // downloads.
            if (downloadIds.length == 0)
                return;

            mQuery.setFilterById(downloadIds);
            DownloadManager mManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = mManager.query(mQuery);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    long downloadID = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    int bytesDLSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int sizeInBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Percentage in float math: 2,500,000 of 10,000,000 bytes gives 0.25 * 100 =
                    // 25.
                    int progress = (int) (((float) bytesDLSoFar / (float) sizeInBytes) * 100);
                    String sku = ongoingDownloads.get(downloadID);
                    // The cast holds because this branch only runs for PACK, where onLoadFinished
                    // makes an InAppPackAdapter. The sku is mapped to a stable item id to find the
                    // row.
                    long itemId = ((InAppPackAdapter) adapter).getItemIdBySku(sku);
                    InAppHolder holder = (InAppHolder) recyclerView.findViewHolderForItemId(itemId);
                    if (holder != null) {
                        holder.downloadProgressBar.setProgress(progress);
                    }
                }
                // Closed after all rows are read so the DownloadManager cursor is freed on each
                // 500 ms poll.
                cursor.close();
            }
        }
    }

    /**
     * Only the PACK store registers as download listener, so the adapter here is an
     * InAppPackAdapter; it is told whether the sku's download succeeded.
     */
    @Override
    public void onDownloadDone(long dowloadId, String sku, boolean success) {
        if (adapter != null) {
            ((InAppPackAdapter) adapter).setDownloadFinished(sku, success);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Reruns the loader on the JSON already held, with no new network fetch, so owned state is
     * refreshed after a purchase.
     */
    @Override
    public void onPurchasesUpdated() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }
}
