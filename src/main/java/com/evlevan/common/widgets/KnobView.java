/*
 * Draws a 270-degree arc track with a coloured part that grows from the top towards the current
 * value, and turns vertical drags into a requested value in 0..1. A drag never changes value
 * itself: it only reports to the listener. Only setProgress moves the arc, so a knob whose owner
 * never feeds the value back does not turn.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.remixlive.R;

/**
 * A knob from 0 to 1 (0.5 at the top) turned by dragging up or down. Dragging only reports the value asked for
 * ({@link OnKnobChangeListener}); the knob turns when the value is set back (the engine's echo, setProgress).
 */
public class KnobView extends View {

    public interface OnKnobChangeListener {
        void valueChanged(KnobView knob, float value);
    }

    /**
     * Degrees clockwise from three o'clock, as Canvas uses them: starting at 135 and sweeping 270
     * leaves the gap at the bottom and puts the middle of the course at 270, the top.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    float value = 0.5f;
    private OnKnobChangeListener onKnobChangeListener;
    private Paint coursePaint;
    private int inactiveCourseColor;
    private int activeCourseColor = Color.WHITE;
    private RectF courseBounds = new RectF();
    private float downY;
    private float downValue;

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coursePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coursePaint.setStyle(Paint.Style.STROKE);
        coursePaint.setStrokeWidth(getResources().getDimension(R.dimen.clock_stroke));
        inactiveCourseColor = ResourcesCompat.getColor(getResources(), R.color.inactiveDarkerColor, null);
    }

    //-----------------------------------------------------------------PUBLIC METHODS
    public void setOnKnobChangeListener(OnKnobChangeListener listener) {
        onKnobChangeListener = listener;
    }

    public void setActiveCourseColor(int color) {
        activeCourseColor = color;
        invalidate();
    }

    public void setProgress(float progress) {
        value = progress;
        invalidate();
    }

    //-----------------------------------------------------------------DRAWING AND TOUCH
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The arc's square is the shorter side minus the stroke width, centered, so half the
        // stroke on each side still fits inside the view.
        final float size = Math.min(w, h) - coursePaint.getStrokeWidth();
        courseBounds.set((w - size) * 0.5f, (h - size) * 0.5f, (w + size) * 0.5f, (h + size) * 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        coursePaint.setColor(inactiveCourseColor);
        canvas.drawArc(courseBounds, START_ANGLE, SWEEP_ANGLE, false, coursePaint);
        coursePaint.setColor(activeCourseColor);
        // The active arc starts at the top and sweeps 270 times (value minus 0.5): value 1 sweeps
        // +135 degrees to the right end, value 0 sweeps -135 to the left end, and 0.5 draws
        // nothing visible.
        canvas.drawArc(courseBounds, START_ANGLE + SWEEP_ANGLE * 0.5f, SWEEP_ANGLE * (value - 0.5f), false, coursePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents such as scrolling containers from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                downY = event.getY();
                // Each move is measured from the touch-down point and value, not from the previous
                // move, so the result does not drift.
                downValue = value;
                return true;
            case MotionEvent.ACTION_MOVE:
                // three heights of drag cover the whole course
                float newValue = Math.max(0, Math.min(1, downValue + (downY - event.getY()) / (3 * getHeight())));
                // Dragging up lowers y and raises the value: on a 100 px tall knob at 0.5, 150 px
                // upward gives 0.5 + 150/300 = 1.0, and the result is clamped to 0..1.
                if (onKnobChangeListener != null)
                    onKnobChangeListener.valueChanged(this, newValue);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel are consumed so the gesture ends here; no final value is sent
                // beyond the last move's.
                return true;
        }
        return false;
    }
}
