/*
 * Builds the main drum screen: on first creation it adds the pads and FX fragments, then wires a
 * bar of sequence mini views to the first column of the loop grid, a play button and a library
 * button. Engine and pad listeners are registered only once the PackController reports its
 * creation, and removed when it reports its coming destruction. The activity subscribes to those
 * reports between onStart and onStop. The play button and the bar show the selected loop pad's
 * player state, read again from the engine on each state callback or selection change, and stay
 * disabled until a pack is loaded.
 */
package com.evlevan.drumlive.app;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.evlevan.beatsnap.R;
import com.evlevan.common.billing.AbstractBillingController;
import com.evlevan.drumlive.ads.BeatSnapAdAndPopupController;
import com.evlevan.drumlive.billing.BeatSnapBillingController;
import com.evlevan.drumlive.fragments.DrumliveFxFragment;
import com.evlevan.drumlive.fragments.DrumlivePadsFragment;
import com.evlevan.drumlive.widgets.DrumlivePlayButton;
import com.evlevan.drumlive.widgets.DrumliveSequenceBarLayout;
import com.evlevan.drumlive.widgets.DrumliveSequenceMiniView;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PackWrapperInfo;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.service.RLEngineActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * BeatSnap's main screen: the drum pads, the FX pad, the bar of sequences (the pads of the loop grid's first column)
 * and the play button of the selected sequence
 */
