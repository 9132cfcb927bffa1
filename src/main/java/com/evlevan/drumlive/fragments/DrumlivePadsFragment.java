/*
 * Builds the drum grid pad area on top of AbstractPadsFragment. Each pad carries a row tag and a
 * column tag, where the column is shifted by an offset taken from the arguments. Touch handling
 * and engine listener code both turn those tags into a player index through RLPlayer.playerIndex
 * with the drum grid type. A touch toggles that player and reports press and release events.
 * Registration attaches each pad as a listener for its player's state.
 */
package com.evlevan.drumlive.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.beatsnap.R;
import com.evlevan.common.fragments.AbstractPadsFragment;
import com.evlevan.common.widgets.AbstractPadView;
import com.evlevan.drumlive.widgets.DrumlivePadView;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.widget.PadsLayout;

public final class DrumlivePadsFragment extends AbstractPadsFragment {

    /**
     * Argument key read in retrieveInfosFromBundle; when it is absent the offset stays 0.
     */
    public static final String GRID_COLUMN_OFFSET_ARG = "grid_col_offset";

    /**
     * Added to each pad's local column. For example, offset 4 and padCol 1 give column tag 5.
     */
    private int gridColumnOffset = 0;

    @Override
    protected PadsLayout onCreatePadsLayout(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        PadsLayout result = (PadsLayout) inflater.inflate(R.layout.fragment_beatsnap_pads, container, false);
        result.setDrawLines(false);
        result.useRawSpace(getResources().getDimensionPixelSize(R.dimen.beatsnap_pads_space));
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The drum grid type is combined with the column and row tags to compute every player
        // index in this class.
        gridType = PackController.GRID_DRUM_TYPE;
        numCols = getResources().getInteger(R.integer.numCols_by_drumGrid);
    }

    @Override
    protected AbstractPadView onCreatePadView(int padRow, int padCol) {
        // The offset column is stored in the tag, so all later lookups see the shifted column
        // rather than the layout position.
        final int columnTag = padCol + gridColumnOffset;

        DrumlivePadView result = new DrumlivePadView(getContext());

        result.setTag(R.id.row_tag, padRow);
        result.setTag(R.id.colum_tag, columnTag);
        result.setOnTouchListener(onPadTouchListener);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private final View.OnTouchListener onPadTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Without an engine the touch is consumed and nothing is sent.
            if (RLEngine.instance == null)
                return true;

            final int row = (int) v.getTag(R.id.row_tag);
            final int col = (int) v.getTag(R.id.colum_tag);
            final int playerIndex = RLPlayer.playerIndex(gridType, col, row);
            // Returning true on ACTION_DOWN keeps the later UP or CANCEL coming to this view,
            // which then clears the pressed state and sends event 1 after the 0 sent on press.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                RLEngine.instance.trackEvent(playerIndex, 0);
                RLEngine.instance.players.toggleState(playerIndex);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                RLEngine.instance.trackEvent(playerIndex, 1);
            }
            return false;
        }
    };

    @Override
    protected void onRegisterToEngineListeners() {
        if (padsLayout != null) {
            // Uses the same tag-to-player mapping as the touch listener, so each pad listens to
            // the player it toggles.
            for (int i = 0, padCount = padsLayout.getNumPads(); i < padCount; i++) {
                AbstractPadView pad = padsLayout.getPadAt(i);
                int row = (int) pad.getTag(R.id.row_tag);
                int col = (int) pad.getTag(R.id.colum_tag);
                int playerIndex = RLPlayer.playerIndex(gridType, col, row);
                // Each pad is registered for its player's STATE changes.
                RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam.STATE, "playerStateChanged", pad);
            }
        }
    }

    @Override
    protected void onUnregisterFromEngineListeners() {
        if (padsLayout != null) {
            // Mirrors the registration loop, removing each pad from the same player index it was
            // registered on.
            for (int i = 0, padCount = padsLayout.getNumPads(); i < padCount; i++) {
                AbstractPadView pad = padsLayout.getPadAt(i);
                int row = (int) pad.getTag(R.id.row_tag);
                int col = (int) pad.getTag(R.id.colum_tag);
                int playerIndex = RLPlayer.playerIndex(gridType, col, row);
                RLEngine.instance.players.unRegisterListener(playerIndex, pad);
            }
        }
    }

    @Override
    protected void retrieveInfosFromBundle(Bundle parameters) {
        super.retrieveInfosFromBundle(parameters);
        // The offset is replaced only when the key is present, so bundles without it keep the
        // current value.
        if (parameters.containsKey(GRID_COLUMN_OFFSET_ARG))
            gridColumnOffset = parameters.getInt(GRID_COLUMN_OFFSET_ARG);
    }
}
