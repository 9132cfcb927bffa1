/*
 * Level meter that fills a rounded bar in proportion to a value from 0 to 1, growing from the left
 * when horizontal and up from the bottom when vertical. vumeterChanged and onSizeChanged both
 * recompute the bar rectangle in pixels from currentValue. onDraw paints that rectangle in the set
 * color, or in the inactive color while muted. Track drawables are read from the styled attributes
 * and sized for one or two channels.
 */
package com.evlevan.remixlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evlevan.remixlive.R;

public final class RLVumeter extends View {

    private int colorLine = 0xffffffff;
    boolean isMute = false;
    private int orientation = LinearLayout.HORIZONTAL;

    float radius;

    boolean isStereo = false;

    /**
     * The trackDrawable attribute must be set and must resolve to a clip drawable, since setBounds
     * is called on it unconditionally.
     */
    ClipDrawable trackDrawableL, trackDrawableR;

    private Paint trackPaint;
    RectF bounds = new RectF();
    private float currentValue = 0;
    private int inactiveColorLine;

    public RLVumeter(Context context) {
        this(context, null);
    }

    public RLVumeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RLVumeter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RLVumeter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }


    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RLVumeter, defStyleAttr, defStyleRes);

        trackDrawableL = (ClipDrawable) ta.getDrawable(R.styleable.RLVumeter_trackDrawable);
        isStereo = ta.getBoolean(R.styleable.RLVumeter_stereo, isStereo);

        if (isStereo) {
            // Read a second time so the right channel has its own drawable object to bound
            // separately.
            trackDrawableR = (ClipDrawable) ta.getDrawable(R.styleable.RLVumeter_trackDrawable);
        }

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.FILL);

        radius = getResources().getDimension(R.dimen.corner_vumeter);

        // Takes LinearLayout's orientation constants; any value other than horizontal is treated
        // as vertical.
        orientation = ta.getInt(R.styleable.RLVumeter_orientation, LinearLayout.HORIZONTAL);
        inactiveColorLine = ResourcesCompat.getColor(getResources(), R.color.inactiveDarkerColor, null);

        // Must come after all attributes are read.
        ta.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (orientation == LinearLayout.HORIZONTAL) {
            // The bar is held in pixels, so it is rebuilt from currentValue whenever the size
            // changes.
            bounds.set(0, 0, w * currentValue, h);
        } else {
            // Example: h = 100 and a value of 0.25 put the top at 75, filling the bottom quarter.
            bounds.set(0, h * (1 - currentValue), w, h);
        }

        if (isStereo) {
            // The left channel takes the top 3/8 and the right the bottom 3/8, with a quarter
            // between them: with h = 80 that is 0..30 and 50..80.
            trackDrawableL.setBounds(0, 0, w, h * 3 / 8);
            trackDrawableR.setBounds(0, h * 5 / 8, w, h);
        } else {
            trackDrawableL.setBounds(0, 0, w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isMute) {
            trackPaint.setColor(colorLine);
        } else {
            trackPaint.setColor(inactiveColorLine);
        }
        canvas.drawRoundRect(bounds, radius, radius, trackPaint);
    }

    void vumeterChanged(float value) {
        // Compared at a resolution of 1/10000: 0.50001 and 0.5 both scale to 5000, so no redraw
        // happens.
        int scaledValue = (int) (value * 10000.0f);
        if (scaledValue != (int) (currentValue * 10000.0f)) {
            // Expects a value from 0 to 1, and stores it unclamped.
            currentValue = value;
            if (orientation == LinearLayout.HORIZONTAL) {
                bounds.set(0, 0, getWidth() * currentValue, getHeight());
            } else {
                bounds.set(0, getHeight() * (1 - currentValue), getWidth(), getHeight());
            }
            // Like the other invalidate callers here, this must run on the UI thread.
            invalidate();
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        return true;
    }

    void muteChanged(int value) {
        // Any positive value mutes; zero or a negative value unmutes. It redraws every time.
        if (value > 0) {
            isMute = true;
        } else {
            isMute = false;
        }
        invalidate();
    }

    public void setVumeterColor(int color) {
        // Redraws only when the color actually changes.
        if (colorLine != color) {
            colorLine = color;
            invalidate();
        }
    }
}
