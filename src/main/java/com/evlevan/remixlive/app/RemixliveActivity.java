/*
 * Runs the main performance screen. It wires the toolbar, drawer, transport, BPM and
 * pattern-record controls to the shared RLEngine and PackController instances, and swaps pad,
 * mixer, FX, quick-edit and collection fragments between a main container and an optional side
 * container. Engine and pack events come back through callbacks registered in engineDidStart and
 * packControllerCreated and dropped in engineWillStop, packControllerWillBeDestroyed, onStop and
 * onDestroy, so every registration has a matching teardown. The current grid (loops or drums), the
 * selected nav button and the visible left and right fragments live in fields that onCreate,
 * onRestoreInstanceState, onRightNavBarClick and manageGridChange keep in step. Default shared
 * preferences hold settings and counters, and a preference listener refreshes the controls that
 * show them.
 */
package com.evlevan.remixlive.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evlevan.common.billing.AbstractBillingController;
import com.evlevan.common.billing.BillingConstants;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.RemixLiveApplication;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.database.ImportManager;
import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.drawable.ArrowPopupDrawable;
import com.evlevan.remixlive.drawable.BadgeDrawable;
import com.evlevan.remixlive.drawable.BadgeDrawerArrowDrawable;
import com.evlevan.remixlive.fragments.FXFragment;
import com.evlevan.remixlive.fragments.MixerFragment;
import com.evlevan.remixlive.fragments.PadSelectionFragment;
import com.evlevan.remixlive.fragments.QuickEditFragment;
import com.evlevan.remixlive.fragments.RemixlivePadsFragment;
import com.evlevan.remixlive.fragments.SampleTabFragment;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.nativeInterface.RLRecorder;
import com.evlevan.remixlive.news.NewsFeedManager;
import com.evlevan.remixlive.objects.ImportMediaDesc;
import com.evlevan.remixlive.objects.PackWrapperInfo;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.objects.TrackWrapperInfo;
import com.evlevan.remixlive.rateme.RateMeManager;
import com.evlevan.remixlive.service.RLEngineActivity;
import com.evlevan.remixlive.utils.BlinkingCentral;
import com.evlevan.remixlive.utils.ParamConverterUtils;
import com.evlevan.remixlive.widget.ActiveRefreshView;
import com.evlevan.remixlive.widget.PadRecordButton;
import com.evlevan.remixlive.widget.RLClock;
import com.evlevan.remixlive.widget.RLVumeter;
import com.evlevan.remixlive.widget.RecordButton;
import com.evlevan.remixlive.widget.RemixlivePadView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * One instance serves as listener for the engine, the pack controller, the drawer menu, preference
 * changes, the BPM gesture detector, pad recording, current-pad changes and the news feed. Each
 * role is registered in a lifecycle or engine callback and removed in its counterpart, so adding a
 * new role means adding both halves.
 */
public class RemixliveActivity extends RLEngineActivity implements RLEngine.Listener, PackController.PackSessionChangeListener, PackController.Listener, NavigationView.OnNavigationItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, PackController.OnPadRecordListener, PackController.CurrentPadControllerListener, NewsFeedManager.OnNewsFeedListener {

