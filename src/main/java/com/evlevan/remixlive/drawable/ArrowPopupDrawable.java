/*
 * Paints a filled rounded rectangle with a triangular pointer on its top or bottom edge, for use
 * as a popup background. Each geometry setter reruns onBoundsChange with the current bounds, so
 * the single cached Path is rebuilt. draw only fills that path and never recomputes geometry.
 * Color and alpha are applied on every draw. The color is set first, which restores the color's
 * own alpha, and that alpha is then scaled by the value given to setAlpha.
 */
package com.evlevan.remixlive.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;

public class ArrowPopupDrawable extends Drawable {

    /**
     * Only Gravity.TOP and Gravity.BOTTOM build a shape. Any other value leaves the path holding
     * nothing but the close call, so nothing is drawn.
     */
    private int mArrowGravity;
    private final Path mPath;
    private int mBackgroundColor;
    private final Paint mPaint;
    /**
     * Serves both as the arrow's height and as its half-width. The base runs from center - height
     * to center + height, so a height of 10 gives a 20-pixel base.
     */
    private int mArrowHeight;
    /**
     * X coordinate of the arrow tip in canvas coordinates. It is not an offset from bounds.left.
     */
    private int mArrowCenter;
    private final RectF mRoundedRect;
    private int mRadius;
    private int mAlpha = 255;

    public ArrowPopupDrawable() {
        mPath = new Path();
        mRoundedRect = new RectF();
        mArrowGravity = Gravity.TOP;
        mBackgroundColor = 0xFFFFFFFF;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(mBackgroundColor);
        // Example: with color alpha 255 and setAlpha(128), 255*128/255 = 128. With color alpha
        // 200, integer math gives 200*128/255 = 100. Because setColor runs just before, repeated
        // draws do not compound the scaling.
        mPaint.setAlpha(mPaint.getAlpha() * mAlpha / 255);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidateSelf();
    }

    public void setBackgroundColor(Resources res, @ColorRes int resId) {
        // Resolves the color resource without a theme. The value is used at the next draw.
        mBackgroundColor = ResourcesCompat.getColor(res, resId, null);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setArrowHeight(int dimenPixelSize) {
        mArrowHeight = dimenPixelSize;
        // The path is rebuilt here because draw only replays the cached path.
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setArrowCenter(int center) {
        mArrowCenter = center;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setArrowGravity(int gravity) {
        mArrowGravity = gravity;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setRoundedCorners(int radius) {
        mRadius = radius;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mPath.reset();
        // On the arrow side, the rounded rect gives up mArrowHeight pixels so that the tip lands
        // exactly on the bounds edge. Example: with bounds y 0..100, height 12 and TOP, the rect
        // spans y 12..100 and the tip sits at y 0.
        switch (mArrowGravity) {
            case Gravity.TOP:
                mRoundedRect.set(bounds.left,
                        bounds.top + mArrowHeight,
                        bounds.right,
                        bounds.bottom);
                mPath.addRoundRect(mRoundedRect, mRadius, mRadius, Path.Direction.CW);
                // The triangle is added as a second subpath whose base lies on the rect edge. The
                // fill therefore merges it with the rectangle.
                mPath.moveTo(mArrowCenter - mArrowHeight, mRoundedRect.top);
                mPath.lineTo(mArrowCenter, bounds.top);
                mPath.lineTo(mArrowCenter + mArrowHeight, mRoundedRect.top);
                break;
            case Gravity.BOTTOM:
                mRoundedRect.set(bounds.left,
                        bounds.top,
                        bounds.right,
                        bounds.bottom - mArrowHeight);
                mPath.addRoundRect(mRoundedRect, mRadius, mRadius, Path.Direction.CW);
                mPath.moveTo(mArrowCenter - mArrowHeight, mRoundedRect.bottom);
                mPath.lineTo(mArrowCenter, bounds.bottom);
                mPath.lineTo(mArrowCenter + mArrowHeight, mRoundedRect.bottom);
                break;
        }
        // Closes the open triangle subpath back to its starting point.
        mPath.close();
    }

}
