/*
 * Draws a clock ring split into numBeats separate arcs. The arc of the current beat is drawn in
 * white, and an optional hand runs from the center toward the current step. setStep and
 * setNumBeatsAndMaxStep drive the drawable. Each one rebuilds the hand path. The ring paths are
 * rebuilt only when the active beat index changes or a refresh is forced. onBoundsChange
 * recomputes the inset oval and both paths. A wait-off drawable state swaps the inactive color for
 * waitOffColor at draw time. The ring paths stay empty until the bounds have a positive height.
 */
package com.evlevan.remixlive.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.StateSet;

import com.evlevan.remixlive.R;

/**
 * Drawable for clock
 *
 */
public final class ClockDrawable extends Drawable {

    /**
     * Position within the cycle. Divided by maxStep, it gives the fraction of a full turn.
     */
    private int clockStep = 0;
    /**
     * Kept as a float so that clockStep / maxStep is floating-point division rather than integer
     * division.
     */
    private float maxStep;
    private int numBeats;
    private float destCursorX, destCursorY;
    private Path circlePath, activePath, cursorPath;
    private Paint circleStrokePaint, cursorPaint;
    private RectF circleBoundsF;
    private boolean clockWaitOff, showCursor;
    /**
     * beatActive is the index of the highlighted arc, derived from the step. It starts at 0.
     */
    private int waitOffColor, inactiveColor, activeColor, beatActive;

