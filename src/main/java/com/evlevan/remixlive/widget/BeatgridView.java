/*
 * Draws evenly spaced translucent vertical beat lines across the cut region of a sound. The cut
 * fractions and beat count come from setters that trigger a redraw, and nothing is drawn until
 * numBeats is positive.
 */
package com.evlevan.remixlive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

public final class BeatgridView extends View
{
    private int numBeats;
    private float cutStartParam, cutEndParam;

    final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @RequiresApi(api = 21)
    public BeatgridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public BeatgridView(Context context) {
        this(context, null);
    }

    public BeatgridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatgridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        linePaint.setColor(Color.WHITE);
        // The alpha is set after setColor because setColor replaces it; this makes the lines
        // translucent white.
        linePaint.setAlpha(0x66);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setCutStartSample(float start){
        cutStartParam = start;
        invalidate();
    }

    public void setCutEndSample(float end){
        cutEndParam = end;
        invalidate();
    }

    public void setNumBeats(int beats) {
        if(numBeats != beats) {
            numBeats = beats;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skipping zero or negative beat counts also avoids dividing by zero in the spacing.
        if(numBeats > 0) {

            float viewHeight = getHeight();
            float viewWidth = getWidth();

            float startOffset = getPaddingStart() + cutStartParam*viewWidth;
			// endOffset is the distance from the right edge, not an x position.
			float endOffset = getPaddingEnd() + (1f - cutEndParam)*viewWidth;

            // Example: width 1000, no padding, cut 0.2 to 0.8 gives start 200, end 200 and
            // totalWidth 600.
            float totalWidth = viewWidth -startOffset - endOffset;

            float top = getPaddingTop();
            float bottom = viewHeight - getPaddingBottom();

            // The bound is inclusive, so numBeats + 1 lines are drawn, covering both edges. With 4
            // beats in the example above, the lines are 150 px apart, from 200 to 800.
            for (int i = 0; i<=numBeats; i++) {
                float x = startOffset + i*(totalWidth/numBeats);
                canvas.drawLine(x,top,x,bottom,linePaint);
            }
        }
    }
}
