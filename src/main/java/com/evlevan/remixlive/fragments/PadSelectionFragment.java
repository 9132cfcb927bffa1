/*
 * Shows a dialog with a grid of loop pads. Touching a pad either makes it the current loop pad or,
 * when opened for save and load, passes the pad's player index to the activity for pattern
 * recording; the dialog then closes. Each pad view carries row and column tags, from which
 * RLPlayer derives its player index. That index drives registration with pad controllers once the
 * pack controller exists and with the engine's player progress and state notifications once the
 * engine starts. The focus highlight follows the current loop pad controller.
 */
package com.evlevan.remixlive.fragments;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.common.widgets.AbstractPadView;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.app.RemixliveActivity;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.widget.PadsLayout;
import com.evlevan.remixlive.widget.RemixlivePadView;

public final class PadSelectionFragment extends DialogFragment implements RLEngine.Listener, PackController.Listener, PackController.CurrentPadControllerListener {

    /**
     * Index in padsLayout of the highlighted pad. It starts at 0, so the first focus change clears
     * pad 0.
     */
    int currentPadIndexFocused = 0;

    /**
     * Set by the caller before the dialog is shown; it is used only on the save and load path.
     */
    public RemixliveActivity activity;
    // opened by Save & load: the picked pad gets the pattern
    public boolean saveAndLoad;
    private PadsLayout padsLayout;

    /**
     * Pads are added row by row, columns inner, so with 4 columns the pad at row 1, column 2 is
     * the seventh one added.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Tapping outside the dialog closes it without making a choice.
        dialog.setCanceledOnTouchOutside(true);
        padsLayout = (PadsLayout) View.inflate(getContext(), R.layout.fragment_pads, null);
        dialog.setContentView(padsLayout);
        int numCols = getResources().getInteger(R.integer.numCols);
        int numRows = getResources().getInteger(R.integer.numRows);
        padsLayout.setNumColsToDisplay(numCols);
        padsLayout.setNumRowsToDisplay(numRows);
        // create pads
        for (int r = 0; r < numRows; r++) {
            for (int c = 0; c < numCols; c++) {
                RemixlivePadView padView = new RemixlivePadView(getContext());
                padView.setGridType(PackController.GRID_LOOP_TYPE);
                padsLayout.addPadView(padView);
                padView.setTag(R.id.row_tag, r);
                padView.setTag(R.id.colum_tag, c);
                padView.setOnTouchListener(onPadTouchListener);
            }
        }
    }

    private final View.OnTouchListener onPadTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            boolean consumed = false;
            // Only ACTION_DOWN triggers a choice and is consumed; every other action returns
            // false.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                int rowIndex = (int) v.getTag(R.id.row_tag);
                int columnIndex = (int) v.getTag(R.id.colum_tag);
                // Only the selection path uses this grid index; the save and load path computes a
                // player index instead.
                int padIndexFromGrid = RLPlayer.padIndexInGrid(columnIndex, rowIndex);
                if (saveAndLoad) {
                    activity.managePatternRecord(RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, columnIndex, rowIndex));
                } else {
                    PackController.instance.changePadIndexSelected(PackController.GRID_LOOP_TYPE, padIndexFromGrid);
                }
                // The dialog closes after either kind of choice.
                getDialog().dismiss();
                consumed = true;
            }
            return consumed;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        RLEngine.addListener(this);
        PackController.addListener(this);
    }

    @Override
    public void onStop() {
        RLEngine.removeListener(this);
        PackController.removeListener(this);
        super.onStop();
    }

    @Override
    public void onCurrentPadControllerChanged(PadController currentPadController) {
        // Only loop-grid controllers move the highlight, and a null controller or another grid
        // type leaves it unchanged. The player index is converted back to a layout index, the old
        // pad is unfocused and the new one is focused.
        if (currentPadController != null && currentPadController.getGridType() == PackController.GRID_LOOP_TYPE) {
            int padLayoutIndex = RLPlayer.padIndexFromPlayerIndex(PackController.GRID_LOOP_TYPE, currentPadController.getPlayerIndex());
            ((RemixlivePadView) padsLayout.getPadAt(currentPadIndexFocused)).setFocused(false);
            currentPadIndexFocused = padLayoutIndex;
            ((RemixlivePadView) padsLayout.getPadAt(currentPadIndexFocused)).setFocused(true);
        }
    }

    @Override
    public void packControllerCreated() {
        // Registers each pad view with the pad controller for its player index. It then subscribes
        // to current-pad changes and applies the current loop pad at once, so the highlight is
        // correct from the start.
        int numPads = padsLayout.getNumPads();
        // register all Pads to their Listener
        for (int i = 0; i < numPads; i++) {
            AbstractPadView padView = padsLayout.getPadAt(i);
            int rowIndex = (int) padView.getTag(R.id.row_tag);
            int columnIndex = (int) padView.getTag(R.id.colum_tag);
            int playerIdx = RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, columnIndex, rowIndex);
            PackController.instance.getPadControllerForPlayerIndex(playerIdx).registerPadListener(padView, true);
        }

        PackController.instance.addCurrentPadControllerListener(this, false);
        onCurrentPadControllerChanged(PackController.instance.getCurrentLoopPadController());
    }

    @Override
    public void packControllerWillBeDestroyed() {
        // Undoes packControllerCreated in the same pad order and then stops listening for
        // current-pad changes.
        int numPads = padsLayout.getNumPads();
        for (int i = 0; i < numPads; i++) {
            AbstractPadView padView = padsLayout.getPadAt(i);
            int rowIndex = (int) padView.getTag(R.id.row_tag);
            int columnIndex = (int) padView.getTag(R.id.colum_tag);
            int playerIdx = RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, columnIndex, rowIndex);
            PadController padController = PackController.instance.getPadControllerForPlayerIndex(playerIdx);
            padController.unRegisterPadListener(padView);
        }

        PackController.instance.removeCurrentPadControllerListener(this);
    }

    @Override
    public void engineDidStart() {
        // Gives each pad two time-synced feeds, progress percent and progress step, plus plain
        // state-change notifications, all keyed by the pad's player index.
        int numPads = padsLayout.getNumPads();
        for (int i = 0; i < numPads; i++) {
            AbstractPadView v = padsLayout.getPadAt(i);

            int rowIndex = (int) v.getTag(R.id.row_tag);
            int columnIndex = (int) v.getTag(R.id.colum_tag);

            int playerIdx = RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, columnIndex, rowIndex);
            RLEngine.instance.players.registerTimeSyncedListener(playerIdx, RLPlayer.ListenableParam.PROGRESS_PERCENT, "playerProgressChanged", v);
            RLEngine.instance.players.registerTimeSyncedListener(playerIdx, RLPlayer.ListenableParam.PROGRESS_STEP, "playerStepChanged", v);
            RLEngine.instance.players.registerListener(playerIdx, RLPlayer.ListenableParam.STATE, "playerStateChanged", v);
        }
    }

    @Override
    public void engineWillStop() {
        int numPads = padsLayout.getNumPads();
        for (int i = 0; i < numPads; i++) {
            AbstractPadView v = padsLayout.getPadAt(i);

            int rowIndex = (int) v.getTag(R.id.row_tag);
            int columnIndex = (int) v.getTag(R.id.colum_tag);

            int playerIdx = RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, columnIndex, rowIndex);
            // One unregister call per pad view and player index, covering the pads registered in
            // engineDidStart.
            RLEngine.instance.players.unRegisterListener(playerIdx, v);
        }
    }
}