    static {
        // Runs once when the class is loaded, before any instance inflates its layout, so vector
        // drawables referenced from resources work through AppCompat on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private RemixlivePadsFragment padLoopsFragment;
    private RemixlivePadsFragment padDrumsFragment;
    private MixerFragment mixerFragment;
    private FXFragment fxFragment;
    private QuickEditFragment quickEditFragment;
    private SampleTabFragment sampleTabFragment;
    /**
     * The fragment visible in main_container: the loop pads, drum pads, mixer or FX. Every switch
     * hides this one before showing the next, so it must always point at what is on screen, or two
     * fragments end up visible at once.
     */
    private Fragment currentLeftFragment = null;
    /**
     * The fragment in optional_container: quick edit or collection. Switching back to grid, mixer
     * or FX hides it but keeps the reference. That is why the edit and collection branches compare
     * against it before hiding it again.
     */
    private Fragment currentRightFragment = null;
    private View mixerBtn;
    private View gridBtn;
    private View gridSwitchToggleBtn;
    private View fxBtn;
    private View editBtn;
    private View collectionBtn;
    private View optionalContainer;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * When the drawer opens, the newest post's date is saved under MENU_MOST_RECENT_NEWS_DATE_KEY
     * and the toolbar badge is switched off. updateNavigationNewsBadge then counts only posts
     * newer than that date for the toolbar badge. With no posts yet (a null date), nothing is
     * stored and the badge keeps its state.
     */
    private DrawerLayout.SimpleDrawerListener simpleDrawerListener = new DrawerLayout.SimpleDrawerListener() {

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RemixliveActivity.this);

            NewsFeedManager newsFeedManager = ((RemixLiveApplication) getApplication()).newsFeedManager;
            Date newestPostDate = newsFeedManager.getNewestPostDate();

            if (newestPostDate != null) {
                sharedPreferences.edit().putLong(MENU_MOST_RECENT_NEWS_DATE_KEY, newestPostDate.getTime()).apply();
                badgeDrawerArrowDrawable.setEnabled(false);
            }

        }
    };
    /**
     * The right-nav button that is selected now. onRightNavBarClick clears its selection before
     * selecting the clicked one, so at most one button looks active.
     */
    private View navBtnActive = null;
    private TextView packNameTv;
    private TextView packBpmTv;
    private RLClock masterClock;
    private RLVumeter masterVumeter;
    private Toolbar toolbar;
    private Button quantizePackBtn;
    /**
     * Flipped only by gridSwitchClick. manageGridChange and the pattern-record code compare it
     * with PackController.GRID_LOOP_TYPE and GRID_DRUM_TYPE.
     */
    private int currentGrid = 0; // 0 = loops / 1 = drums
    private BadgeDrawerArrowDrawable badgeDrawerArrowDrawable;
    private PadRecordButton padRecordButton;
    private Button padRecordLength;
    private RemixlivePadView padPatternView;
    /**
     * Plays the pad shown in the pattern bar. Its row and column tags become a loop-grid player
     * index through RLPlayer.playerIndex. A press toggles the player against the view's selected
     * state, but is ignored while a pad recording runs. For play mode id 2, release or cancel
     * stops the player, so such a pad sounds only while held. Any other action returns false and
     * is not consumed.
     */
    private final View.OnTouchListener onPatternPadTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;
            RemixlivePadView padView = (RemixlivePadView) v;
            int rowIndex = (int) v.getTag(R.id.row_tag);
            int columnIndex = (int) v.getTag(R.id.colum_tag);
            int playerIdx = RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, columnIndex, rowIndex);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!PackController.instance.isInPadRecording()) {
                    boolean shouldPlay = !v.isSelected();
                    RLEngine.instance.players.setState(playerIdx, shouldPlay);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (padView.getPlayModeId() == 2) {

                    RLEngine.instance.players.setState(playerIdx, false);

                }
            } else {
                consumed = false;
            }
            return consumed;
        }
    };
    private Button quantizeRecBtn;
    /**
     * Set in onPause and cleared in onResume. The purchase-query callback in checkFullAds reads it
     * so that it does not open the offer screen while the activity is in the background.
     */
    private boolean paused = false;
    /**
     * Mirrors the engine's master clock state as reported to masterClockStateChanged. A click on
     * the clock asks the engine for the opposite state and does not change this field itself.
     */
    private boolean clockOn = false;
    private View displayPatternBarBtn;
    /**
     * True while the pattern-record bar is in use. The pulse animation's end callback reads it
     * again, because the user can leave the mode before the pulse ends.
     */
    private boolean isInRecordPatternMode = false;
    private View recordPatternBar;
    private ImageButton undoPatternbtn;
    /**
     * Drives the record button while a recording waits to start. BlinkingCentral calls doBlink
     * with alternating flags, mapped to wait states 1 and 0. finishTransition sets -1 to end the
     * waiting look. manageRecord registers the client when the recorder state is above 1 and
     * removes it otherwise.
     */
    private BlinkingCentral.BlinkingClient recordBlinkingClient = new BlinkingCentral.BlinkingClient() {
        @Override
        public void doBlink(boolean isBlinkOn) {
            recordBtn.setWaitState(isBlinkOn ? 1 : 0);
        }

        @Override
        public void finishTransition() {
            recordBtn.setWaitState(-1);
        }
    };
    private Button saveAndLoadPatternBtn;
    private ImageButton selectPadBtn;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Button overdubPadBtn;

    private RecordButton recordBtn;
    private View rootView;
    /**
     * Filled by onRecordDuration from the recorder's duration callback. manageRecord uses it to
     * drop takes shorter than one second and to store the duration with a saved take.
     */
    private long recordDurationInMs;
    /**
     * The file name chosen by onRecordClick for the take in progress. manageRecord resolves it
     * against the record directory after recording stops.
     */
    private String currentFileRecording;
    /**
     * Interprets touches on the BPM label: a single tap opens the tap-tempo popup and a double tap
     * resets the BPM, through the gesture callbacks near the end of the class.
     */
    GestureDetector bpmGestureDetector;
    private View emptyLoadPackBtn;
    private View emptyStoreBtn;
    private View emptyLogo;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the window's enter transition until the first pre-draw pass. The listener removes
        // itself, so it fires once, and returns true so that the frame still draws.
        ActivityCompat.postponeEnterTransition(this);
        final View decor = getWindow().getDecorView();
        // Hides the status and navigation bars in sticky immersive mode. onWindowFocusChanged sets
        // the flags again when focus returns.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                ActivityCompat.startPostponedEnterTransition(RemixliveActivity.this);
                return true;
            }
        });

        // Static handle to the running activity, cleared in onDestroy.
        RemixLiveApplication.mainActivity = this;

        setContentView(R.layout.activity_remixlive);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        setSupportActionBar(toolbar);

        rootView = findViewById(R.id.content_main);
        if (Utils.hasLollipop()) {
            getSupportActionBar().setElevation(0);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        actionBarDrawerToggle = new ActionBarDrawerToggle(
                RemixliveActivity.this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // The badge-capable arrow drawable replaces the toggle's default icon, so unread news can
        // show on the hamburger button. syncState runs after both drawer listeners are added so
        // the icon matches the drawer's current open or closed state.
        badgeDrawerArrowDrawable = new BadgeDrawerArrowDrawable(getSupportActionBar().getThemedContext());
        actionBarDrawerToggle.setDrawerArrowDrawable(badgeDrawerArrowDrawable);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        drawerLayout.addDrawerListener(simpleDrawerListener);
        actionBarDrawerToggle.syncState();

        masterClock = (RLClock) findViewById(R.id.master_clock);
        // Sends the opposite of clockOn to the engine. The engine's reply through
        // masterClockStateChanged updates clockOn.
        masterClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RLEngine.instance.setClockState(!clockOn);
            }
        });

        packBpmTv = (TextView) findViewById(R.id.bpm_text_view);
        // Every touch on the BPM label goes to the gesture detector. Its onDown returns true, so
        // the label keeps receiving the rest of the gesture and taps and double taps can be
        // recognised.
        packBpmTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return bpmGestureDetector.onTouchEvent(event);

            }
        });

        View metronome = findViewById(R.id.bpm_metronome);
        // The metronome button keeps its own state in the view's selected flag and sends the new
        // state to the engine on each click.
        metronome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean shouldStart = !v.isSelected();
                RLEngine.instance.setMetronomeState(shouldStart);
                v.setSelected(shouldStart);
            }
        });

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        recordBtn = (RecordButton) findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClick(v);
            }
        });

        masterVumeter = (RLVumeter) findViewById(R.id.master_vumeter);

        packNameTv = (TextView) findViewById(R.id.pack_name_tv);
        packNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemixliveActivity.this, SamplePackActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        int numCols = getResources().getInteger(R.integer.numCols);
        int numRows = getResources().getInteger(R.integer.numRows);
        final int numPads = numCols * numRows;

        gridSwitchToggleBtn = findViewById(R.id.grid_toggle);
        gridSwitchToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gridSwitchClick();
            }
        });


        quantizePackBtn = (Button) findViewById(R.id.quantize_pack_btn);
        quantizePackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice list and the target setting depend on the grid shown when the button
                // is clicked. The drum grid uses its own value array and
                // PackController.setDrumQuantize. The loop grid uses setQuantize.
                final boolean isDrumQuantize = currentGrid != PackController.GRID_LOOP_TYPE;

                AlertDialog.Builder builder = new AlertDialog.Builder(RemixliveActivity.this);
                int resArray = isDrumQuantize ? R.array.quantize_pack_drum_values : R.array.quantize_pack_values;
                builder.setAdapter(new ArrayAdapter<>(RemixliveActivity.this, R.layout.list_value, android.R.id.text1, getResources().getStringArray(resArray)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen list position becomes the numeric quantize value through
                        // ParamConverterUtils. The list entries and the converter must stay in the
                        // same order.
                        float quantizeValue = ParamConverterUtils.getPadParamValueFromIndex(which, 0);

                        if (isDrumQuantize) {
                            PackController.instance.setDrumQuantize(quantizeValue);
                        } else {
                            PackController.instance.setQuantize(quantizeValue);
                        }

                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        gridBtn = findViewById(R.id.grid_btn);
        gridBtn.setOnClickListener(onRightNavClickListener);
        mixerBtn = findViewById(R.id.eq_btn);
        mixerBtn.setOnClickListener(onRightNavClickListener);

        fxBtn = findViewById(R.id.fx_btn);
        fxBtn.setOnClickListener(onRightNavClickListener);

        editBtn = findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(onRightNavClickListener);

        collectionBtn = findViewById(R.id.collection_btn);
        collectionBtn.setOnClickListener(onRightNavClickListener);

        FragmentManager fm = getSupportFragmentManager();

        // On a fresh start only the loop-pad fragment is created and marked as visible with the
        // grid button. After recreation the fragment manager restores fragments itself, and
        // onRestoreInstanceState rebinds the fields by tag.
        if (savedInstanceState == null) {
            padLoopsFragment = new RemixlivePadsFragment();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.main_container, padLoopsFragment, FRAGMENT_GRID_LOOP_TAG);
            ft.commit();

            gridBtn.setSelected(true);
            navBtnActive = gridBtn;

            currentLeftFragment = padLoopsFragment;
        }

        optionalContainer = findViewById(R.id.optional_container);


        View plusBtn = findViewById(R.id.plus_btn);
        View minusBtn = findViewById(R.id.minus_btn);
        plusBtn.setOnClickListener(onBpmClickListener);
        minusBtn.setOnClickListener(onBpmClickListener);

        displayPatternBarBtn = findViewById(R.id.grid_record_pattern);
        recordPatternBar = findViewById(R.id.record_pattern_bar);
        // Toggles pattern-record mode. It first goes to the pad grid (a no-op if grid is already
        // selected) and disables save-and-load until a new sequence is recorded. Entering from the
        // loop grid pulses the focused pad, then switches to the drum grid and slides the bar in.
        // Entering from the drum grid slides the bar in at once. Leaving stops the pulse and
        // slides the bar out.
        displayPatternBarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRightNavBarClick(gridBtn);
                saveAndLoadPatternBtn.setEnabled(false);
                isInRecordPatternMode = !isInRecordPatternMode;
                displayPatternBarBtn.setSelected(isInRecordPatternMode);
                padLoopsFragment.setRecMode(isInRecordPatternMode);
                if (isInRecordPatternMode) {
                    if (currentGrid == PackController.GRID_LOOP_TYPE) {
                        RemixlivePadView padView = padLoopsFragment.getCurrentPadFocused();

                        padView.clearAnimation();
                        // Scales the focused pad between full size and 90% around its centre. With
                        // a 200 ms duration, 5 repeats and REVERSE mode, it runs 6 passes, about
                        // 1.2 s, before onAnimationEnd fires.
                        ScaleAnimation anim = new ScaleAnimation(

                                1f, 0.9f,//Start and end values for the X axis scaling
                                1f, 0.9f,//Start and end values for the Y axis scaling
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,//Pivot point of X scaling
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f//Pivot point of Y scaling
                        );

                        anim.setDuration(200);

                        anim.setInterpolator(RemixliveActivity.this, android.R.anim.accelerate_decelerate_interpolator);

                        anim.setRepeatCount(5);
                        anim.setRepeatMode(ScaleAnimation.REVERSE);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The mode is checked again here because the user may have toggled
                                // it off during the pulse. gridSwitchClick then flips currentGrid
                                // from loops to drums before the bar appears.
                                if (isInRecordPatternMode) {
                                    gridSwitchClick();
                                    recordPatternBar.setVisibility(View.VISIBLE);
                                    recordPatternBar.startAnimation(AnimationUtils.loadAnimation(RemixliveActivity.this, R.anim.slide_pattern_bar_on));
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        padView.setAnimation(anim);

                    } else {
                        recordPatternBar.setVisibility(View.VISIBLE);
                        recordPatternBar.startAnimation(AnimationUtils.loadAnimation(RemixliveActivity.this, R.anim.slide_pattern_bar_on));

                    }

                } else {

                    // Only the loop grid had the pulse animation, so only then is the focused
                    // pad's animation cleared.
                    if(currentGrid == PackController.GRID_LOOP_TYPE){
                        RemixlivePadView padView = padLoopsFragment.getCurrentPadFocused();
                        padView.clearAnimation();
                    }
                    Animation anim = AnimationUtils.loadAnimation(RemixliveActivity.this, R.anim.slide_pattern_bar_off);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The bar becomes invisible only after the slide-out ends, so the
                            // animation is seen.
                            recordPatternBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    recordPatternBar.startAnimation(anim);

                }
            }
        });
        quantizeRecBtn = (Button) findViewById(R.id.pad_rec_start_quantize_btn);

        quantizeRecBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the wait-before-record quantize setting as a float preference. Positions
                // 0 to 3 map to 0, 4, 8 and 16. Any other position falls back to 4. For example,
                // picking the third entry (which = 2) stores 8.
                AlertDialog.Builder builder = new AlertDialog.Builder(RemixliveActivity.this, R.style.dialog_rl);
                builder.setAdapter(new ArrayAdapter<>(RemixliveActivity.this, R.layout.list_value, android.R.id.text1, getResources().getStringArray(R.array.record_quantize)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RemixliveActivity.this);

                        float value;

                        switch (which) {
                            case 0:
                                value = 0;
                                break;
                            case 1:
                                value = 4;
                                break;
                            case 2:
                                value = 8;
                                break;
                            case 3:
                                value = 16;
                                break;
                            default:
                                value = 4;
                                break;
                        }
                        sharedPreferences.edit().putFloat("wait_record_quantize", value).apply();


                    }
                });
                builder.show();

            }
        });
        padRecordButton = (PadRecordButton) findViewById(R.id.pad_rec_start_btn);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Starts or stops recording on the player of the current loop pad controller. While
        // recording, the grid toggle and the pattern-bar button are disabled, and stopping enables
        // them again. manageGridChange enables this button only when the drum grid is selected.
        padRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PackController.instance.isInPadRecording()) {
                    PackController.instance.stopPadRecording(PackController.instance.getCurrentLoopPadController().getPlayerIndex(), true);
                    gridSwitchToggleBtn.setEnabled(true);
                    displayPatternBarBtn.setEnabled(true);

                } else {

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RemixliveActivity.this);

                    // Until the in-app item is owned, a counter in NUM_SEQUENCE_REC_PREF_KEY
                    // limits this path. Once 5 recordings are counted, the purchase flow opens
                    // instead and nothing is recorded. Otherwise the counter goes up and a toast
                    // shows the remaining count.
                    if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.sequencerecording")) {
                        int numRecsAlreadyDone = sharedPreferences.getInt(NUM_SEQUENCE_REC_PREF_KEY, 0);

                        if (numRecsAlreadyDone >= 5) {
                            RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.sequencerecording", RemixliveActivity.this, BillingClient.SkuType.INAPP);
                            return;
                        } else {
                            sharedPreferences.edit().putInt(NUM_SEQUENCE_REC_PREF_KEY, numRecsAlreadyDone + 1).apply();

                            // Worked out from the count before this recording. On the first use
                            // numRecsAlreadyDone is 0, so the toast shows 5, and the stored
                            // counter becomes 1.
                            int remainingRecord = 5 - numRecsAlreadyDone;

                            Toast toast = Toast.makeText(RemixliveActivity.this, getString(R.string.remaining_pattern_record, getResources().getQuantityString(R.plurals.sequence_quantity, remainingRecord, remainingRecord)), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }


                    // The preference holds a position in R.array.record_length, defaulting to 4,
                    // and the entry at that position is parsed as a beat count. The array entries
                    // must be plain integers or parseInt throws.
                    int recLengthIndex = sharedPreferences.getInt("record_length", 4);

                    String valueStr = getResources().getStringArray(R.array.record_length)[recLengthIndex];
                    int numBeatsToRecord = Integer.parseInt(valueStr);
                    gridSwitchToggleBtn.setEnabled(false);
                    displayPatternBarBtn.setEnabled(false);

                    // The overdub preference is toggled by overdubPadBtn below and read fresh at
                    // each recording start.
                    boolean shouldOverdub = sharedPreferences.getBoolean("seq_overdub", false);

                    PackController.instance.startPadRecording(PackController.instance.getCurrentLoopPadController().getPlayerIndex(), shouldOverdub, numBeatsToRecord, true);
                }


            }
        });


        padRecordLength = (Button) findViewById(R.id.pad_rec_length_btn);
        padRecordLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RemixliveActivity.this, R.style.dialog_rl);
                // Applies the chosen length to the engine at once and stores the position. Because
                // this activity listens for preference changes, onSharedPreferenceChanged then
                // updates this button's label and padRecordButton's beat count.
                builder.setAdapter(new ArrayAdapter<>(RemixliveActivity.this, R.layout.list_value, android.R.id.text1, getResources().getStringArray(R.array.record_length)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {

                        int currentRecLength = Integer.parseInt(getResources().getStringArray(R.array.record_length)[index]);
                        RLEngine.instance.setRecordNumBeats(currentRecLength);

                        PreferenceManager.getDefaultSharedPreferences(RemixliveActivity.this).edit().putInt("record_length", index).apply();
                    }
                });
                builder.show();
            }
        });

        // The pad shown in the pattern bar starts on loop-grid row 0, column 0.
        // onCurrentPadControllerChanged later moves its tags and engine listeners to whichever
        // loop pad becomes current.
        padPatternView = (RemixlivePadView) recordPatternBar.findViewById(R.id.pad_loop_selected_pv);
        padPatternView.setGridType(PackController.GRID_LOOP_TYPE);
        padPatternView.setTag(R.id.row_tag, 0);
        padPatternView.setTag(R.id.colum_tag, 0);
        padPatternView.setOnTouchListener(onPatternPadTouchListener);

        saveAndLoadPatternBtn = (Button) recordPatternBar.findViewById(R.id.save_and_load_btn);
        // Opens the pad picker with saveAndLoad set. The picker gets a back-reference to this
        // activity through its public field.
        saveAndLoadPatternBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PadSelectionFragment padSelectionFragment = new PadSelectionFragment();
                padSelectionFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_pad_selection);
                padSelectionFragment.show(getSupportFragmentManager(), "PadSelection");
                padSelectionFragment.setCancelable(true);
                padSelectionFragment.activity = RemixliveActivity.this;
                padSelectionFragment.saveAndLoad = true;
            }
        });

        selectPadBtn = (ImageButton) recordPatternBar.findViewById(R.id.select_pad_btn);
        selectPadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PadSelectionFragment padSelectionFragment = new PadSelectionFragment();
                padSelectionFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_pad_selection);
                padSelectionFragment.show(getSupportFragmentManager(), "PadSelection");
                padSelectionFragment.setCancelable(true);
                padSelectionFragment.activity = RemixliveActivity.this;
            }
        });


        overdubPadBtn = (Button) recordPatternBar.findViewById(R.id.pad_sequence_overdub);
        // Flips the stored overdub flag and updates the button label. The new value takes effect
        // at the next recording start.
        overdubPadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOverdub = !sharedPreferences.getBoolean("seq_overdub", false);
                sharedPreferences.edit().putBoolean("seq_overdub", isOverdub).apply();


                managePadSeqOverdubBtn(isOverdub);


            }
        });
        // Shows the stored overdub state on the button at launch. Save-and-load stays disabled
        // until onPadRecordChanged reports a finished sequence.
        boolean overdub = sharedPreferences.getBoolean("seq_overdub", false);
        managePadSeqOverdubBtn(overdub);
        saveAndLoadPatternBtn.setEnabled(false);


        undoPatternbtn = (ImageButton) recordPatternBar.findViewById(R.id.reset_btn);
        undoPatternbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackController.instance.undoLastSequenceInPatternRec();

            }
        });

        // The shared analytics instance, with collection turned on for this app.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        emptyLoadPackBtn = findViewById(R.id.load_pack_btn);
        emptyLoadPackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemixliveActivity.this, SamplePackActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        emptyStoreBtn = findViewById(R.id.store_btn);
        emptyStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemixliveActivity.this, InAppCategoryActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        emptyLogo = findViewById(R.id.remixlive_logo);

        // Long press is disabled on the BPM detector. Double-tap callbacks go to this activity,
        // which implements both gesture interfaces.
        bpmGestureDetector = new GestureDetector(this, this);
        bpmGestureDetector.setIsLongpressEnabled(false);
        bpmGestureDetector.setOnDoubleTapListener(this);

        NewsFeedManager newsFeedManager = ((RemixLiveApplication) getApplication()).newsFeedManager;
        newsFeedManager.addOnNewsFeedListener(this);

        // Registering does not fire the listener, so it is called by hand for the clock-beats and
        // record-length keys to put the stored values on screen at startup.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // init prefs correctly
        onSharedPreferenceChanged(sharedPreferences, "master_clock_key");
        onSharedPreferenceChanged(sharedPreferences, "record_length");

        // When the launching intent carries a nested intent, that activity is started instead. In
        // that case the offer check and the rating prompt are skipped for this launch.
        Intent subIntent = getIntent().getParcelableExtra("sub_intent_key");

        if (subIntent != null) {
            startActivity(subIntent);
        } else {
            checkFullAds();
            RateMeManager rateMeManager = new RateMeManager(this);
            rateMeManager.run();
        }

        // Attaches an ActiveRefreshView to the decor view through its static helper.
        ActiveRefreshView.createAndAttachRefreshView(getWindow().getDecorView());
    }

    /**
     * Shows the overdub flag as an on/off label and as the button's selected state.
     */
    private void managePadSeqOverdubBtn(boolean isOverdub) {
        if (isOverdub) {

            overdubPadBtn.setText(R.string.on);
            overdubPadBtn.setSelected(true);
        } else {
            overdubPadBtn.setText(R.string.off);
            overdubPadBtn.setSelected(false);
        }
    }

    /**
     * Flips between 0 and 1: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0. The toggle button's selected
     * state shows the drum grid. manageGridChange then swaps fragments, but only when no pad
     * recording runs and a pack is loaded.
     */
    private void gridSwitchClick() {
        currentGrid = (currentGrid + 1) % 2;
        gridSwitchToggleBtn.setSelected(currentGrid != PackController.GRID_LOOP_TYPE);
        manageGridChange();
    }

    /**
     * Decides at launch whether to show a full-screen bundle offer. A session index cycles 0, 1, 2
     * in preferences, and only the launch that brings it back to 0, and only if at least 24 hours
     * have passed since the last offer check, goes on to query purchases. The result is handled in
     * the QueryPurchaseListener callback below.
     */
    private void checkFullAds() {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final int lastSession = sharedPreferences.getInt(LAST_SESSION_INDEX_KEY, 0);
        // For example, a stored index of 0 gives 1, 1 gives 2, and 2 gives 0.
        final int newSessionIndex = (lastSession + 1) % 3;

        long lastTimeSession = sharedPreferences.getLong(LAST_SESSION_DATE, 0);

        long timeNow = GregorianCalendar.getInstance().getTimeInMillis();
        long differenceInTime = timeNow - lastTimeSession;

        // A non-zero index is saved and nothing else happens. At 0 with less than a day
        // (86,400,000 ms) elapsed, nothing is saved, so the index stays 2 and each later launch
        // tests the 24-hour rule again.
        if (newSessionIndex != 0) {
            sharedPreferences.edit().putInt(LAST_SESSION_INDEX_KEY, newSessionIndex).apply();
        } else if (differenceInTime >= 24 * 60 * 60 * 1000) {

            sharedPreferences.edit().putLong(LAST_SESSION_DATE, timeNow).apply();
            sharedPreferences.edit().putInt(LAST_SESSION_INDEX_KEY, newSessionIndex).apply();

            // Runs once the billing controller has purchase data, or at once if it already has it.
            // It is skipped if the activity was destroyed or paused in the meantime, or if the
            // query failed.
            AbstractBillingController.QueryPurchaseListener queryInAppBillingListener = new AbstractBillingController.QueryPurchaseListener() {
                @Override
                public void onQueryPurchasesDone(boolean success) {
                    if (isDestroyed() || paused) return;
                    if (!success) return;

                    Set<Integer> adIds = new HashSet<>();

                    List<String> fxSkusToFind = new ArrayList<>();
                    List<String> featuresSkusToFind = new ArrayList<>();

                    // Candidate offer 0 applies when the FX bundle is not owned and at most one of
                    // its single items is. The SKU list for the price query gets the bundle first
                    // and then every single item.
                    if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.essentialfx")) {
                        int purchasedCount = 0;

                        fxSkusToFind.add("com.evlevan.livepad.essentialfx");

                        for (String sku : BillingConstants.rlEssentialFXSkuAvailables) {
                            fxSkusToFind.add(sku);
                            if (RemixliveBillingController.isInAppPurchased(sku)) {
                                purchasedCount++;
                            }
                        }

                        if (purchasedCount <= 1) {
                            adIds.add(0);
                        }
                    }

                    // Candidate offer 2 follows the same pattern for the feature bundle, with a
                    // limit of at most two single items owned.
                    if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.fullfeature")) {
                        int purchasedCount = 0;

                        featuresSkusToFind.add("com.evlevan.livepad.fullfeature");

                        for (String sku : BillingConstants.rlFeaturesPackSkuAvailables) {
                            featuresSkusToFind.add(sku);
                            if (RemixliveBillingController.isInAppPurchased(sku)) {
                                purchasedCount++;
                            }
                        }

                        if (purchasedCount <= 2) {
                            adIds.add(2);
                        }
                    }

                    // The set can only hold 0 and 2. With both present, the id stored as
                    // last_ad_bundle (default 2) is removed, leaving one id, so the two offers
                    // alternate between qualifying launches. For example, if the last shown was 2,
                    // the set becomes {0}, nextInt(1) returns 0, and the loop reads 0.
                    if (adIds.size() != 0) {
                        int adId;
                        if (adIds.size() != 1) {

                            int adToRemove = sharedPreferences.getInt("last_ad_bundle", 2);
                            adIds.remove(adToRemove);

                            int adIndex = new Random().nextInt(adIds.size());

                            Iterator<Integer> iterator = adIds.iterator();
                            int count = 0;
                            do {
                                adId = iterator.next();
                                count++;
                            }
                            while (iterator.hasNext() && adId < adIndex);

                        } else {
                            adId = adIds.iterator().next();
                        }

                        // The id shown is saved before the offer screen opens, so the alternation
                        // above works the next time.
                        if (adId >= 0) {
                            sharedPreferences.edit().putInt("last_ad_bundle", adId).apply();
                            if (adId == 0) {
                                startAdActivity(adId, fxSkusToFind, "com.evlevan.livepad.essentialfx");
                            } else if (adId == 2) {
                                startAdActivity(adId, featuresSkusToFind, "com.evlevan.livepad.fullfeature");
                            }
                        }
                    }
                }
            };
            RemixliveBillingController.getInstance().registerOrCallFirstQueryInAppListener(queryInAppBillingListener);
        }
    }

    /**
     * Opens FullAdActivity only when the billing service is usable and the SKU details query
     * succeeds with a list. The bundle's formatted price and currency go in as extras. Every other
     * SKU's price is summed into totalPrice for comparison.
     */
    private void startAdActivity(int adType, List<String> list, final String skuBundlePack) {
        if (RemixliveBillingController.isBillingServiceValid()) {

            final Intent intent = new Intent(this, FullAdActivity.class);
            intent.putExtra("ad_type", adType);

            RemixliveBillingController.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.INAPP, list, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    if (responseCode != BillingClient.BillingResponse.OK || skuDetailsList == null) {
                        return;
                    }
                    float totalPrice = 0;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (TextUtils.equals(skuDetails.getSku(), skuBundlePack)) {
                            intent.putExtra("newPrice", skuDetails.getPrice());
                            intent.putExtra("priceCurrency", skuDetails.getPriceCurrencyCode());
                        } else {
                            // Prices arrive in micros. For example, two items at 1,990,000 micros
                            // each add up to 3.98.
                            totalPrice += skuDetails.getPriceAmountMicros() / 1e6f;
                        }
                    }
                    intent.putExtra("totalPrice", totalPrice);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    if (TextUtils.equals(fragment.getTag(), FRAGMENT_GRID_LOOP_TAG)) {
                        padLoopsFragment = (RemixlivePadsFragment) fragment;
                        if (!padLoopsFragment.isHidden()) {
                            currentLeftFragment = padLoopsFragment;
                            gridBtn.setSelected(true);
                            navBtnActive = gridBtn;
                        }
                    } else if (TextUtils.equals(fragment.getTag(), FRAGMENT_GRID_DRUM_TAG)) {
                        padDrumsFragment = (RemixlivePadsFragment) fragment;
                        if (!padDrumsFragment.isHidden()) {
                            currentLeftFragment = padDrumsFragment;
                            gridBtn.setSelected(true);
                            navBtnActive = gridBtn;
                        }
                    } else if (TextUtils.equals(fragment.getTag(), FRAGMENT_MIXER_TAG)) {
                        mixerFragment = (MixerFragment) fragment;
                        if (!mixerFragment.isHidden()) {
                            currentLeftFragment = mixerFragment;
                            mixerBtn.setSelected(true);
                            navBtnActive = mixerBtn;
                        }

                    } else if (TextUtils.equals(fragment.getTag(), FRAGMENT_FX_TAG)) {
                        fxFragment = (FXFragment) fragment;
                        if (!fxFragment.isHidden()) {
                            currentLeftFragment = fxFragment;
                            fxBtn.setSelected(true);
                            navBtnActive = fxBtn;
                        }

                    } else if (TextUtils.equals(fragment.getTag(), FRAGMENT_EDIT_TAG)) {
                        quickEditFragment = (QuickEditFragment) fragment;
                        if (!quickEditFragment.isHidden()) {
                            currentRightFragment = quickEditFragment;
                            editBtn.setSelected(true);
                            gridBtn.setSelected(false);
                            navBtnActive = editBtn;
                            optionalContainer.setVisibility(View.VISIBLE);
                        }

                    } else if (TextUtils.equals(fragment.getTag(), FRAGMENT_COLLECTION_TAG)) {
                        sampleTabFragment = (SampleTabFragment) fragment;
                        if (!sampleTabFragment.isHidden()) {
                            currentRightFragment = sampleTabFragment;
                            collectionBtn.setSelected(true);
                            gridBtn.setSelected(false);
                            navBtnActive = collectionBtn;
                            optionalContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    public void onSettingsClick(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Static, so the toggle state outlives this activity instance.
     */
    static boolean play = false;

    /**
     * Toggles player 0 and attaches or detaches this activity's progress and step listeners on it
     * before changing its state.
     */
    public void onPlayClick(View v) {
        play = !play;

        if (play) {
            RLEngine.instance.players.registerTimeSyncedListener(0, RLPlayer.ListenableParam.PROGRESS_PERCENT, "playerProgress", this);
            RLEngine.instance.players.registerTimeSyncedListener(0, RLPlayer.ListenableParam.PROGRESS_STEP, "playerStep", this);
        } else {
            RLEngine.instance.players.unRegisterListener(0, this);
        }
        RLEngine.instance.players.setState(0, play);

    }

    @Override
    protected void onStart() {
        super.onStart();
        RLEngine.addListener(this);
        PackController.addListener(this);

        NewsFeedManager newsFeedManager = ((RemixLiveApplication) getApplication()).newsFeedManager;
        updateNavigationNewsBadge(newsFeedManager.getUnreadCount(newsFeedManager.getLastReadDate(), false));
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, then a news fetch is started each time the screen
        // resumes.
        paused = false;
        super.onResume();

        ((RemixLiveApplication) getApplication()).newsFeedManager.startFetching(false);
    }

    @Override
    protected void onDestroy() {
        NewsFeedManager newsFeedManager = ((RemixLiveApplication) getApplication()).newsFeedManager;
        newsFeedManager.removeOnNewsFeedListener(this);
        drawerLayout.removeDrawerListener(actionBarDrawerToggle);
        drawerLayout.removeDrawerListener(simpleDrawerListener);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        RemixLiveApplication.mainActivity = null;
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        PackController.removeListener(this);
        RLEngine.removeListener(this);
        super.onStop();
    }

    /**
     * Engine callback, registered by this name in engineDidStart, that moves the clock display to
     * the given step.
     */
    public void masterClockChanged(int step) {
        masterClock.setClockStep(step);
    }

    /**
     * Engine callback. A state of 1 means the clock is running, and any other value means it is
     * stopped.
     */
    public void masterClockStateChanged(int state) {
        clockOn = state == 1;
    }

    /**
     * Stops the master recording if one is active. Otherwise it starts recording to a new file
     * named after the loaded pack, and does nothing if no pack is loaded. The static recording
     * flag is updated only later, by manageRecord.
     */
    public void onRecordClick(View v) {
        if (recording) {
            RLEngine.instance.recorder.stopRecording();
        } else {
            PackWrapperInfo packWrapperInfo = PackController.instance.packInfo;
            if (packWrapperInfo != null) {

                // Asks FileUtils for a name in the record directory, based on the pack name with
                // an .m4a extension, that does not exist yet.
                currentFileRecording = FileUtils.generateNonExistentFilename(new File(RLEngine.getRecordDir(this)), packWrapperInfo.name, ".m4a", 99);

                int recordState = RLEngine.instance.recorder.startRecording(currentFileRecording);

                // Each recorder error code maps to its own message. Any code not listed falls back
                // to the muxer message.
                if (recordState != RLRecorder.NO_ERROR) {

                    int stringRes = R.string.issue_muxer;

                    switch (recordState) {
                        case RLRecorder.CANNOT_CREATE_FILE:
                            stringRes = R.string.issue_cannot_create_file;
                            break;
                        case RLRecorder.CANNOT_CREATE_ENCODER:
                            stringRes = R.string.issue_cannot_create_encoder;
                            break;
                        case RLRecorder.ISSUE_WITH_MUXER:
                            stringRes = R.string.issue_muxer;
                            break;
                    }
                    Toast.makeText(this, stringRes, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Switches the visible pane set for one nav button. Clicking the button that is already
     * selected, or any click after destruction, does nothing. Grid, mixer and FX fill the main
     * container and hide the side pane. Edit and collection keep the current pad grid on the left,
     * show their fragment in optional_container, and put the pads in edit mode.
     */
    public void onRightNavBarClick(View v) {
        if (isDestroyed() || v.isSelected()) return;

        if (navBtnActive != null) {
            navBtnActive.setSelected(false);
        }
        v.setSelected(true);
        navBtnActive = v;

        switch (v.getId()) {
            // The pad fragment for the current grid (loops or drums) is created inside this
            // transaction if needed, then shown with edit mode off.
            case R.id.grid_btn: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                RemixlivePadsFragment padsFragment = retrieveOrCreateCurrentPadsFragment(ft);

                padsFragment.setEditMode(false);

                if (currentLeftFragment != null) {
                    ft.hide(currentLeftFragment);
                }

                if (currentRightFragment != null) {
                    ft.hide(currentRightFragment);
                }
                ft.show(padsFragment);

                currentLeftFragment = padsFragment;

                // commitNow applies the transaction at once, so the fragments are attached and
                // visible before the container visibility changes and before any later call that
                // touches them.
                ft.commitNow();
                if (optionalContainer.getVisibility() == View.VISIBLE) {
                    optionalContainer.setVisibility(View.GONE);
                }
                break;
            }
            // The mixer fragment is created on first use and then reused. Edit mode is turned off
            // on the loop pads because leaving the edit pane ends editing.
            case R.id.eq_btn: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (mixerFragment == null) {
                    mixerFragment = new MixerFragment();
                    ft.add(R.id.main_container, mixerFragment, FRAGMENT_MIXER_TAG);
                }

                if (currentLeftFragment != null) {
                    ft.hide(currentLeftFragment);
                }

                if (currentRightFragment != null) {
                    ft.hide(currentRightFragment);
                }

                ft.show(mixerFragment);

                currentLeftFragment = mixerFragment;

                ft.commitNow();
                padLoopsFragment.setEditMode(false);
                if (optionalContainer.getVisibility() == View.VISIBLE) {
                    optionalContainer.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.fx_btn: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (fxFragment == null) {
                    fxFragment = new FXFragment();
                    ft.add(R.id.main_container, fxFragment, FRAGMENT_FX_TAG);
                }

                if (currentLeftFragment != null) {
                    ft.hide(currentLeftFragment);
                }

                if (currentRightFragment != null) {
                    ft.hide(currentRightFragment);
                }
                ft.show(fxFragment);

                currentLeftFragment = fxFragment;

                ft.commitNow();

                padLoopsFragment.setEditMode(false);
                if (optionalContainer.getVisibility() == View.VISIBLE) {
                    optionalContainer.setVisibility(View.GONE);
                }
                break;
            }
            // Quick edit goes in the side container next to the pads. Each fragment is hidden only
            // if it differs from the one about to be shown, so the pads and quick edit stay shown
            // when they are already current.
            case R.id.edit_btn: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (quickEditFragment == null) {
                    quickEditFragment = new QuickEditFragment();
                    ft.add(R.id.optional_container, quickEditFragment, FRAGMENT_EDIT_TAG);
                }

                RemixlivePadsFragment padsFragment = retrieveOrCreateCurrentPadsFragment(ft);
                if (currentLeftFragment != padsFragment && currentLeftFragment != null) {
                    ft.hide(currentLeftFragment);
                }
                ft.show(padsFragment);
                currentLeftFragment = padsFragment;

                if (currentRightFragment != quickEditFragment && currentRightFragment != null) {
                    ft.hide(currentRightFragment);
                }

                ft.show(quickEditFragment);
                currentRightFragment = quickEditFragment;

                ft.commitNow();
                // Edit mode is set after commitNow so the fragment is attached when it receives
                // the call.
                padsFragment.setEditMode(true);

                if (optionalContainer.getVisibility() == View.GONE) {
                    optionalContainer.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.collection_btn: {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if (sampleTabFragment == null) {
                    sampleTabFragment = new SampleTabFragment();
                    ft.add(R.id.optional_container, sampleTabFragment, FRAGMENT_COLLECTION_TAG);
                }

                RemixlivePadsFragment padsFragment = retrieveOrCreateCurrentPadsFragment(ft);
                if (currentLeftFragment != padsFragment && currentLeftFragment != null) {
                    ft.hide(currentLeftFragment);
                }
                ft.show(padsFragment);
                currentLeftFragment = padsFragment;

                if (currentRightFragment != sampleTabFragment && currentRightFragment != null) {
                    ft.hide(currentRightFragment);
                }

                ft.show(sampleTabFragment);
                currentRightFragment = sampleTabFragment;

                ft.commitNow();
                padsFragment.setEditMode(true);
                if (optionalContainer.getVisibility() == View.GONE) {
                    optionalContainer.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.confirm_exit_app, getString(R.string.app_name)));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // kill process with activities and services
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_sample_packs) {
            Intent intent = new Intent(this, SamplePackActivity.class);

            startActivityForResult(intent, 0);

        } else if (id == R.id.nav_store) {
            Intent intent = new Intent(this, InAppCategoryActivity.class);
            startActivityForResult(intent, 0);
        } else if (id == R.id.nav_recordings) {
            Intent intent = new Intent(this, RecordingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_import) {
            if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.importsamples")) {
                RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.importsamples", this, BillingClient.SkuType.INAPP);
            } else {
                Intent intent = new Intent(this, ImportMediaActivity.class);
                startActivityForResult(intent, IMPORT_MUSIC_REQUEST_CODE);
            }
        } else if (id == R.id.nav_news) {
            Intent intent = new Intent(this, NewsFeedActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_help) {
            // The tutorials open through whatever app resolves the view intent. If none does, a
            // toast is shown instead of starting an activity that does not exist.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/playlist?list=PLj1938JIqZA7sWpIPct7Lkw1MeiuApdN1"));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, getString(R.string.issue_youtube_tutorials), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void engineDidStart() {
        RLEngine.instance.registerTimeSyncedListener(RLEngine.ListenableParam.MASTER_CLOCK_STEP, "masterClockChanged", this);
        RLEngine.instance.registerListener(RLEngine.ListenableParam.MASTER_CLOCK_STATE, "masterClockStateChanged", this);
        RLEngine.instance.registerTimeSyncedListener(RLEngine.ListenableParam.MASTER_VU_METER, "vumeterChanged", masterVumeter);

        RLEngine.instance.recorder.registerListener(RLRecorder.ListenableParam.MASTER_RECORDING_DURATION, "onRecordDuration", this);
        RLEngine.instance.recorder.registerListener(RLRecorder.ListenableParam.STATE, "onRecordStateChanged", this);
        RLEngine.instance.registerListener(RLEngine.ListenableParam._TEMPO, "onTempoChanged", this);
    }

    @Override
    public void engineWillStop() {
        RLEngine.instance.unRegisterListener(this);
        RLEngine.instance.recorder.unRegisterListener(this);
        RLEngine.instance.unRegisterListener(masterVumeter);
        if (PackController.instance != null) {
            int currentLoopPlayerIdx = PackController.instance.getCurrentLoopPadController().getPlayerIndex();
            RLEngine.instance.players.unRegisterListener(currentLoopPlayerIdx, padPatternView);
            PackController.instance.getPadControllerForPlayerIndex(currentLoopPlayerIdx).unRegisterPadListener(padPatternView);
            PackController.instance.removeCurrentPadControllerListener(this);
        }
    }


    /**
     * Recorder callback that receives seconds. For example, 3.25 s becomes 3250 ms. The button
     * text changes only while the button is selected, that is, while recording.
     */
    public void onRecordDuration(double timeInSec) {
        recordDurationInMs = (long) (timeInSec * 1000);
        if (recordBtn != null && recordBtn.isSelected()) {
            recordBtn.setText(Utils.convertTimeToPresentableString(recordDurationInMs, true));
        }

    }

    /**
     * Static, so a recording started by a previous instance of this activity is still seen as
     * running.
     */
    static boolean recording = false;

    /**
     * May be called off the main thread, so it hops to the UI thread before manageRecord touches
     * views.
     */
    public void onRecordStateChanged(int state) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            manageRecord(state);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    manageRecord(state);
                }
            });
        }
    }

    /**
     * Saves the recorded event sequence and loads it into the given player. Without the in-app
     * item, the shared NUM_SEQUENCE_REC_PREF_KEY counter allows this until it reaches 3. After
     * that the purchase flow opens and nothing is saved.
     */
    public void managePatternRecord(int playerIndex) {

        if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.sequencerecording")) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            int numRecsAlreadyDone = sharedPreferences.getInt(NUM_SEQUENCE_REC_PREF_KEY, 0);

            if (numRecsAlreadyDone >= 3) {
                RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.sequencerecording", this, BillingClient.SkuType.INAPP);
                return;
            } else {
                sharedPreferences.edit().putInt(NUM_SEQUENCE_REC_PREF_KEY, numRecsAlreadyDone + 1).apply();
            }
        }
        PackController.instance.saveEventSequenceAndLoadIn(playerIndex);
        saveAndLoadPatternBtn.setEnabled(false);
    }

    /**
     * Turns a recorder state into UI and file handling. A state above 0 counts as recording, and a
     * state above 1 also makes the button blink through recordBlinkingClient. A change from
     * recording to state 0 stops the recorder and then keeps or discards the take.
     */
    private void manageRecord(int state) {
        boolean oldRecordState = recording;
        recording = state > 0;

        if (recordBtn != null) {
            if (recording) {
                recordBtn.setSelected(true);
            } else {
                recordBtn.setSelected(false);
                recordBtn.setText(R.string.rec);
            }
        }

        if (recordBtn != null) {
            if (state > 1) {
                BlinkingCentral.blinkingCentral.registerClient(recordBlinkingClient);
            } else {
                BlinkingCentral.blinkingCentral.unRegisterClient(recordBlinkingClient);
            }
        }

        // Only the move from recording to state 0 ends a take. A state of 0 when nothing was
        // recording does nothing here.
        if (state == 0 && oldRecordState) {
            RLEngine.instance.recorder.stopRecording();

            if (!TextUtils.isEmpty(currentFileRecording)) {
                File currentFile = new File(RLEngine.getRecordDir(this), currentFileRecording);
                // Takes under one second are deleted quietly. Files under 1024 bytes are deleted
                // with an error toast. Otherwise the take is saved to the recordings table, with
                // its name (the file name without its extension), path, size, duration and the
                // pack BPM.
                if (currentFile.exists() && recordDurationInMs < 1000) {
                    currentFile.delete();
                } else if (currentFile.exists() && currentFile.length() < 1024) {
                    Toast.makeText(this, R.string.error_record, Toast.LENGTH_LONG).show();
                    currentFile.delete();
                } else {
                    final PackWrapperInfo packWrapperInfo = PackController.instance.packInfo;
                    if (packWrapperInfo != null) {
                        final ContentValues cv = new ContentValues();
                        final String name = currentFileRecording.substring(0, currentFileRecording.lastIndexOf("."));
                        cv.put("name", name);
                        cv.put("filePath", currentFile.getPath());
                        cv.put("size", currentFile.length());
                        cv.put("duration", recordDurationInMs);
                        cv.put("bpm", packWrapperInfo.bpm);

                        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(getContentResolver()) {
                            @Override
                            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                                super.onInsertComplete(token, cookie, uri);
                                // The provider's returned URI should end in a numeric row id.
                                // Anything else is reported as a failed save.
                                if (!TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                                    Toast.makeText(RemixliveActivity.this, getString(R.string.error_record), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(RemixliveActivity.this, getString(R.string.success_record, name), Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        rlAsyncQueryHandler.startInsert(0, null, RemixLiveDatabaseHelper.SessionRecordings.CONTENT_URI, cv);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == IMPORT_MUSIC_REQUEST_CODE) {
                final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.import_sounds), getString(R.string.importing_samples), true, false);

                // The import screen returns its picked items under import_ids and a suggested BPM,
                // with -1 when it gives none.
                ArrayList<ImportMediaDesc> importMediaDescs = data.getParcelableArrayListExtra("import_ids");

                int bpmSuggested = data.getIntExtra("bpm", -1);

                final int totalTracks = importMediaDescs.size();

                ImportManager.getInstance(this).launchImportSample(importMediaDescs, bpmSuggested, new ImportManager.ImportListener() {
                    boolean displayTruncatedInfo;

                    @Override
                    public void onTaskProgressInfo(Object progressInfo) {
                        // Progress comes in two kinds. A Boolean records whether any sample was
                        // truncated. An int is the index of the track being imported, shown as
                        // index of total.
                        if (progressInfo instanceof Boolean) {
                            displayTruncatedInfo = (boolean) progressInfo;
                        } else {
                            int indexTrack = (int) progressInfo;
                            progressDialog.setMessage(getString(R.string.import_sample_total, indexTrack, totalTracks));
                        }
                    }

                    @Override
                    public void onTaskFinished(boolean hasSucceded) {
                        progressDialog.dismiss();

                        if (hasSucceded) {
                            Toast.makeText(getApplicationContext(), R.string.success_samples_import, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.error_import_samples, Toast.LENGTH_LONG).show();
                        }

                        // The truncation notice is shown after the result toast, and only if some
                        // progress report set the flag.
                        if (displayTruncatedInfo) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RemixliveActivity.this);
                            builder.setTitle(R.string.truncated_sample);
                            builder.setMessage(R.string.message_truncate);
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                        }
                    }

                });
            } else {
                SessionWrapperInfo sessionWrapperInfo = data.getParcelableExtra(SESSION_KEY);
                if (sessionWrapperInfo != null) {
                    PackWrapperInfo packWrapperInfo = data.getParcelableExtra(PACK_KEY);
                    if (packWrapperInfo != null) {

                        TrackWrapperInfo masterTrackinfo = data.getParcelableExtra(MASTER_TRACK_KEY);

                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        sharedPreferences.edit().putLong("pack_id_key", sessionWrapperInfo.packId).apply();
                        if (PackController.instance != null) {
                            PackController.instance.loadSessionFromPack(packWrapperInfo, sessionWrapperInfo, masterTrackinfo, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Extra keys the session-picking screens use in their result intent, read in onActivityResult.
     */
    public static final String PACK_KEY = "pack_key";
    public static final String SESSION_KEY = "session_key";
    public static final String MASTER_TRACK_KEY = "master_track_info";
    public static final int IMPORT_MUSIC_REQUEST_CODE = 100;
    /**
     * Preference keys for the offer cycle in checkFullAds: the 0–2 session index and the time of
     * the last check in milliseconds.
     */
    public static final String LAST_SESSION_INDEX_KEY = "last_session_index";
    public static final String LAST_SESSION_DATE = "last_session_date";

    /**
     * Request code that onRequestPermissionsResult responds to.
     */
    public static final int REQUEST_RECORD = 1111;

    /**
     * Fragment tags. onRestoreInstanceState matches fragments by these, so each fragment must be
     * added under its own tag.
     */
    public static final String FRAGMENT_COLLECTION_TAG = "fragment_collection";
    public static final String FRAGMENT_EDIT_TAG = "fragment_edit";
    public static final String FRAGMENT_GRID_LOOP_TAG = "fragment_grid_loop";
    public static final String FRAGMENT_GRID_DRUM_TAG = "fragment_grid_drum";
    public static final String FRAGMENT_FX_TAG = "fragment_fx";
    public static final String FRAGMENT_MIXER_TAG = "fragment_mixer";
    /**
     * Preference key for the newest post date seen when the drawer was last opened.
     */
    public static final String MENU_MOST_RECENT_NEWS_DATE_KEY = "menuMostRecentNewsDate";

    /**
     * Preference key for the free sequence-recording counter, shared by the pad-record button and
     * managePatternRecord.
     */
    public static final String NUM_SEQUENCE_REC_PREF_KEY = "num_sequence_rec";

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Utils.hasKitKat()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void packControllerCreated() {
        PackController.instance.addPackSessionChangedListener(this, true);
        PackController.instance.registerPadRecordListener(this, false);
        int currentLoopPlayerIdx = PackController.instance.getCurrentLoopPadController().getPlayerIndex();
        RLEngine.instance.players.registerTimeSyncedListener(currentLoopPlayerIdx, RLPlayer.ListenableParam.PROGRESS_PERCENT, "playerProgressChanged", padPatternView);
        RLEngine.instance.players.registerTimeSyncedListener(currentLoopPlayerIdx, RLPlayer.ListenableParam.PROGRESS_STEP, "playerStepChanged", padPatternView);
        RLEngine.instance.players.registerListener(currentLoopPlayerIdx, RLPlayer.ListenableParam.STATE, "playerStateChanged", padPatternView);
        PackController.instance.getPadControllerForPlayerIndex(currentLoopPlayerIdx).registerPadListener(padPatternView, true);
        PackController.instance.addCurrentPadControllerListener(this, true);
        PackController.instance.loadLastPackIfNeeded();
    }

    @Override
    public void packControllerWillBeDestroyed() {
        PackController.instance.removePackSessionChangedListener(this);
        PackController.instance.unregisterPadRecordListener(this);
        if (PackController.instance.getCurrentLoopPadController() != null) {
            int currentLoopPlayerIdx = PackController.instance.getCurrentLoopPadController().getPlayerIndex();
            RLEngine.instance.players.unRegisterListener(currentLoopPlayerIdx, padPatternView);
            PackController.instance.getCurrentLoopPadController().unRegisterPadListener(padPatternView);
        }
    }

    @Override
    public void onSessionChange(SessionWrapperInfo sessionWrapperInfo) {
        View mainContent = findViewById(R.id.fragment_container);
        if (sessionWrapperInfo == null) {
            mainContent.setVisibility(View.INVISIBLE);
            emptyLoadPackBtn.setVisibility(View.VISIBLE);
            emptyStoreBtn.setVisibility(View.VISIBLE);
            emptyLogo.setVisibility(View.VISIBLE);
        } else {
            mainContent.setVisibility(View.VISIBLE);
            emptyLoadPackBtn.setVisibility(View.GONE);
            emptyStoreBtn.setVisibility(View.GONE);
            emptyLogo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPackChange(PackWrapperInfo packWrapperInfo) {
        if (packWrapperInfo == null) {
            packNameTv.setText("");
            quantizePackBtn.setText("-");
        } else {
            packNameTv.setText(packWrapperInfo.name);
            if (currentGrid == PackController.GRID_LOOP_TYPE) {
                quantizePackBtn.setText(ParamConverterUtils.getRepresentableStringFromFloat(packWrapperInfo.quantize));
            } else {
                quantizePackBtn.setText(ParamConverterUtils.getRepresentableStringFromFloat(packWrapperInfo.drumQuantize));
            }
        }
    }

    /**
     * Builds the BPM popup background with its arrow on top. The given offset sets where the arrow
     * sits along the edge, and size, corner radius and colour come from resources.
     */
    private ArrowPopupDrawable generatePopupDrawable(int arrowCenterPosition) {
        ArrowPopupDrawable arrowPopupDrawable = new ArrowPopupDrawable();
        arrowPopupDrawable.setArrowGravity(Gravity.TOP);
        int arrowSize = getResources().getDimensionPixelSize(R.dimen.popup_arrow_size);
        arrowPopupDrawable.setArrowHeight(arrowSize);
        arrowPopupDrawable.setArrowCenter(arrowCenterPosition);
        arrowPopupDrawable.setRoundedCorners(getResources().getDimensionPixelSize(R.dimen.popup_corners));
        arrowPopupDrawable.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.inactiveDarkerColor, null));
        return arrowPopupDrawable;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("master_clock_key")) {
            String numBeatsStr = sharedPreferences.getString("master_clock_key", "4");
            int numBeats = Integer.parseInt(numBeatsStr);
            masterClock.setClockBeats(numBeats);
        } else if (key.equals("record_length")) {
            int recLengthIndex = sharedPreferences.getInt(key, 4);

            String valueStr = getResources().getStringArray(R.array.record_length)[recLengthIndex];
            padRecordLength.setText(valueStr);
            padRecordButton.setNumBeats(Integer.parseInt(valueStr));
        } else if (key.equals("wait_record_quantize")) {

        }
    }


    /**
     * Rounds the engine tempo to the nearest whole BPM by adding 0.5 before truncating. For
     * example, 119.6 shows as 120 and 119.4 as 119.
     */
    public void onTempoChanged(double tempo) {
        if (packBpmTv != null) {
            packBpmTv.setText(String.valueOf((int) (0.5 + tempo)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length >= 0 && requestCode == REQUEST_RECORD) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.record_granted), Toast.LENGTH_SHORT).show();
            } else {
                if (rootView != null) {
                    Snackbar.make(rootView, R.string.record_not_granted, Snackbar.LENGTH_LONG).setAction(R.string.settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * The latest tap-tempo intervals in milliseconds, at most 4, oldest first.
     */
    List<Long> bpmIntervals = new ArrayList<>();
    /**
     * Posted 2 s after a counted tap and cancelled by the next tap. If it runs, the next tap
     * starts a fresh measurement.
     */
    private Runnable clearBpmTapRunnable = new Runnable() {
        @Override
        public void run() {
            bpmIntervals.clear();
            currentTimeBpmTapEvent = -1;
        }
    };
    private Handler bpmHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the previous tap in elapsedRealtime milliseconds, or -1 when no tap is pending.
     */
    private long currentTimeBpmTapEvent = -1;

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        final Dialog bpmTapDialog = new Dialog(this, R.style.BpmPopup);
        View contentView = getLayoutInflater().inflate(R.layout.content_bpm_tap, (ViewGroup) packBpmTv.getRootView(), false);
        bpmTapDialog.setContentView(contentView);

        View bpmTapBtn = contentView.findViewById(R.id.bpm_tap_btn);
        bpmTapBtn.setOnClickListener(onBPMTapListener);

        View bpmResetBtn = contentView.findViewById(R.id.bpm_reset_btn);
        bpmResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackController.instance.resetBpm();
            }
        });

        int anchorPopupX = packBpmTv.getWidth() / 2;
        int popupSize = getResources().getDimensionPixelSize(R.dimen.popup_size);
        // For example, with a 300 px popup and a 100 px label, anchorPopupX is 50 and the arrow
        // sits 125 px from the popup's left edge.
        int arrowCenterPosition = (popupSize - anchorPopupX) / 2;

        contentView.setBackground(generatePopupDrawable(arrowCenterPosition));
        if (Utils.hasLollipop()) {
            contentView.setElevation(14);
        }
        bpmTapDialog.getWindow().setGravity(Gravity.START | Gravity.TOP);
        bpmTapDialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams attributes = bpmTapDialog.getWindow().getAttributes();
        attributes.y = (int) (packBpmTv.getY() + packBpmTv.getHeight());
        // Starts from the label's horizontal centre (parent x + left + half width) and moves left
        // by the arrow offset, so the arrow lands under the label's middle.
        attributes.x = (int) (((View) packBpmTv.getParent()).getX() + packBpmTv.getLeft() + packBpmTv.getWidth() / 2 - arrowCenterPosition);
        attributes.width = popupSize;
        attributes.height = popupSize;

        // Translucent format lets the rounded corners and arrow cut-outs show through.
        attributes.format = PixelFormat.TRANSLUCENT;

        attributes.windowAnimations = android.R.style.Animation_Dialog;

        bpmTapDialog.show();
        return true;
    }

    /**
     * Plus and minus nudge the pack BPM by one step through PackController.
     */
    private View.OnClickListener onBpmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.plus_btn) {
                PackController.instance.updateBpmByIncrement(1);
            } else {
                PackController.instance.updateBpmByIncrement(-1);
            }
        }
    };

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        PackController.instance.resetBpm();
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    private View.OnClickListener onRightNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRightNavBarClick(v);
        }
    };

    /**
     * Tap tempo. The first tap only stores its time. Each later tap adds the gap since the
     * previous one, keeps the latest 4 gaps, sets the BPM from their average, and schedules the 2
     * s reset.
     */
    private View.OnClickListener onBPMTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bpmHandler.removeCallbacks(clearBpmTapRunnable);
            final long oldTime = currentTimeBpmTapEvent;
            currentTimeBpmTapEvent = SystemClock.elapsedRealtime();
            if (oldTime > 0) {
                final long currentInterval = currentTimeBpmTapEvent - oldTime;
                bpmIntervals.add(currentInterval);
                if (bpmIntervals.size() > 4) {
                    bpmIntervals.remove(0);
                }

                long intervalSum = 0;
                for (long interval : bpmIntervals) {
                    intervalSum += interval;
                }

                // BPM = 60 × 1000 × count / sum of gaps in ms. For example, four gaps of 500 ms
                // sum to 2000, giving 60 × 4000 / 2000 = 120.
                final float bpm = (60f * (bpmIntervals.size() * 1000f)) / intervalSum;
                PackController.instance.setBpm(bpm);

                bpmHandler.postDelayed(clearBpmTapRunnable, 2000L);
            }
        }
    };
    /**
     * Static, so the drum-grid analytics event is logged at most once per process, not once per
     * activity instance.
     */
    private static boolean drumGridOpened = false;

    /**
     * Makes the pad fragment match currentGrid. Nothing happens while a pad recording runs or with
     * no pack loaded. Loops slide in from the left and drums from the right. The incoming grid
     * copies the outgoing grid's edit mode, the record button is enabled only for drums, the
     * quantize label shows that grid's value, and PackController is told which grid is selected.
     */
    private void manageGridChange() {
        if (!PackController.instance.isInPadRecording() && PackController.instance.packInfo != null) {

            // The swap happens only when the other grid's fragment is the visible left one. If
            // mixer or FX is showing, only the button and label updates below apply.
            if (currentGrid == PackController.GRID_LOOP_TYPE && currentLeftFragment == padDrumsFragment) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


                ft.setCustomAnimations(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
                if (padLoopsFragment == null) {
                    padLoopsFragment = new RemixlivePadsFragment();
                    ft.add(R.id.main_container, padLoopsFragment, FRAGMENT_GRID_LOOP_TAG);
                }

                if (padDrumsFragment != null) {
                    padLoopsFragment.setEditMode(padDrumsFragment.isInEditMode());
                }

                if (currentLeftFragment != null) {
                    ft.hide(currentLeftFragment);
                }
                ft.show(padLoopsFragment);
                currentLeftFragment = padLoopsFragment;
                ft.commitNow();

            } else if (currentGrid == PackController.GRID_DRUM_TYPE && currentLeftFragment == padLoopsFragment) {
                if (!drumGridOpened) {
                    drumGridOpened = true;
                    FirebaseAnalytics.getInstance(this).logEvent("drum_grid_switch", null);
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_left);
                // The drum fragment is told its grid type through GRID_TYPE_ARG. The loop fragment
                // gets no argument, so it uses the fragment's default.
                if (padDrumsFragment == null) {
                    padDrumsFragment = new RemixlivePadsFragment();
                    Bundle args = new Bundle();
                    args.putInt(RemixlivePadsFragment.GRID_TYPE_ARG, PackController.GRID_DRUM_TYPE);
                    padDrumsFragment.setArguments(args);
                    ft.add(R.id.main_container, padDrumsFragment, FRAGMENT_GRID_DRUM_TAG);
                }

                if (padLoopsFragment != null) {
                    padDrumsFragment.setEditMode(padLoopsFragment.isInEditMode());
                }

                if (currentLeftFragment != null) {
                    ft.hide(currentLeftFragment);
                }
                ft.show(padDrumsFragment);
                currentLeftFragment = padDrumsFragment;

                ft.commitNow();
            }
            if (currentGrid == PackController.GRID_LOOP_TYPE) {
                padRecordButton.setEnabled(false);
                quantizePackBtn.setText(ParamConverterUtils.getRepresentableStringFromFloat(PackController.instance.packInfo.quantize));
            } else {
                padRecordButton.setEnabled(true);
                quantizePackBtn.setText(ParamConverterUtils.getRepresentableStringFromFloat(PackController.instance.packInfo.drumQuantize));
            }

            PackController.instance.changeGridSelected(currentGrid);
        }
    }

    /**
     * Returns the pad fragment for currentGrid and creates it on first use. With a transaction
     * given, the add is queued in it for the caller to commit. With null, it commits its own
     * transaction at once, so the fragment is attached when this returns.
     */
    private RemixlivePadsFragment retrieveOrCreateCurrentPadsFragment(FragmentTransaction ft) {
        RemixlivePadsFragment padsFragment;
        if (currentGrid == PackController.GRID_LOOP_TYPE) {
            if (padLoopsFragment == null) {
                padLoopsFragment = new RemixlivePadsFragment();
                if (ft != null) {
                    ft.add(R.id.main_container, padLoopsFragment, FRAGMENT_GRID_LOOP_TAG);
                } else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.main_container, padLoopsFragment, FRAGMENT_GRID_LOOP_TAG);
                    transaction.commitNow();
                }
            }
            padsFragment = padLoopsFragment;

        } else {
            if (padDrumsFragment == null) {
                padDrumsFragment = new RemixlivePadsFragment();
                Bundle args = new Bundle();
                args.putInt(RemixlivePadsFragment.GRID_TYPE_ARG, PackController.GRID_DRUM_TYPE);
                padDrumsFragment.setArguments(args);
                if (ft != null) {
                    ft.add(R.id.main_container, padDrumsFragment, FRAGMENT_GRID_DRUM_TAG);
                } else {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.main_container, padDrumsFragment, FRAGMENT_GRID_DRUM_TAG);
                    transaction.commitNow();
                }
            }
            padsFragment = padDrumsFragment;
        }
        return padsFragment;
    }

    @Override
    public void onPadRecordChanged(int recordingState, int playerIndex, PadWrapperInfo padRecordInfo, boolean isSequence) {
        if (recordingState == 1) {

            padRecordButton.setSelected(true);
            RLEngine.instance.players.registerTimeSyncedListener(playerIndex, RLPlayer.ListenableParam.PROGRESS_PERCENT, "onProgressChanged", padRecordButton);
            saveAndLoadPatternBtn.setEnabled(false);

        } else if (recordingState == 0) {
            padRecordButton.setSelected(false);
            padRecordButton.reset();
            RLEngine.instance.players.unRegisterListener(playerIndex, padRecordButton);
            if (isSequence) {
                saveAndLoadPatternBtn.setEnabled(true);
                padPatternView.onPadChanged(padRecordInfo, PadWrapperInfo.allParams);
            }
        }
    }

    @Override
    public void onCurrentPadControllerChanged(PadController currentPadController) {
        if (currentPadController != null && currentPadController.getGridType() == PackController.GRID_LOOP_TYPE) {
            int row = (int) padPatternView.getTag(R.id.row_tag);
            int col = (int) padPatternView.getTag(R.id.colum_tag);
            int oldPlayerIdx = RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, col, row);
            int playerIdxToRegister = currentPadController.getPlayerIndex();

            if (oldPlayerIdx != playerIdxToRegister) {
                RLEngine.instance.players.unRegisterListener(oldPlayerIdx, padPatternView);
                PackController.instance.getPadControllerForPlayerIndex(oldPlayerIdx).unRegisterPadListener(padPatternView);
                padPatternView.setTag(R.id.row_tag, RLPlayer.rowIndex(playerIdxToRegister));
                padPatternView.setTag(R.id.colum_tag, RLPlayer.colIndex(playerIdxToRegister));
                RLEngine.instance.players.registerTimeSyncedListener(playerIdxToRegister, RLPlayer.ListenableParam.PROGRESS_PERCENT, "playerProgressChanged", padPatternView);
                RLEngine.instance.players.registerTimeSyncedListener(playerIdxToRegister, RLPlayer.ListenableParam.PROGRESS_STEP, "playerStepChanged", padPatternView);
                RLEngine.instance.players.registerListener(playerIdxToRegister, RLPlayer.ListenableParam.STATE, "playerStateChanged", padPatternView);
                PackController.instance.getPadControllerForPlayerIndex(playerIdxToRegister).registerPadListener(padPatternView, true);
            }
        }
    }

    @Override
    public void onFeedChanged(NewsFeedManager newsFeedManager) {

    }

    @Override
    public void onUnreadFeedCountChanged(NewsFeedManager newsFeedManager, int unreadCount) {
        updateNavigationNewsBadge(unreadCount);
    }

    /**
     * Updates two badges. The toolbar arrow counts posts newer than the date stored when the
     * drawer was last opened, or all posts if none is stored (-1 gives a null date). The news menu
     * icon shows the unread count passed in.
     */
    private void updateNavigationNewsBadge(int unreadCount) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        NewsFeedManager newsFeedManager = ((RemixLiveApplication) getApplication()).newsFeedManager;
        long menuDateLong = sharedPreferences.getLong(MENU_MOST_RECENT_NEWS_DATE_KEY, -1);
        Date menuMostRecentNewsDate = null;
        if (menuDateLong >= 0) {
            menuMostRecentNewsDate = new Date(menuDateLong);
        }

        int numUnreadForMenu = newsFeedManager.getUnreadCount(menuMostRecentNewsDate, false);
        if (numUnreadForMenu > 0) {
            badgeDrawerArrowDrawable.setEnabled(true);
            badgeDrawerArrowDrawable.setText(String.valueOf(numUnreadForMenu));
        } else {
            badgeDrawerArrowDrawable.setEnabled(false);
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Drawable icon = navigationView.getMenu().findItem(R.id.nav_news).getIcon();

        if (icon != null) {
            // The menu icon is wrapped in a BadgeDrawable only once. mutate gives the wrapped copy
            // its own state, so other users of the same drawable resource are not changed.
            if (!(icon instanceof BadgeDrawable)) {
                icon = new BadgeDrawable(this, icon.mutate());
                navigationView.getMenu().findItem(R.id.nav_news).setIcon(icon);
            }

            if (unreadCount > 0) {
                ((BadgeDrawable) icon).setEnabled(true);
                ((BadgeDrawable) icon).setText(String.valueOf(unreadCount));
            } else {
                ((BadgeDrawable) icon).setEnabled(false);
            }
        }
    }
}