    public ClockDrawable(Context context, int numBeats, float maxStep, boolean showCursor) {

        this.showCursor = showCursor;

        // our path instance to describe the ring
        circlePath = new Path();

        // arc of the currently active beat
        activePath = new Path();

        cursorPath = new Path();

        circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleStrokePaint.setStyle(Style.STROKE);
        // This stroke width also sets the half-stroke inset applied in onBoundsChange.
        circleStrokePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.clock_stroke));
        inactiveColor = ResourcesCompat.getColor(context.getResources(), R.color.inactiveDarkerColor, context.getTheme());
        activeColor = 0xFFFFFFFF;

        circleStrokePaint.setColor(inactiveColor);

        this.numBeats = numBeats;
        this.maxStep = maxStep;

        circleBoundsF = new RectF(0, 0, 0, 0);

        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setStyle(Style.FILL_AND_STROKE);
        cursorPaint.setColor(inactiveColor);
        // The hand line uses the same width as the ring stroke, and its hub circle is both filled
        // and stroked.
        cursorPaint.setStrokeWidth(circleStrokePaint.getStrokeWidth());

    }

    public void setInactiveColor(int color) {
        this.inactiveColor = color;
        this.cursorPaint.setColor(inactiveColor);
        invalidateSelf();
    }

    public void setWaitOffColor(int color) {
        this.waitOffColor = color;
        invalidateSelf();
    }

    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
        // A refresh is forced because the beat index may not change. Even so, whether the active
        // arc goes into activePath depends on showCursor.
        computeActiveBeat(true);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        float halfStroke = circleStrokePaint.getStrokeWidth() * .5f;
        // Insetting by half the stroke keeps the outer edge of the stroke inside the bounds.
        circleBoundsF.set(bounds.left + halfStroke, bounds.top + halfStroke, bounds.right - halfStroke, bounds.bottom - halfStroke);

        computeCirclePath();
        computeDestCursorCoord();
    }

    @Override
    public void draw(Canvas canvas) {
        // The color is set on every draw because the same paint is switched to activeColor for the
        // active arc just afterwards.
        if (clockWaitOff)
            circleStrokePaint.setColor(waitOffColor);
        else
            circleStrokePaint.setColor(inactiveColor);

        canvas.drawPath(circlePath, circleStrokePaint);
        // The order matters: the inactive ring is drawn before the paint is recolored for
        // activePath.
        circleStrokePaint.setColor(activeColor);
        canvas.drawPath(activePath, circleStrokePaint);
        if (showCursor) {
            if (clockWaitOff)
                cursorPaint.setColor(waitOffColor);
            else
                cursorPaint.setColor(inactiveColor);
            canvas.drawPath(cursorPath, cursorPaint);
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = super.onStateChange(state);
        boolean oldClockWaitOff = clockWaitOff;
        // True whenever the state contains state_wait_off, whatever other states are present.
        clockWaitOff = StateSet.stateSetMatches(new int[]{R.attr.state_wait_off}, state);

        // Non-short-circuit OR: this returns true when only the wait-off flag flipped, so the view
        // redraws.
        return changed | oldClockWaitOff != clockWaitOff;
    }

    @Override
    public void setAlpha(int alpha) {
        circleStrokePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setStep(int step) {
        clockStep = step;
        computeDestCursorCoord();
        computeActiveBeat(false);
        invalidateSelf();
    }

    public void setNumBeatsAndMaxStep(int numBeats) {
        this.numBeats = numBeats;
        // Eight steps per beat. Example: 4 beats give maxStep 32, and step 8 starts beat 1.
        maxStep = numBeats * 8;
        computeDestCursorCoord();
        computeActiveBeat(true);
        invalidateSelf();
    }

    private void computeActiveBeat(boolean forceRefresh) {
        // Example: numBeats 4, maxStep 32, step 20 gives 4 * 0.625 = 2.5, truncated to beat 2. A
        // step equal to maxStep yields numBeats, which matches no arc index.
        int currentActiveBeat = (int) (numBeats * (clockStep / maxStep));
        if (currentActiveBeat != beatActive || forceRefresh) {
            beatActive = currentActiveBeat;
            computeCirclePath();
        }
    }

    private void computeCirclePath() {
        // Skipped until bounds exist. onBoundsChange calls this again once they are set.
        if (getBounds().height() > 0) {
            circlePath.reset();
            activePath.reset();

            // Arc angles run clockwise from the positive x axis, so 270 degrees is the 12 o'clock
            // position.
            float baseStart = 270;
            float beatArc = 360f / numBeats;
            // The 64 degrees of gap are shared around the ring. Example: with 4 beats, each
            // 90-degree slot starts its arc 8 degrees in and sweeps 74 degrees.
            float space = 64f / numBeats;

            float start = baseStart;

            for (int i = 0; i < numBeats; i++) {

                // The active beat is split into activePath only when the cursor is shown.
                // Otherwise every arc takes the inactive color.
                if (i == beatActive && showCursor) {
                    activePath.addArc(circleBoundsF, start + (space * 0.5f), beatArc - space);
                } else
                    circlePath.addArc(circleBoundsF, start + (space * 0.5f), beatArc - space);

                start += beatArc;
            }
        }
    }

    private void computeDestCursorCoord() {
        // The -0.25 turn offset puts step 0 at the top, and the angle advances clockwise because y
        // grows downward. Example: step 8 of 32 gives angle 0, which points to 3 o'clock.
        double angle = 2 * Math.PI * (-0.25f + (clockStep / maxStep));

        Rect bounds = getBounds();

        // Ten percent of the height serves both as the hub radius and as the gap between the hand
        // tip and the edge. Example: a height of 100 gives a hub radius of 10 and a hand reaching
        // 40 from the center.
        float padding = bounds.height() * 0.1f;

        destCursorX = (float) (bounds.centerX() + Math.cos(angle) * (bounds.width() * 0.5f - padding));
        destCursorY = (float) (bounds.centerY() + Math.sin(angle) * (bounds.height() * 0.5f - padding));

        cursorPath.reset();
        // The hub circle and the hand line share one path, drawn with cursorPaint.
        cursorPath.addCircle(bounds.centerX(), bounds.centerY(), padding, Path.Direction.CW);
        cursorPath.moveTo(bounds.centerX(), bounds.centerY());
        cursorPath.lineTo(destCursorX, destCursorY);
        cursorPath.close();
    }
}