public final class DrumliveActivity extends RLEngineActivity implements PackController.Listener, PackController.PackSessionChangeListener,
        PackController.CurrentPadControllerListener {

    /**
     * Length in beats used both to record a sequence from the play button and to regenerate a
     * cleared one.
     */
    private static final int SEQUENCE_NUM_BEATS = 16;

    /**
     * Shared through static methods; a drawable is only added while blurView is non-null, and null
     * drawables are skipped.
     */
    private static final Set<Drawable> blurForceUpdateDrawables = new HashSet<>();
    private static View blurView;

    private DrumliveSequenceBarLayout sequenceBar;
    private DrumlivePlayButton playButton;
    private BeatSnapAdAndPopupController adAndPopupController;

    //-----------------------------------------------------------------BLUR
    public static void addBlurForceUpdateDrawableIfNeeded(Drawable drawable) {
        if (blurView != null && drawable != null) {
            blurForceUpdateDrawables.add(drawable);
        }
    }

    /**
     * Removal is unconditional, so removing a drawable that was never added does nothing.
     */
    public static void removeBlurForceUpdateDrawableIfNeeded(Drawable drawable) {
        blurForceUpdateDrawables.remove(drawable);
    }

    public static void updateBlurViewIfNeeded() {
        if (blurView != null) {
            blurView.invalidate();
        }
    }

    //-----------------------------------------------------------------LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drumlive);

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them, and adding them again would stack duplicates in the containers.
        if (savedInstanceState == null) {
            Bundle padsArguments = new Bundle();
            padsArguments.putInt(DrumlivePadsFragment.GRID_COLUMN_OFFSET_ARG, 0);
            DrumlivePadsFragment padsFragment = new DrumlivePadsFragment();
            padsFragment.setArguments(padsArguments);

            Bundle fxArguments = new Bundle();
            fxArguments.putInt(DrumliveFxFragment.MIXER_TRACK_IDX_KEY, 0);
            DrumliveFxFragment fxFragment = new DrumliveFxFragment();
            fxFragment.setArguments(fxArguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pads_container, padsFragment)
                    .add(R.id.fx_container, fxFragment)
                    .commit();
        }

        sequenceBar = (DrumliveSequenceBarLayout) findViewById(R.id.sequence_bar);
        for (int row = 0, count = sequenceBar.getChildCount(); row < count; row++) {
            DrumliveSequenceMiniView sequenceView = (DrumliveSequenceMiniView) sequenceBar.getChildAt(row);
            // Each mini view carries its grid position in tags, its child index as row and column
            // 0; playerIndexOf turns them into the engine player index, so the bar's child order
            // decides which loop pad each view controls.
            sequenceView.setTag(R.id.row_tag, row);
            sequenceView.setTag(R.id.colum_tag, 0);
            // Shown numbers start at 1 while rows start at 0.
            sequenceView.setNumSequence(row + 1);
            sequenceView.setOnTouchListener(onSequenceTouchListener);
        }

        playButton = (DrumlivePlayButton) findViewById(R.id.play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int playerIndex = PackController.instance.getCurrentLoopPadController().getPlayerIndex();
                int state = RLEngine.instance.players.getPlayerState(playerIndex);
                // While the selected player waits to record or is recording, a tap ends the
                // recording; in any other state the engine toggles the player.
                if (state == RLPlayer.PLAYER_RECORD_WAITON || state == RLPlayer.PLAYER_RECORD_ON) {
                    PackController.instance.stopPadRecording(playerIndex, false);
                } else {
                    RLEngine.instance.players.toggleState(playerIndex);
                }
            }
        });
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int playerIndex = PackController.instance.getCurrentLoopPadController().getPlayerIndex();
                // A long press starts recording a 16-beat sequence on the selected loop pad's
                // player.
                PackController.instance.startPadRecording(playerIndex, true, SEQUENCE_NUM_BEATS, true);
                return true;
            }
        });
        // Disabled until onPackChange reports a pack.
        setSequenceControlsEnabled(false);
        findViewById(R.id.library_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DrumliveActivity.this, DrumliveLibraryActivity.class));
            }
        });

        adAndPopupController = new BeatSnapAdAndPopupController(this);
        BeatSnapBillingController.getInstance().registerOrCallFirstQueryInAppListener(new AbstractBillingController.QueryPurchaseListener() {
            @Override
            public void onQueryPurchasesDone(boolean success) {
                // Popups and ads run only after a successful first purchase query, and the
                // isDestroyed check drops a result that arrives after the activity is gone.
                if (success && !isDestroyed()) {
                    adAndPopupController.runPopupAndAdsDisplay();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only while started does this activity receive the controller's creation and destruction
        // reports that register and remove the engine listeners.
        PackController.addListener(this);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop so no controller report reaches the activity while it stops.
        PackController.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        adAndPopupController.destroyAdInstance();
        super.onDestroy();
    }

    //-----------------------------------------------------------------LISTENERS
    @Override
    public void packControllerCreated() {
        for (int i = 0, count = sequenceBar.getChildCount(); i < count; i++) {
            DrumliveSequenceMiniView sequenceView = (DrumliveSequenceMiniView) sequenceBar.getChildAt(i);
            int playerIndex = playerIndexOf(sequenceView);
            // Each sequence view gets pad changes plus state, sample-updated and time-synced
            // progress callbacks from its own player. The activity also listens to every one of
            // those players' states, so it hears any sequence, not only the selected one. The
            // string arguments match method names such as onSequenceStateChanged below, which
            // nothing in this class calls directly, so a rename needs the string changed too.
            PackController.instance.getPadControllerForPlayerIndex(playerIndex).registerPadListener(sequenceView, true);
            RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam.STATE, "onPlayerStateChanged", sequenceView);
            RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._SMP_UPDATED, "onSequenceUpdated", sequenceView);
            RLEngine.instance.players.registerTimeSyncedListener(playerIndex, RLPlayer.ListenableParam.PROGRESS_PERCENT, "onDurationProgressPercent", sequenceView);
            RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam.STATE, "onSequenceStateChanged", this);
        }
        PackController.instance.addCurrentPadControllerListener(this, true);
        PackController.instance.addPackSessionChangedListener(this, true);
        PackController.instance.loadLastPackIfNeeded();
    }

    @Override
    public void packControllerWillBeDestroyed() {
        // Undoes packControllerCreated: the controller-level listeners go first, then each view's
        // pad listener and the engine listeners of the view and of this activity on that player.
        PackController.instance.removePackSessionChangedListener(this);
        PackController.instance.removeCurrentPadControllerListener(this);
        for (int i = 0, count = sequenceBar.getChildCount(); i < count; i++) {
            DrumliveSequenceMiniView sequenceView = (DrumliveSequenceMiniView) sequenceBar.getChildAt(i);
            int playerIndex = playerIndexOf(sequenceView);
            PackController.instance.getPadControllerForPlayerIndex(playerIndex).unRegisterPadListener(sequenceView);
            RLEngine.instance.players.unRegisterListener(playerIndex, sequenceView);
            RLEngine.instance.players.unRegisterListener(playerIndex, this);
        }
    }

    /**
     * The sequences are recorded and cleared in the pack's folders: they need a pack
     */
    @Override
    public void onPackChange(PackWrapperInfo packInfo) {
        setSequenceControlsEnabled(packInfo != null);
    }

    /**
     * Sessions do not affect this screen; the empty body only fulfils the listener interface.
     */
    @Override
    public void onSessionChange(SessionWrapperInfo sessionInfo) {
    }

    @Override
    public void onCurrentPadControllerChanged(PadController currentPadController) {
        // Selection changes in other grids are ignored; only a loop-grid pad selects a sequence in
        // the bar.
        if (currentPadController.getGridType() == PackController.GRID_LOOP_TYPE) {
            DrumliveSequenceMiniView selectedView = sequenceBar.getSequenceByPlayerIndex(currentPadController.getPlayerIndex());
            for (int i = 0, count = sequenceBar.getChildCount(); i < count; i++) {
                // Only the view matching the pad's player is selected; if none matches, all are
                // deselected.
                sequenceBar.getChildAt(i).setSelected(sequenceBar.getChildAt(i) == selectedView);
            }
            showSelectedSequenceState();
        }
    }

    @SuppressWarnings("unused")
    private void onSequenceStateChanged(int state) {
        // Runs on any bar player's state change but always shows the selected sequence's state,
        // read again from the engine.
        showSelectedSequenceState();
    }

    //-----------------------------------------------------------------SEQUENCES
    /**
     * The play button shows the state of the selected sequence's player, the bar whether it records
     */
    private void showSelectedSequenceState() {
        int state = RLEngine.instance.players.getPlayerState(PackController.instance.getCurrentLoopPadController().getPlayerIndex());
        // Each play-button flag matches one engine state, so at most one is on, and any other
        // state clears them all.
        boolean recording = state == RLPlayer.PLAYER_RECORD_WAITON || state == RLPlayer.PLAYER_RECORD_ON;
        playButton.setSelected(state == RLPlayer.PLAYER_ON);
        playButton.setWaitingPlay(state == RLPlayer.PLAYER_WAITON);
        playButton.setWaitingRecord(state == RLPlayer.PLAYER_RECORD_WAITON);
        playButton.setRecording(state == RLPlayer.PLAYER_RECORD_ON);
        // While the selected player records, every mini view, not just the selected one, switches
        // to record mode.
        for (int i = 0, count = sequenceBar.getChildCount(); i < count; i++) {
            ((DrumliveSequenceMiniView) sequenceBar.getChildAt(i)).setRecordMode(recording);
        }
    }

    /**
     * A tap selects a sequence, a tap on the selected one expands or collapses it; a swipe up past the remove layer
     * clears it (a selected sequence has its remove layer selected too)
     */
    private final View.OnTouchListener onSequenceTouchListener = new View.OnTouchListener() {
        // One listener instance serves every mini view, so these fields belong to the current
        // gesture and are reset on each ACTION_DOWN.
        private float downY;
        private boolean swiping;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DrumliveSequenceMiniView sequenceView = (DrumliveSequenceMiniView) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    swiping = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once vertical movement passes the touch slop the gesture stays a swipe until
                    // release, and the layer follows the finger's offset from the down point.
                    swiping |= Math.abs(event.getY() - downY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    if (swiping)
                        sequenceView.moveLayer(event.getY() - downY);
                    break;
                case MotionEvent.ACTION_UP:
                    // A swipe clears the sequence only when it ends above its start with the
                    // remove layer activated, replacing it with a new 16-beat one; UP then falls
                    // through so the layers slide back as on cancel.
                    if (!swiping)
                        onSequenceClick(sequenceView);
                    else if (event.getY() < downY && sequenceView.isRemoveLayerActivated())
                        PackController.instance.generateNewSequenceOnPlayer(playerIndexOf(sequenceView), SEQUENCE_NUM_BEATS);
                    //no break;
                case MotionEvent.ACTION_CANCEL:
                    sequenceView.resetLayerPositions(true);
                    break;
            }
            // Every event is consumed, so the views never run their own click handling.
            return true;
        }
    };

    private void onSequenceClick(final DrumliveSequenceMiniView sequenceView) {
        if (!sequenceView.isSelected()) {
            // Tapping an unselected sequence selects its loop pad, column 0 and the row from its
            // tag; the selection callback then updates the bar.
            PackController.instance.changePadIndexSelected(PackController.GRID_LOOP_TYPE, RLPlayer.padIndexInGrid(0, (int) sequenceView.getTag(R.id.row_tag)));
        } else {
            // The view's width holds the expansion state: MATCH_PARENT means expanded, so each tap
            // switches between the full bar width and wrap content.
            boolean expand = sequenceView.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT;
            sequenceView.prepareOrCompleteExpansionAnimation(true);
            sequenceView.setExpanded(expand);
            sequenceView.getLayoutParams().width = expand ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            sequenceView.requestLayout();
            // The view is prepared before the width change and completed after the bar's CHANGING
            // transition duration, so both ends frame the layout animation.
            sequenceView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sequenceView.prepareOrCompleteExpansionAnimation(false);
                }
            }, sequenceBar.getLayoutTransition().getDuration(LayoutTransition.CHANGING));
        }
    }

    private void setSequenceControlsEnabled(boolean enabled) {
        for (int i = 0, count = sequenceBar.getChildCount(); i < count; i++) {
            sequenceBar.getChildAt(i).setEnabled(enabled);
        }
        playButton.setEnabled(enabled);
    }

    private static int playerIndexOf(View sequenceView) {
        // Turns the view's tags into the engine player index of its loop-grid cell; the tags are
        // set in onCreate, before any listener registration uses them.
        return RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, (int) sequenceView.getTag(R.id.colum_tag), (int) sequenceView.getTag(R.id.row_tag));
    }
}
