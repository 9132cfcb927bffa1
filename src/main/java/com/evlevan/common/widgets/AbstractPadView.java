/*
 * Base view group for a pad that keeps the current mode and hands the old and new mode to the
 * subclass's onPadModeChanged; receiving pad changes is left to subclasses through the
 * PadChangedListener interface.
 */
package com.evlevan.common.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evlevan.remixlive.controllers.PadController;

/**
 * A pad of a {@link com.evlevan.remixlive.widget.PadsLayout}, told of its pad's changes by its PadController.
 * Modes: 0 play, 1 edit, 2 rec.
 */
public abstract class AbstractPadView extends ViewGroup implements PadController.PadChangedListener {

    protected int currentMode = 0;

    public AbstractPadView(Context context) {
        super(context);
    }

    public AbstractPadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractPadView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPadMode(int mode) {
        // Setting the mode the pad already has does nothing, so subclasses are called only for a
        // real change, and the field is updated before the callback so that currentMode already
        // holds the new mode there.
        if (mode != currentMode) {
            final int oldMode = currentMode;
            currentMode = mode;
            onPadModeChanged(oldMode, mode);
        }
    }

    protected abstract void onPadModeChanged(int oldMode, int newMode);
}
