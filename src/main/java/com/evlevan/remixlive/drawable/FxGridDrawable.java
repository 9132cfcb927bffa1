/*
 * Draws an outlined rounded rectangle crossed by one vertical line and one horizontal line through
 * its middle, all with a single stroke paint. onBoundsChange derives the cross padding and corner
 * radius from the height and insets the rectangle by half the stroke. draw only reads those cached
 * values. Coordinates are measured from 0,0, with the bounds' right and bottom used as the
 * extents.
 */
package com.evlevan.remixlive.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.evlevan.remixlive.R;

public final class FxGridDrawable extends Drawable {

    /** Paint for the grid outline and its cross */
    private Paint bgPaint;
    private RectF boundsF;
    /**
     * Set in onBoundsChange to 6% and 2% of the bounds height.
     */
    float paddingCross, cornerRadius;

    public FxGridDrawable(Context context){
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Style.STROKE);
        bgPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.fx_grid_stroke));
        bgPaint.setColor(0xFF526970);
        boundsF = new RectF(0, 0, 0, 0);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        paddingCross = bounds.height() * 0.06f;
        cornerRadius = bounds.height() * 0.02f;

        float halfStroke = bgPaint.getStrokeWidth() * .5f;
        // The rect runs from the half-stroke inset at 0,0 to right and bottom minus that inset, so
        // the outline stroke fits inside.
        boundsF.set(halfStroke, halfStroke, getBounds().right - halfStroke, getBounds().bottom -halfStroke);
    }

    @Override
    public void draw(Canvas canvas) {

        canvas.drawRoundRect(boundsF, cornerRadius, cornerRadius, bgPaint);
        // Example: height 100 and stroke 2 give a boundsF height of 98 and padding 6, so the
        // vertical line runs from y 6 to y 92.
        canvas.drawLine(boundsF.centerX(), paddingCross, boundsF.centerX(), boundsF.height() - paddingCross, bgPaint);
        canvas.drawLine(paddingCross, boundsF.centerY(), boundsF.width() - paddingCross, boundsF.centerY(), bgPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        bgPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
