/*
 * Draws one vertical line per stored peak across the padded width, each centered on the middle
 * line and reaching the peak value times half the padded height above and below it. setRevert
 * flips the order in which the peaks are read.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a waveform: one vertical line per peak (0..1), mirrored around the middle, backwards when reverted.
 */
public class PeakView extends View {

    private float[] peaks;
    private boolean revert = false;
    private Paint peakPaint;

    public PeakView(Context context, AttributeSet attrs) {
        super(context, attrs);
        peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        peakPaint.setColor(Color.WHITE);
        peakPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 0.5f);
    }

    //-----------------------------------------------------------------PUBLIC METHODS
    public void setPeakColor(int color) {
        peakPaint.setColor(color);
        invalidate();
    }

    public void setRevert(boolean revert) {
        this.revert = revert;
        invalidate();
    }

    /**
     * The array is stored by reference, so later writes to it show on the next draw; with
     * shouldRedraw false nothing is redrawn until something else invalidates the view.
     */
    public void preLoadPeakPoints(float[] peaks, boolean shouldRedraw) {
        this.peaks = peaks;
        if (shouldRedraw)
            invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before peaks are set or when the array is empty, which also keeps step
        // from dividing by zero.
        if (peaks == null || peaks.length == 0)
            return;
        final int numPeaks = peaks.length;
        final float step = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / numPeaks;
        final float halfHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.5f;
        final float middle = getPaddingTop() + halfHeight;
        for (int i = 0; i < numPeaks; i++) {
            // Each line sits at the centre of its slot: 100 peaks over 200 px of padded width give
            // a step of 2 and lines at x 1, 3, 5 and so on past the left padding.
            final float x = getPaddingLeft() + (i + 0.5f) * step;
            // When reverted, slot 0 reads the last peak; a peak of 1 reaches the top and bottom
            // padding edges.
            final float peak = peaks[revert ? numPeaks - 1 - i : i] * halfHeight;
            canvas.drawLine(x, middle - peak, x, middle + peak, peakPaint);
        }
    }
}
