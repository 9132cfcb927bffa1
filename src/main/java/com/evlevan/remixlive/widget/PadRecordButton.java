/*
 * Draws a segmented ring over a button: a dim ring of numBeats arcs and, on top of it, a bright
 * ring covering the arcs up to a progress fraction. constructCircle builds the dim ring from the
 * view size and numBeats, and leaves the bounds in arcBoundsF. onProgressChanged rebuilds the
 * bright ring with the same geometry and those bounds, so it needs constructCircle to have run
 * first. Both rings start at 270 degrees, the top of the circle, and run clockwise.
 */
package com.evlevan.remixlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.evlevan.remixlive.R;

public final class PadRecordButton extends Button {

    private float currentProgress;
    private Path circlePath;
    private Path circleActivePath;
    /**
     * Number of arc segments in the ring; it stays 16 until setNumBeats changes it.
     */
    private int numBeats = 16;
    private RectF arcBoundsF;
    private Paint circleStrokePaint;
    private float borderWidth;
    private Paint circleStrokPaintActive;

    public PadRecordButton(Context context) {
        super(context);
        init();
    }

    public PadRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PadRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PadRecordButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Run by every constructor. Both paints take their stroke width from the clock_stroke
     * dimension and differ only in color.
     */
    public void init() {
        circlePath = new Path();
        circleActivePath = new Path();
        arcBoundsF = new RectF(0, 0, 0, 0);

        circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderWidth = getResources().getDimension(R.dimen.clock_stroke);
        circleStrokePaint.setStyle(Paint.Style.STROKE);
        circleStrokePaint.setStrokeWidth(borderWidth);
        circleStrokePaint.setColor(0xff770000);
        circleStrokPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleStrokPaintActive.setStyle(Paint.Style.STROKE);
        circleStrokPaintActive.setStrokeWidth(borderWidth);
        circleStrokPaintActive.setColor(0xffff0000);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The base ring is drawn first so the active arcs paint over it.
        canvas.drawPath(circlePath, circleStrokePaint);
        canvas.drawPath(circleActivePath, circleStrokPaintActive);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        constructCircle(w, h);
        // The active arcs were built with the old bounds, so they are cleared. They are rebuilt
        // only when the progress value next changes.
        circleActivePath.reset();
    }

    public void reset() {
        onProgressChanged(0.0);
    }

    private void onStepChanged(int step) {

    }

    /**
     * Called when progress changes
     *
     * @param ratio progress between 0 and 1
     */
    private void onProgressChanged(double ratio) {
        // Truncates to hundredths: 0.537 becomes 53 * 0.01 = 0.53, so changes smaller than one
        // percent skip the rebuild.
        final float actualProgress = (int) (ratio * 100) * 0.01f;

        if (currentProgress != actualProgress) {

            currentProgress = actualProgress;

            circleActivePath.reset();
            float arcLength = 360.0f / numBeats;
            float space = 64.0f / numBeats;
            float startAngle = 270.0f;
            float angleDelta = space * 0.5f;
            // Example with 16 beats and progress 0.1: currentAngle is 306, and the first arc runs
            // its full 18.5 degrees. The second arc has nextTotal 311, so it is shortened by 5 to
            // 13.5, and the loop stops once startAngle reaches 315. Progress 0 adds a single
            // zero-length arc.
            float currentAngle = startAngle + currentProgress * 360.0f;

            float arcToDrawLength;
            for (int i = 0; i < numBeats; i++) {
                arcToDrawLength = arcLength - space;
                float nextTotal = startAngle + arcToDrawLength;
                float diffWithCurrent = currentAngle - nextTotal;
                // Clip the last arc at the current progress angle
                if (diffWithCurrent < 0) {
                    arcToDrawLength += diffWithCurrent;
                }

                circleActivePath.addArc(arcBoundsF, startAngle + angleDelta, arcToDrawLength);
                startAngle += arcLength;
                // The check runs after advancing, so the loop stops at the first slot that starts
                // past the progress angle and the clipped length never goes negative.
                if (startAngle > currentAngle) {
                    break;
                }
            }
            // Schedules the redraw through the message queue, so this path does not require the UI
            // thread.
            postInvalidate();
        }
    }

    private void constructCircle(int width, int height) {
        float halfBorderDrawed = borderWidth * 0.5f;
        // Inset by half the stroke so the stroke, which is centered on the arc, stays inside the
        // view.
        arcBoundsF.set(halfBorderDrawed, halfBorderDrawed, width - halfBorderDrawed, height - halfBorderDrawed);

        circlePath.reset();

        // Each beat owns 360/numBeats degrees, and the gaps total 64 degrees around the ring. With
        // 16 beats, each slot is 22.5 degrees and its 4-degree gap is split 2 on each side by
        // angleDelta, leaving 18.5 degrees of arc.
        float arcLength = 360.0f / numBeats;
        float space = 64.0f / numBeats;
        float startAngle = 270.0f;
        float angleDelta = space * 0.5f;

        for (int i = 0; i < numBeats; i++) {
            circlePath.addArc(arcBoundsF, startAngle + angleDelta, arcLength - space);
            startAngle += arcLength;
        }
    }

    public void setNumBeats(int newNumBeats) {
        if (newNumBeats != numBeats) {
            numBeats = newNumBeats;
            // Rebuilds only the base ring, at the current size. invalidate must be called from the
            // UI thread.
            constructCircle(getWidth(), getHeight());
            invalidate();
        }
    }

}
