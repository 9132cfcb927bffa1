/*
 * Draws a ClockDrawable filling the view's padded area. The step counter passed in is wrapped to
 * numBeats × 8 steps before it reaches the drawable. setClockBeats changes both this view's beat
 * count and the drawable's, and the two must stay equal for the wrap to match what is drawn.
 */
package com.evlevan.remixlive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.remixlive.drawable.ClockDrawable;

/**
 * The master clock: a {@link ClockDrawable} of numBeats beats, 8 steps per beat.
 */
public final class RLClock extends View {

    private ClockDrawable clockDrawable;
    private int numBeats = 4;

    public RLClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The drawable starts at 4 beats and 32 steps. setCallback lets it request redraws through
        // this view, and verifyDrawable accepts them.
        clockDrawable = new ClockDrawable(context, numBeats, numBeats * 8, true);
        clockDrawable.setCallback(this);
        setClickable(true);
    }

    public void setClockStep(int step) {
        // Wraps a running step counter: with 4 beats, step 37 is shown as 37 % 32 = 5.
        clockDrawable.setStep(step % (numBeats * 8));
    }

    public void setClockBeats(int beats) {
        // numBeats must change together with the drawable, or setClockStep would still wrap with
        // the old step count.
        numBeats = beats;
        clockDrawable.setNumBeatsAndMaxStep(beats);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bounds exclude padding. They are set here because the size is only known once the
        // view is laid out.
        clockDrawable.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        clockDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        // Without this check, the invalidations the drawable raises through its callback would be
        // ignored by View.
        return who == clockDrawable || super.verifyDrawable(who);
    }
}
