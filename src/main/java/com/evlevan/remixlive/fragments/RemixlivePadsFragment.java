/*
 * Shows one grid of pads, loop or drum according to gridType, with a vumeter per column, and links
 * each pad view to its engine player. Every pad view carries its row and column as tags.
 * RLPlayer.playerIndex combines them with gridType to get the player index used for engine
 * listeners, touches and drop targets. In play mode a touch starts or stops a pad. Otherwise
 * touches select pads, and the focused pad can be dragged to copy or swap its PadWrapperInfo with
 * another pad, after which both are saved. Engine listeners are removed while a fragment animation
 * runs and added back when it ends.
 */
package com.evlevan.remixlive.fragments;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evlevan.common.fragments.AbstractPadsFragment;
import com.evlevan.common.widgets.AbstractPadView;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.nativeInterface.RLTrack;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.objects.TrackWrapperInfo;
import com.evlevan.remixlive.utils.ColorUtils;
import com.evlevan.remixlive.widget.PadsLayout;
import com.evlevan.remixlive.widget.RLVumeter;
import com.evlevan.remixlive.widget.RemixlivePadView;

public class RemixlivePadsFragment extends AbstractPadsFragment implements View.OnDragListener, PackController.CurrentPadControllerListener, PackController.TrackChangedListener {
    /**
     * Bundle keys. onSaveInstanceState writes GRID_TYPE_ARG back, so the grid type survives
     * recreation.
     */
    public static final String GRID_TYPE_ARG = "pad_mode";
    public static final String SELECTION_ARG = "selection";
    /**
     * Set from the drag's local state when a drag starts and cleared when it ends; a drop onto
     * this same view is ignored.
     */
    private RemixlivePadView currentDragPad = null;
    /**
     * When true, touches only select pads: they never play a pad and never start a drag.
     */
    public boolean simpleSelection = false;

    /**
     * X of the last play-mode touch down, or -1 when no such gesture is active. ACTION_MOVE
     * compares against it to detect a horizontal swipe.
     */
    private float originTouchX = -1;

