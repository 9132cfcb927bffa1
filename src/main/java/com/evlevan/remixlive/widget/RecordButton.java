/*
 * A button whose drawable state gains state_blink_on only while the wait state is 1, so a
 * state-list background can show the blink.
 */
package com.evlevan.remixlive.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.evlevan.remixlive.R;

/**
 * The master record button; selected while recording. Wait state: 1 blink on, 0 blink off, -1 not waiting.
 */
public final class RecordButton extends AppCompatButton {

    private final static int[] STATE_BLINK_ON = {R.attr.state_blink_on};

    private int waitState = -1;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaitState(int state) {
        waitState = state;
        // refreshDrawableState makes onCreateDrawableState run again with the new wait state.
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the blink state merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (waitState == 1)
            mergeDrawableStates(drawableState, STATE_BLINK_ON);
        return drawableState;
    }
}
