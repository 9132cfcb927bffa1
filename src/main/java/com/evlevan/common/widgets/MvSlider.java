/*
 * Draws a rounded track and a round thumb along the longer side, and turns touches into a
 * requested value clamped to 0..1. Touches only report to the listener; the thumb moves when
 * setProgress is called, so the owner has to write the value back. The thumb radius and track
 * bounds are computed in onSizeChanged and used by both the drawing and the touch mapping.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.remixlive.R;

/**
 * A slider from 0 to 1, vertical when taller than wide. Dragging only reports the value asked for
 * ({@link OnSliderChangeListener}); the thumb moves when the value is set back (the engine's echo, setProgress).
 */
public class MvSlider extends View {

    public interface OnSliderChangeListener {
        void onSliderProgressWillChange(MvSlider slider, double progress);
    }

    /**
     * Kept as given by setProgress, possibly outside 0..1; only the drawing clamps it.
     */
    double progress = 0;
    private OnSliderChangeListener onSliderChangeListener;
    private GradientDrawable backgroundSlider;
    private Paint thumbPaint;
    private float thumbRadius;

    public MvSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MvSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundSlider = new GradientDrawable();
        backgroundSlider.setColor(ResourcesCompat.getColor(getResources(), R.color.inactiveDarkerColor, null));
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.WHITE);
    }

    //-----------------------------------------------------------------PUBLIC METHODS
    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        onSliderChangeListener = listener;
    }

    public void setProgress(float progress) {
        setProgress((double) progress);
    }

    public void setProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Returns the track drawable itself, so changes to it, such as its colour, show on the next
     * draw.
     */
    public GradientDrawable getBackgroundSlider() {
        return backgroundSlider;
    }

    //-----------------------------------------------------------------DRAWING AND TOUCH
    private boolean isVertical() {
        return getHeight() > getWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The thumb radius is a quarter of the short side; the track is half a radius thick,
        // centered, with corners of a quarter radius. For a 40 px wide, 200 px tall slider the
        // radius is 10 and the track spans x 17 to 22 over the full height.
        thumbRadius = Math.min(w, h) * 0.25f;
        backgroundSlider.setCornerRadius(thumbRadius * 0.25f);
        if (isVertical()) {
            backgroundSlider.setBounds((int) (w * 0.5f - thumbRadius * 0.25f), 0, (int) (w * 0.5f + thumbRadius * 0.25f), h);
        } else {
            backgroundSlider.setBounds(0, (int) (h * 0.5f - thumbRadius * 0.25f), w, (int) (h * 0.5f + thumbRadius * 0.25f));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        backgroundSlider.draw(canvas);
        // The thumb's centre runs from thumbRadius to the far side minus thumbRadius, so the thumb
        // never leaves the view; vertical sliders put 1 at the top.
        final float position = (float) Math.max(0, Math.min(1, progress));
        if (isVertical()) {
            canvas.drawCircle(getWidth() * 0.5f, thumbRadius + (1 - position) * (getHeight() - 2 * thumbRadius), thumbRadius, thumbPaint);
        } else {
            canvas.drawCircle(thumbRadius + position * (getWidth() - 2 * thumbRadius), getHeight() * 0.5f, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider returns false and does not consume the touch.
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // the touched position is asked for at once, as when moving
            case MotionEvent.ACTION_MOVE:
                double value;
                if (isVertical()) {
                    // Inverts the drawing mapping: on the 200 px tall slider with radius 10, a
                    // touch at y 100 gives 1 - 90/180 = 0.5, and touches in the end margins are
                    // clamped to 0 or 1 below.
                    value = 1 - (event.getY() - thumbRadius) / (getHeight() - 2 * thumbRadius);
                } else {
                    value = (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius);
                }
                // Every move is reported, even when the clamped value did not change.
                if (onSliderChangeListener != null)
                    onSliderChangeListener.onSliderProgressWillChange(this, Math.max(0, Math.min(1, value)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release sends nothing more; the last move already reported the final value.
                return true;
        }
        return false;
    }
}