    public RemixlivePadsFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(GRID_TYPE_ARG, gridType);
    }

    @Override
    protected void retrieveInfosFromBundle(Bundle args) {
        // A missing bundle or key leaves the current gridType and simpleSelection unchanged.
        if (args != null) {
            if (args.containsKey(GRID_TYPE_ARG)) {
                gridType = args.getInt(GRID_TYPE_ARG);
            }
            if (args.containsKey(SELECTION_ARG)) {
                simpleSelection = args.getBoolean(SELECTION_ARG);
            }
        }
    }

    @Override
    protected AbstractPadView onCreatePadView(int rowNumber, int colNumber) {
        RemixlivePadView toReturn = new RemixlivePadView(getContext());
        toReturn.setGridType(gridType);
        toReturn.setTitle("");
        // These tags are the only link from a view back to its grid position; every handler below
        // reads them to find the player index.
        toReturn.setTag(R.id.row_tag, rowNumber);
        toReturn.setTag(R.id.colum_tag, colNumber);
        toReturn.setOnDragListener(this);
        toReturn.setOnTouchListener(onPadTouchListener);
        return toReturn;
    }

    @Override
    protected PadsLayout onCreatePadsLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        padsLayout = (PadsLayout) inflater.inflate(R.layout.fragment_pads, container, false);
        // Grid lines are turned off for the drum grid.
        if (gridType == PackController.GRID_DRUM_TYPE)
            padsLayout.setDrawLines(false);
        return padsLayout;
    }

    @Override
    public void onRegisterToEngineListeners() {
        if (padsLayout != null) {
            final int numPads = padsLayout.getNumPads();
            for (int i = 0; i < numPads; i++) {
                AbstractPadView v = padsLayout.getPadAt(i);
                int rowIndex = (int) v.getTag(R.id.row_tag);
                int columnIndex = (int) v.getTag(R.id.colum_tag);
                int playerIdx = RLPlayer.playerIndex(gridType, columnIndex, rowIndex);
                // Progress percent and step are registered as time-synced listeners and state as a
                // plain listener, all three targeting this pad view.
                RLEngine.instance.players.registerTimeSyncedListener(playerIdx, RLPlayer.ListenableParam.PROGRESS_PERCENT, "playerProgressChanged", v);
                RLEngine.instance.players.registerTimeSyncedListener(playerIdx, RLPlayer.ListenableParam.PROGRESS_STEP, "playerStepChanged", v);
                RLEngine.instance.players.registerListener(playerIdx, RLPlayer.ListenableParam.STATE, "playerStateChanged", v);
            }

            final int numVumeters = padsLayout.getNumVumeters();
            for (int i = 0; i < numVumeters; i++) {
                RLVumeter vumeter = padsLayout.getVumeterAt(i);
                // Each vumeter's tag holds the track index it listens to.
                RLEngine.instance.tracks.registerTimeSyncedListener((int) vumeter.getTag(), RLTrack.ListenableParam.VU_METER, "vumeterChanged", vumeter);
                RLEngine.instance.tracks.registerListener((int) vumeter.getTag(), RLTrack.ListenableParam.MUTE_ENABLED, "muteChanged", vumeter);
            }
        }
    }

    @Override
    public void onUnregisterFromEngineListeners() {
        if (padsLayout != null) {
            final int numPads = padsLayout.getNumPads();
            for (int i = 0; i < numPads; i++) {
                AbstractPadView v = padsLayout.getPadAt(i);
                int rowIndex = (int) v.getTag(R.id.row_tag);
                int columnIndex = (int) v.getTag(R.id.colum_tag);
                int playerIdx = RLPlayer.playerIndex(gridType, columnIndex, rowIndex);
                // Removes by player index and view, without naming the parameters that were
                // registered above.
                RLEngine.instance.players.unRegisterListener(playerIdx, v);
            }

            final int numVumeters = padsLayout.getNumVumeters();
            for (int i = 0; i < numVumeters; i++) {
                RLVumeter vumeter = padsLayout.getVumeterAt(i);
                RLEngine.instance.tracks.unRegisterListener((int) vumeter.getTag(), vumeter);
            }
        }
    }

    private final View.OnTouchListener onPadTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With no engine instance, every touch is consumed and does nothing.
            if (RLEngine.instance == null)
                return true;
            boolean toReturn = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Play mode means currentMode 0 with simpleSelection off; every other case falls
                // to the selection and drag branch below.
                if (currentMode == 0 && !simpleSelection) {
                    // A pad that is not selected, or is waiting off, is started; any other pad is
                    // stopped.
                    final boolean shouldPlay = !v.isSelected() || ((RemixlivePadView) v).isWaitingOff();
                    int rowIndex = (int) v.getTag(R.id.row_tag);
                    int columnIndex = (int) v.getTag(R.id.colum_tag);
                    int playerIdx = RLPlayer.playerIndex(gridType, columnIndex, rowIndex);
                    final int padIndex = RLPlayer.padIndexInGrid(columnIndex, rowIndex);
                    // The pad becomes the selected pad in PackController before its player state
                    // changes.
                    PackController.instance.changePadIndexSelected(gridType, padIndex);
                    originTouchX = event.getX();
                    // In the drum grid, a press sends trackEvent 0 here and the release sends 1 in
                    // the ACTION_UP branch.
                    if (gridType == PackController.GRID_DRUM_TYPE)
                        RLEngine.instance.trackEvent(playerIdx, 0);
                    RLEngine.instance.players.setState(playerIdx, shouldPlay);
                    toReturn = true;
                }
                else {
                    // While PackController reports a pad recording in progress, selection-mode
                    // touches are consumed and ignored.
                    if (PackController.instance.isInPadRecording())
                        return true;

                    AbstractPadView oldPadView = padsLayout.getPadAt(currentPadIndexFocused);
                    // Only a second touch on the pad that is already focused can drag or toggle
                    // it; any other pad is just selected.
                    if (!simpleSelection && oldPadView == v && oldPadView.isFocused()) {
                        float eventY = event.getY();
                        // Top quarter drags a copy, bottom quarter drags the pad itself, the middle toggles playback
                        if (eventY <= v.getHeight() * 0.25f || eventY >= v.getHeight() * 0.75f) {
                            // The source index is PackController's current player, which is this
                            // pad because it is the focused one. For a 200 px tall pad, y up to 50
                            // copies, y from 150 moves, and anything in between toggles playback.
                            Intent data = new Intent();
                            data.putExtra("index", PackController.instance.getCurrentPlayerIndex());
                            data.putExtra("shouldCopy", eventY <= v.getHeight() * 0.25f);
                            ClipData clipData = ClipData.newIntent("", data);
                            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                            // The intent travels in the ClipData. Passing v as local state lets
                            // onDrag recognise a drop back onto the source pad.
                            v.startDrag(clipData, shadowBuilder, v, 0);
                        }
                        else {
                            // Unlike play mode, the waiting-off state is not considered here; only
                            // selection decides start or stop.
                            final boolean shouldPlay = !v.isSelected();
                            int rowIndex = (int) v.getTag(R.id.row_tag);
                            int columnIndex = (int) v.getTag(R.id.colum_tag);
                            int playerIdx = RLPlayer.playerIndex(gridType, columnIndex, rowIndex);
                            if (gridType == PackController.GRID_DRUM_TYPE)
                                RLEngine.instance.trackEvent(playerIdx, 0);
                            RLEngine.instance.players.setState(playerIdx, shouldPlay);
                        }
                        toReturn = true;
                    }
                    else {
                        int rowIndex = (int) v.getTag(R.id.row_tag);
                        int columnIndex = (int) v.getTag(R.id.colum_tag);
                        final int padIndex = RLPlayer.padIndexInGrid(columnIndex, rowIndex);
                        PackController.instance.changePadIndexSelected(gridType, padIndex);
                        toReturn = true;
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Clears the swipe origin, so later moves are ignored until the next play-mode
                // touch down.
                originTouchX = -1;
                RemixlivePadView padView = (RemixlivePadView) v;
                int rowIndex = (int) v.getTag(R.id.row_tag);
                int columnIndex = (int) v.getTag(R.id.colum_tag);
                int playerIdx = RLPlayer.playerIndex(gridType, columnIndex, rowIndex);
                if (gridType == PackController.GRID_DRUM_TYPE)
                    RLEngine.instance.trackEvent(playerIdx, 1);
                // Pads with play mode id 2 are stopped as soon as the finger lifts or the touch is
                // cancelled.
                if (padView.getPlayModeId() == 2) {
                    RLEngine.instance.players.setState(playerIdx, false);
                    toReturn = true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // A move counts only after a play-mode touch down, only in the loop grid, and only
                // when the current loop pad has play mode 0.
                if (originTouchX >= 0) {
                    if (gridType != PackController.GRID_LOOP_TYPE)
                        return true;
                    PadController padController = PackController.instance.getCurrentLoopPadController();
                    if (padController == null)
                        return true;
                    PadWrapperInfo padInfo = padController.getPadWrapperInfo();
                    if (padInfo == null || padInfo.playModeId != 0)
                        return true;
                    // Integer division of the layout width by 8: an 800 px layout gives 100, so a
                    // move more than 100 px from the down X plays the whole line of the current
                    // pad.
                    float minXToSwipe = padsLayout.getWidth() / 8;
                    if (Math.abs(originTouchX - event.getX()) > minXToSwipe) {
                        PackController.instance.playWholePadLine(RLPlayer.padIndexInGrid(padInfo.colNo, padInfo.rowNo));
                    }
                }
            }
            return toReturn;
        }
    };

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The local state is the view passed to startDrag.
                currentDragPad = (RemixlivePadView) event.getLocalState();
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                ((RemixlivePadView) v).setOverDrag(true);
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                ((RemixlivePadView) v).setOverDrag(false);
                break;
            case DragEvent.ACTION_DROP:
                // Dropping a pad onto itself changes nothing.
                if (currentDragPad == v)
                    break;
                ClipData data = event.getClipData();
                Intent dataFromPad = data.getItemAt(0).getIntent();
                int toColIndex = (int) v.getTag(R.id.colum_tag);
                int toRowIndex = (int) v.getTag(R.id.row_tag);
                int toPlayerIndex = RLPlayer.playerIndex(gridType, toColIndex, toRowIndex);
                int fromPlayerIndex = dataFromPad.getIntExtra("index", 0);
                boolean shouldCopy = dataFromPad.getBooleanExtra("shouldCopy", false);
                PadController toPadController = PackController.instance.getPadControllerForPlayerIndex(toPlayerIndex);
                PadController fromPadController = PackController.instance.getPadControllerForPlayerIndex(fromPlayerIndex);

                PadWrapperInfo toWrapperInfo = toPadController.getPadWrapperInfo();
                PadWrapperInfo fromWrapperInfo = fromPadController.getPadWrapperInfo();
                // Copy gives the target every sound setting of the source while it keeps its own
                // padId, row and column. mixColIndex is copied only in the drum grid.
                if (shouldCopy) {
                    toWrapperInfo.name = fromWrapperInfo.name;
                    toWrapperInfo.playModeId = fromWrapperInfo.playModeId;
                    toWrapperInfo.sampleId = fromWrapperInfo.sampleId;
                    if (gridType == PackController.GRID_DRUM_TYPE)
                        toWrapperInfo.mixColIndex = fromWrapperInfo.mixColIndex;
                    toWrapperInfo.keyId = fromWrapperInfo.keyId;
                    toWrapperInfo.beats = fromWrapperInfo.beats;
                    toWrapperInfo.gain = fromWrapperInfo.gain;
                    toWrapperInfo.pan = fromWrapperInfo.pan;
                    toWrapperInfo.quantize = fromWrapperInfo.quantize;
                    toWrapperInfo.bpm = fromWrapperInfo.bpm;
                    toWrapperInfo.repeatFreq = fromWrapperInfo.repeatFreq;
                    toWrapperInfo.pitch = fromWrapperInfo.pitch;
                    toWrapperInfo.isReverse = fromWrapperInfo.isReverse;
                    toWrapperInfo.filePath = fromWrapperInfo.filePath;
                    toWrapperInfo.attack = fromWrapperInfo.attack;
                    toWrapperInfo.decay = fromWrapperInfo.decay;
                    toWrapperInfo.sustain = fromWrapperInfo.sustain;
                    toWrapperInfo.release = fromWrapperInfo.release;
                    toWrapperInfo.mediaType = fromWrapperInfo.mediaType;
                    toWrapperInfo.isTimeStretch = fromWrapperInfo.isTimeStretch;
                    toWrapperInfo.start = fromWrapperInfo.start;
                    toWrapperInfo.end = fromWrapperInfo.end;
                    toWrapperInfo.cutStart = fromWrapperInfo.cutStart;
                    toWrapperInfo.cutEnd = fromWrapperInfo.cutEnd;
                    toPadController.loadPadInfo(toWrapperInfo);
                    toPadController.saveCurrentPadInfoState();
                }
                else {
                    // Move swaps row, column and padId, and in the loop grid also mix column, so
                    // the two pads trade places.
                    int oldToCol = toWrapperInfo.colNo;
                    int oldToRow = toWrapperInfo.rowNo;
                    toWrapperInfo.colNo = fromWrapperInfo.colNo;
                    toWrapperInfo.rowNo = fromWrapperInfo.rowNo;
                    fromWrapperInfo.colNo = oldToCol;
                    fromWrapperInfo.rowNo = oldToRow;
                    // each pad row keeps its position (unique in its grid) and takes the other pad's content
                    long oldToPadId = toWrapperInfo.padId;
                    toWrapperInfo.padId = fromWrapperInfo.padId;
                    fromWrapperInfo.padId = oldToPadId;
                    if (gridType == PackController.GRID_LOOP_TYPE) {
                        int oldToMixCol = toWrapperInfo.mixColIndex;
                        toWrapperInfo.mixColIndex = fromWrapperInfo.mixColIndex;
                        fromWrapperInfo.mixColIndex = oldToMixCol;
                    }
                    // Each controller loads the other pad's info, then both are saved, so both
                    // pads keep the swap.
                    toPadController.loadPadInfo(fromWrapperInfo);
                    fromPadController.loadPadInfo(toWrapperInfo);
                    toPadController.saveCurrentPadInfoState();
                    fromPadController.saveCurrentPadInfoState();
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                ((RemixlivePadView) v).setOverDrag(false);
                // ACTION_DRAG_ENDED reaches every listening pad, so every over-drag highlight is
                // cleared and the source reference is dropped.
                currentDragPad = null;
                break;

        }
        // Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving events for
        // the rest of the drag.
        return true;
    }

    @Override
    public void packControllerCreated() {
        super.packControllerCreated();
        // These listeners are removed again in packControllerWillBeDestroyed.
        PackController.instance.addCurrentPadControllerListener(this, true);
        PackController.instance.registerTrackListener(this, true);
    }

    @Override
    public void packControllerWillBeDestroyed() {
        super.packControllerWillBeDestroyed();
        PackController.instance.removeCurrentPadControllerListener(this);
        PackController.instance.unregisterTrackListener(this);
    }

    @Override
    public void onCurrentPadControllerChanged(PadController currentPadController) {
        // Only a change in this fragment's own grid moves the focus: the old pad loses it, then
        // the pad for the new player index gains it.
        if (currentPadController != null && currentPadController.getGridType() == gridType) {
            final int padLayoutIndex = RLPlayer.padIndexFromPlayerIndex(gridType, currentPadController.getPlayerIndex());
            ((RemixlivePadView) padsLayout.getPadAt(currentPadIndexFocused)).setFocused(false);
            currentPadIndexFocused = padLayoutIndex;
            ((RemixlivePadView) padsLayout.getPadAt(currentPadIndexFocused)).setFocused(true);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // When the base class supplies no animation, the nextAnim resource is loaded directly.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
        }
        if (animation != null) {
            final View view = getView();
            assert view != null;
            // The view renders on a hardware layer while the animation runs; onAnimationEnd
            // restores LAYER_TYPE_NONE.
            getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Engine updates to the pads and vumeters stop while the view is animating.
                    onUnregisterFromEngineListeners();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                    // a removed fragment's view is gone: its listeners stay unregistered
                    if (getView() != null)
                        onRegisterToEngineListeners();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return animation;
    }

    @Override
    protected boolean hasVumetersEmbedded() {
        return true;
    }

    public RemixlivePadView getCurrentPadFocused() {
        // Returns the pad at currentPadIndexFocused, which onCurrentPadControllerChanged keeps in
        // step with PackController.
        return (RemixlivePadView) padsLayout.getPadAt(currentPadIndexFocused);
    }

    @Override
    public void onTrackChanged(int colIndex, TrackWrapperInfo trackInfo) {
        // Column indices outside this session's numCols range are ignored.
        final int numColsInThisSession = getResources().getInteger(R.integer.numCols);
        if (colIndex >= 0 && colIndex < numColsInThisSession) {
            // A null track or a negative color id falls back to the default color for that column.
            int colorId = trackInfo == null ? -1 : trackInfo.colorId;
            if (colorId < 0) {
                colorId = ColorUtils.getColorIDForCol(colIndex);
            }
            padsLayout.getVumeterAt(colIndex).setVumeterColor(ColorUtils.getPadActiveColor(colorId));
        }
    }
}
