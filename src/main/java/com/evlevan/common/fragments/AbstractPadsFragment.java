/*
 * Builds a grid of pad views inside a subclass-supplied PadsLayout, sized from the numCols and
 * numRows integer resources, which subclasses may override from arguments or saved state in
 * retrieveInfosFromBundle. While started it listens to RLEngine and PackController: when a pack
 * controller is created every pad view is registered with the PadController of its player, and
 * each is unregistered before that controller is destroyed. Engine start and stop are forwarded to
 * subclass hooks, and mode changes are pushed to every existing pad view and kept in currentMode
 * for pads created later.
 */
package com.evlevan.common.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.widgets.AbstractPadView;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.widget.PadsLayout;
import com.evlevan.remixlive.widget.RLVumeter;

/**
 * Builds a {@link PadsLayout} of numCols x numRows pads of one grid, registers each pad on its PadController
 * and switches the pads between the modes play (0), edit (1) and rec (2).
 */
public abstract class AbstractPadsFragment extends Fragment implements RLEngine.Listener, PackController.Listener {

    protected PadsLayout padsLayout;
    /**
     * Applied to each new pad view in onCreateView, so a mode set before the view exists still
     * takes effect.
     */
    protected int currentMode = 0;
    protected int currentPadIndexFocused = 0;
    /**
     * Combined with a pad's column and row tags in playerIndexOf to find the player behind it.
     */
    protected int gridType = PackController.GRID_LOOP_TYPE;
    protected int numCols;
    protected int numRows;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        numCols = getResources().getInteger(R.integer.numCols);
        numRows = getResources().getInteger(R.integer.numRows);
        // Arguments are read first and saved state second, so values restored after recreation win
        // over the initial arguments.
        if (getArguments() != null)
            retrieveInfosFromBundle(getArguments());
        if (savedInstanceState != null)
            retrieveInfosFromBundle(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        padsLayout = onCreatePadsLayout(inflater, container, savedInstanceState);
        padsLayout.setNumColsToDisplay(numCols);
        padsLayout.setNumRowsToDisplay(numRows);
        // Pads are added row by row, left to right within each row.
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < numCols; col++) {
                AbstractPadView padView = onCreatePadView(row, col);
                padView.setPadMode(currentMode);
                padsLayout.addPadView(padView);
            }
        }
        if (hasVumetersEmbedded()) {
            for (int col = 0; col < numCols; col++) {
                RLVumeter vumeter = new RLVumeter(getContext());
                // Tagged with its column index, one vumeter per column.
                vumeter.setTag(col);
                vumeter.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.default_margin)));
                padsLayout.addVumeter(vumeter);
            }
        }
        return padsLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening only between onStart and onStop; onStop removes the listeners in the reverse
        // order.
        RLEngine.addListener(this);
        PackController.addListener(this);
    }

    @Override
    public void onStop() {
        PackController.removeListener(this);
        RLEngine.removeListener(this);
        super.onStop();
    }

    //-----------------------------------------------------------------MODES
    public void setEditMode(boolean editMode) {
        // Turning edit off returns to play mode (0), even when rec mode was set after edit mode.
        setPadMode(editMode ? 1 : 0);
    }

    public boolean isInEditMode() {
        return currentMode == 1;
    }

    public void setRecMode(boolean recMode) {
        setPadMode(recMode ? 2 : 0);
    }

    private void setPadMode(int mode) {
        currentMode = mode;
        // Before onCreateView only currentMode is updated; the loop then has no pads to change.
        if (padsLayout != null) {
            for (int i = 0, numPads = padsLayout.getNumPads(); i < numPads; i++) {
                padsLayout.getPadAt(i).setPadMode(mode);
            }
        }
    }

    //-----------------------------------------------------------------LISTENERS
    @Override
    public void engineDidStart() {
        onRegisterToEngineListeners();
    }

    @Override
    public void engineWillStop() {
        onUnregisterFromEngineListeners();
    }

    @Override
    public void packControllerCreated() {
        // Uses padsLayout, which exists here because listeners are added in onStart, after
        // onCreateView.
        for (int i = 0, numPads = padsLayout.getNumPads(); i < numPads; i++) {
            AbstractPadView padView = padsLayout.getPadAt(i);
            PackController.instance.getPadControllerForPlayerIndex(playerIndexOf(padView)).registerPadListener(padView, true);
        }
    }

    @Override
    public void packControllerWillBeDestroyed() {
        for (int i = 0, numPads = padsLayout.getNumPads(); i < numPads; i++) {
            AbstractPadView padView = padsLayout.getPadAt(i);
            PackController.instance.getPadControllerForPlayerIndex(playerIndexOf(padView)).unRegisterPadListener(padView);
        }
    }

    //-----------------------------------------------------------------SUBCLASSES
    protected abstract PadsLayout onCreatePadsLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    protected abstract AbstractPadView onCreatePadView(int row, int col);

    protected void retrieveInfosFromBundle(Bundle bundle) {
    }

    protected void onRegisterToEngineListeners() {
    }

    protected void onUnregisterFromEngineListeners() {
    }

    protected boolean hasVumetersEmbedded() {
        return false;
    }

    private int playerIndexOf(AbstractPadView padView) {
        // Expects each pad view to carry Integer column and row tags under R.id.colum_tag and
        // R.id.row_tag; a missing tag fails when unboxed to int.
        return RLPlayer.playerIndex(gridType, (int) padView.getTag(R.id.colum_tag), (int) padView.getTag(R.id.row_tag));
    }
}
