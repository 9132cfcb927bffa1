/*
 * Shows a sample-pack store screen with horizontal rows for recent, on-sale, free and loop/drum
 * packs, plus genre buttons that show pack counts. onCreate builds the views and sends a Volley
 * GET for the catalog JSON. On success the response is stored in inAppJSON and the loader is
 * started; onCreateLoader passes that JSON to InAppLoader, and onLoadFinished splits the resulting
 * list into the rows. The progress, content and empty views are switched by the request error
 * path, the connectivity check and the loader result. Category and genre clicks open
 * InAppDetailsActivity with a category id, and card clicks open PackDetailActivity.
 */
package com.evlevan.remixlive.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.InAppPackCardAdapter;
import com.evlevan.remixlive.loaders.InAppLoader;
import com.evlevan.remixlive.utils.RLUtils;
import com.evlevan.remixlive.widget.ActiveRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class InAppPackActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<InAppDesc>>, InAppPackCardAdapter.OnPackClickListener {

    /**
     * Intent extra key. When true, the screen scrolls to the free row once, after the first
     * non-empty load.
     */
    public static final String SCROLL_TO_FREE_KEY = "scroll_to_free_key";

    /**
     * Category ids passed to InAppDetailsActivity under CATEGORY_ID_KEY. Zero and the negative
     * values mark the special listings, while genre buttons pass ids taken from R.array.genres_id.
     */
    public static final int ALL_PACKS = 0;
    public static final int OWNED_PACKS = -1;
    public static final int LOOP_DRUM_PACKS = -2;

    /**
     * Each adapter is created on the first non-empty load and then reused through setInApps, so a
     * later delivery updates the row in place.
     */
    private InAppPackCardAdapter recentAdapter, freeAdapter, salesAdapter, loopDrumAdapter;
    private RecyclerView recentRecyclerView, freeRecyclerView, salesRecyclerView, loopDrumRecyclerView;
    private TextView emptyView;
    private View progressView;
    private ScrollView contentView;
    private View salesLabel;
    private LinearLayout genresLayout;
    private TextView freePacksLabel;
    private boolean scrollToFreePacks = false;
    private boolean isStopped;

    /**
     * Set by the response listener just before initLoader, so onCreateLoader can read it; it stays
     * null until a response arrives.
     */
    private JSONObject inAppJSON;
    private RequestQueue requestQueue;

    static {
        // Runs once when the class loads, letting AppCompat inflate vector drawables referenced
        // from resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        isStopped = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so no further queued requests are processed once the
        // activity is destroyed.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick up the PackStore style.
        setTheme(R.style.PackStore);
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag stored under SamplePackActivity's key is cleared every time this screen is
        // created.
        sharedPreferences.edit().putBoolean(SamplePackActivity.FREE_PACKS_AD_SHOULD_SHOW_KEY, false).apply();
        setContentView(R.layout.activity_inapp_packs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.sample_packs);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to the field's initial false when the extra is absent.
            scrollToFreePacks = intent.getBooleanExtra(SCROLL_TO_FREE_KEY, scrollToFreePacks);
        }
        salesLabel = findViewById(R.id.sales_label);
        contentView = (ScrollView) findViewById(R.id.content_scroll);
        progressView = findViewById(R.id.progress_container);
        emptyView = (TextView) findViewById(android.R.id.empty);
        // Starting state: content hidden but still laid out (INVISIBLE), progress shown until the
        // request fails, the network check fails or the loader delivers.
        contentView.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        recentRecyclerView = (RecyclerView) findViewById(R.id.recent_rv);
        recentRecyclerView.setLayoutManager(new LinearLayoutManager(InAppPackActivity.this, LinearLayoutManager.HORIZONTAL, false));
        salesRecyclerView = (RecyclerView) findViewById(R.id.sales_rv);
        salesRecyclerView.setLayoutManager(new LinearLayoutManager(InAppPackActivity.this, LinearLayoutManager.HORIZONTAL, false));
        freePacksLabel = (TextView)findViewById(R.id.free_label);
        freeRecyclerView = (RecyclerView) findViewById(R.id.free_rv);
        freeRecyclerView.setLayoutManager(new LinearLayoutManager(InAppPackActivity.this, LinearLayoutManager.HORIZONTAL, false));
        loopDrumRecyclerView = (RecyclerView) findViewById(R.id.loop_drum_rv);
        loopDrumRecyclerView.setLayoutManager(new LinearLayoutManager(InAppPackActivity.this, LinearLayoutManager.HORIZONTAL, false));

        requestQueue = Volley.newRequestQueue(this); // 'this' is the Context

        // The request is only built here; it is enqueued further down, after the rest of the
        // screen is wired.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, RLUtils.URL_JSON_INAPP, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        inAppJSON = response;
                        // initLoader calls onCreateLoader only when no loader with id 0 exists;
                        // otherwise the existing loader is reused.
                        getSupportLoaderManager().initLoader(0, null, InAppPackActivity.this);
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // offline, the no internet message is already shown
                        if (progressView.getVisibility() == View.VISIBLE) {
                            emptyView.setText(R.string.store_not_available);
                            emptyView.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);
                        }
                    }
                });

        // Each genre id becomes a TextView tagged with its int id. onPackGenreListener reads the
        // tag on click, and onLoadFinished reads it to set labels and visibility. The genre layout
        // stays hidden until the genres button toggles it.
        int[] genreIds = getResources().getIntArray(R.array.genres_id);
        genresLayout = (LinearLayout)findViewById(R.id.genres_layout);
        TextView genreTextView;
        for (int i = 0; i < genreIds.length; i++) {
            genreTextView = (TextView) getLayoutInflater().inflate(R.layout.row_pack_category, genresLayout, false);
            genreTextView.setTag(genreIds[i]);
            genreTextView.setOnClickListener(onPackGenreListener);
            genresLayout.addView(genreTextView);
        }
        genresLayout.setVisibility(View.GONE);

        // detail pages
        View.OnClickListener onPackBtnsClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The int resource ids widen to long for these comparisons.
                long viewId = view.getId();
                if (viewId == R.id.all_btn) {
                    Intent packActivity = new Intent(InAppPackActivity.this, InAppDetailsActivity.class);
                    packActivity.putExtra(InAppDetailsActivity.CATEGORY_ID_KEY, ALL_PACKS);
                    startActivity(packActivity);
                } else if (viewId == R.id.owned_btn) {
                    Intent packActivity = new Intent(InAppPackActivity.this, InAppDetailsActivity.class);
                    packActivity.putExtra(InAppDetailsActivity.CATEGORY_ID_KEY, OWNED_PACKS);
                    startActivity(packActivity);
                } else if (viewId == R.id.loop_drum_btn) {
                    Intent packActivity = new Intent(InAppPackActivity.this, InAppDetailsActivity.class);
                    packActivity.putExtra(InAppDetailsActivity.CATEGORY_ID_KEY, LOOP_DRUM_PACKS);
                    startActivity(packActivity);
                } else if (viewId == R.id.genres_btn) {
                    // The button's selected state acts as the toggle: an unselected button shows
                    // the genres and logs the event, and a selected one hides them.
                    boolean showCategory = !view.isSelected();
                    if (showCategory) {
                        FirebaseAnalytics.getInstance(InAppPackActivity.this).logEvent("category_click", null);
                        genresLayout.setVisibility(View.VISIBLE);
                    } else
                        genresLayout.setVisibility(View.GONE);
                    view.setSelected(showCategory);
                }
            }
        };

        View allBtns = findViewById(R.id.all_btn);
        allBtns.setOnClickListener(onPackBtnsClick);

        View ownedBtn = findViewById(R.id.owned_btn);
        ownedBtn.setOnClickListener(onPackBtnsClick);

        View loopDrumBtn = findViewById(R.id.loop_drum_btn);
        loopDrumBtn.setOnClickListener(onPackBtnsClick);

        View genresBtn = findViewById(R.id.genres_btn);
        genresBtn.setOnClickListener(onPackBtnsClick);

        // Enqueued only after every listener and view reference above is set, because the
        // callbacks use them.
        requestQueue.add(jsObjRequest);

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network, the no-internet message is shown at once. The request stays
        // queued, and its error path then leaves this message in place.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        if(!isConnected){
            emptyView.setText(R.string.no_internet);
            contentView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }

        ActiveRefreshView.createAndAttachRefreshView(getWindow().getDecorView());
    }

    @Override
    public Loader<List<InAppDesc>> onCreateLoader(int id, Bundle args) {
        // The loader captures the JSON held at creation time, together with the PACK type and 0.
        return new InAppLoader(this, inAppJSON, InAppDesc.InAppType.PACK, 0);
    }

    @Override
    public void onLoadFinished(Loader<List<InAppDesc>> loader, List<InAppDesc> inApps) {
        progressView.setVisibility(View.GONE);

        // A null or empty result shows error_no_packs and keeps the content hidden.
        if (inApps==null || inApps.isEmpty()) {
            emptyView.setText(R.string.error_no_packs);
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            recentRecyclerView.setVisibility(View.VISIBLE);
            freeRecyclerView.setVisibility(View.VISIBLE);
            loopDrumRecyclerView.setVisibility(View.VISIBLE);

            // Collects the first six packs in list order whose discount is not 100. For example,
            // in a list of two packs with discount 100 followed by eight others, the discounted
            // packs are skipped and the break happens once i reaches 6.
            List<InAppDesc> recents = new ArrayList<>();
            int i = 0;
            for (InAppDesc inApp:inApps){
                if (inApp.discount==100) {
                    continue;
                } else {
                    recents.add(inApp);
                    i++;
                    if (i > 5) break;
                }
            }


            if (recentAdapter == null) {
                recentAdapter = new InAppPackCardAdapter(recents, this);
                recentRecyclerView.setAdapter(recentAdapter);
            } else
                recentAdapter.setInApps(recents);

            List<InAppDesc> sales = new ArrayList<>();
            for (InAppDesc inApp:inApps){
                // Only discounts strictly between 0 and 100 count as sales: 50 is included, while
                // 0 and 100 are not.
                if (inApp.discount<100 && inApp.discount>0) sales.add(inApp);
            }
            if (sales.isEmpty()) {
                salesRecyclerView.setVisibility(View.GONE);
                salesLabel.setVisibility(View.GONE);
            } else {
                // The labels are made visible in a posted Runnable, so the change applies on a
                // later main-thread pass after this method returns.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        salesLabel.setVisibility(View.VISIBLE);
                        salesRecyclerView.setVisibility(View.VISIBLE);
                    }
                });
            }

            if (salesAdapter == null) {
                salesAdapter = new InAppPackCardAdapter(sales, this);
                salesRecyclerView.setAdapter(salesAdapter);
            } else
                salesAdapter.setInApps(sales);

            // now we filter
            List<InAppDesc> free = new LinkedList<>();
            List<InAppDesc> loopDrums = new LinkedList<>();
            Map<Integer, List<InAppDesc>> packGenres = new HashMap<>();
            // One pass builds three groupings, and a pack can land in more than one: free when its
            // discount is 100, loop/drum for the first six with packTypeID 1, and a per-category
            // list.
            for (InAppDesc inAppDesc : inApps) {
                if (inAppDesc.discount == 100)
                    free.add(inAppDesc);

                if (inAppDesc.packTypeID == 1 && loopDrums.size() < 6)
                    loopDrums.add(inAppDesc);

                // Groups packs by categoryID. The list sizes become the counts on the genre
                // buttons below.
                if (packGenres.containsKey(inAppDesc.categoryID)) {
                    List<InAppDesc> inAppDescs = packGenres.get(inAppDesc.categoryID);
                    inAppDescs.add(inAppDesc);
                } else {
                    List<InAppDesc> inAppDescs = new ArrayList<>();
                    inAppDescs.add(inAppDesc);
                    packGenres.put(inAppDesc.categoryID, inAppDescs);
                }
            }

            if (freeAdapter == null) {
                freeAdapter = new InAppPackCardAdapter(free, this);
                freeRecyclerView.setAdapter(freeAdapter);
            } else
                freeAdapter.setInApps(free);

            if (loopDrumAdapter == null) {
                loopDrumAdapter = new InAppPackCardAdapter(loopDrums, this);
                loopDrumRecyclerView.setAdapter(loopDrumAdapter);
            } else
                loopDrumAdapter.setInApps(loopDrums);

            // The flag is cleared first so the scroll happens only once, even if the loader
            // delivers again.
            if (scrollToFreePacks) {
                scrollToFreePacks = false;
                // Posted so the label's position is read after the new row contents have been laid
                // out.
                freeRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The label's X/Y relative to its parent are used as the scroll offsets of
                        // the ScrollView.
                        contentView.scrollTo((int) freePacksLabel.getX(), (int) freePacksLabel.getY());
                    }
                });
            }
            TextView genreBtn;
            int categoryID;
            if (genresLayout != null) {
                int numChildren = genresLayout.getChildCount();
                for (int index = 0; index < numChildren; index++) {
                    genreBtn = (TextView) genresLayout.getChildAt(index);
                    // The tag holds the Integer set from genreIds, so the cast unboxes it.
                    categoryID = (int) genreBtn.getTag();
                    // Genres with no packs are hidden. Others show the localized name with their
                    // count; for example, a category with three packs reads "Name (3)".
                    if (packGenres.containsKey(categoryID)) {
                        genreBtn.setVisibility(View.VISIBLE);
                        genreBtn.setText(getString(RLUtils.getCategoryResFromID(categoryID)) + " (" + packGenres.get(categoryID).size() + ")");
                    } else
                    genreBtn.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<List<InAppDesc>> loader) {

    }

    /**
     * Assigned during construction, before onCreate runs, so it is already non-null when the genre
     * loop attaches it.
     */
    private View.OnClickListener onPackGenreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent packActivity = new Intent(InAppPackActivity.this, InAppDetailsActivity.class);
            // Reads the genre id tagged on the view in onCreate and forwards it as the category.
            int categoryId = (int)v.getTag();
            packActivity.putExtra(InAppDetailsActivity.CATEGORY_ID_KEY, categoryId);
            startActivity(packActivity);
        }
    };

    @Override
    public void onPackClick(InAppDesc inAppDesc, RecyclerView.ViewHolder holder, int adapterPosition) {
            // InAppDesc is passed whole as an extra, which putExtra accepts only for Parcelable or
            // Serializable values.
            Intent packDetailsIntent = new Intent(this, PackDetailActivity.class);
            packDetailsIntent.putExtra(PackDetailActivity.PACK_INAPP_KEY, inAppDesc);
            startActivity(packDetailsIntent);
    }
}
