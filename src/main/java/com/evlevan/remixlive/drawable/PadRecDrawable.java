/*
 * Draws a translucent colored frame around a pad while it records. The frame is a rounded
 * rectangle with a rounded hole inset by the same border dimension on all four sides.
 * onBoundsChange builds the outer rect and the hole path, and draw clips the hole out inside a
 * save/restore pair. The default color is red, and the second constructor takes any color but
 * still applies alpha 128.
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
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.evlevan.remixlive.R;

/**
 * Border drawable for Pads while recording
 *
 */
public final class PadRecDrawable extends Drawable {

    Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path innerPath = new Path();
    private RectF boundsF;
    private float editBorderVertical;
    private float cornerRadius;

    public PadRecDrawable(Resources res) {
        padPaint.setColor(0xffff0000);
        // The alpha is set after the color, so it ends up at 128, about half opacity.
        padPaint.setAlpha(128);

        editBorderVertical = res.getDimension(R.dimen.pad_rec_vert_border);

    }

    public PadRecDrawable(Resources res, int color) {
        padPaint.setColor(color);
        // Whatever alpha the given color carries is replaced by 128.
        padPaint.setAlpha(128);
        editBorderVertical = res.getDimension(R.dimen.pad_rec_vert_border);

    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.save();
        // The clip stays within the save/restore pair, so only the frame outside the hole is
        // painted.
        canvas.clipPath(innerPath, Region.Op.DIFFERENCE);
        canvas.drawRoundRect(boundsF, cornerRadius, cornerRadius, padPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        padPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        boundsF = new RectF(0, 0, bounds.width(), bounds.height());
        innerPath.reset();

        // Example: at 100x100 with a border of 4, the hole spans 4..96, and its corner is 0.07 *
        // 92 = 6.44 against 7 for the outer rect.
        RectF innerBoundsF = new RectF(editBorderVertical, editBorderVertical, boundsF.width() - editBorderVertical, boundsF.height() - editBorderVertical);
        float innerCorner = 0.07f * Math.min(innerBoundsF.height(), innerBoundsF.width());

        cornerRadius = 0.07f * Math.min(bounds.width(), bounds.height());

        innerPath.addRoundRect(innerBoundsF, innerCorner, innerCorner, Path.Direction.CW);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


}
