/*
 * Draws the edit-mode overlay for a pad. It is a translucent light rounded rectangle with a
 * rounded hole cut through its middle band, a copy pictogram centered in the top band and a swap
 * pictogram centered in the bottom band. onBoundsChange builds the outer rect and the hole path,
 * and scales both pictograms to 15% of the height. draw clips the hole out and paints everything
 * inside a save/restore pair. draw relies on onBoundsChange having run, since boundsF is created
 * there.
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
import android.support.v4.content.res.ResourcesCompat;

import com.evlevan.remixlive.R;

/**
 * Drawable for Pads when in edit mode
 *
 */
public final class PadEditDrawable extends Drawable {

    Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path innerPath = new Path();
    private RectF boundsF;
    private float editBorderVertical;
    private float cornerRadius;
    private Drawable copyDrawable,swapDrawable;

    public PadEditDrawable(Resources res) {
        padPaint.setColor(0xffebebeb);
        // The alpha is set after the color, so the color's own alpha is replaced by 128.
        padPaint.setAlpha(128);

        // Used only as the horizontal inset of the hole. The hole's vertical extent is fixed at
        // 20% to 80% of the height.
        editBorderVertical = res.getDimension(R.dimen.pad_edit_vert_border);

        copyDrawable = ResourcesCompat.getDrawable(res, R.drawable.picto_copy, null);
        swapDrawable = ResourcesCompat.getDrawable(res, R.drawable.picto_swap, null);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.save();
        // DIFFERENCE leaves everything outside innerPath drawable, so the middle band stays
        // transparent. restore removes the clip again.
        canvas.clipPath(innerPath, Region.Op.DIFFERENCE);
        canvas.drawRoundRect(boundsF, cornerRadius, cornerRadius, padPaint);
        copyDrawable.draw(canvas);
        swapDrawable.draw(canvas);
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

        // Example: at 200x200 with a border of 10, the hole spans (10,40) to (190,160).
        RectF innerBoundsF = new RectF(editBorderVertical, boundsF.height() * 0.2f, boundsF.width() - editBorderVertical, boundsF.height() * 0.8f);

        int intrinsicWidth = copyDrawable.getIntrinsicWidth();
        int intrinsicHeight = copyDrawable.getIntrinsicHeight();
        // Scales the icon to 15% of the pad height while keeping its aspect ratio, and + 0.5f
        // rounds to the nearest pixel. Example: height 200 and an intrinsic 24x24 give a ratio of
        // 1.25 and a 30x30 icon.
        float ratio = (boundsF.height() * 0.15f) / intrinsicHeight;
        int heightS = (int) ((intrinsicHeight * ratio) + 0.5f);
        int widthS = (int) ((intrinsicWidth * ratio) + 0.5f);
        // The top band is 20% of the height, and the icon is centered in it. Example: up 40 and
        // heightS 30 give top 5 and bottom 35.
        int up = (int) ((boundsF.height() * 0.2f) + 0.5f);
        copyDrawable.setBounds((bounds.width() - widthS) / 2, (up - heightS) / 2, (bounds.width() + widthS) / 2, (up + heightS) / 2);

        intrinsicWidth = swapDrawable.getIntrinsicWidth();
        intrinsicHeight = swapDrawable.getIntrinsicHeight();
        ratio = (boundsF.height() * 0.15f) / intrinsicHeight;
        heightS = (int) ((intrinsicHeight * ratio) + 0.5f);
        widthS = (int) ((intrinsicWidth * ratio) + 0.5f);
        // Centers the swap icon at 90% of the height, the middle of the 80% to 100% band. Example:
        // height 200 puts it at y 180, so a 30-pixel icon spans y 165..195.
        up = (int) (boundsF.height() * 0.9f);
        swapDrawable.setBounds((bounds.width() - widthS) / 2, up - (heightS / 2), (bounds.width() + widthS) / 2, (heightS / 2) + up);


        // Seven percent of the hole's shorter side, the same ratio used for the outer corners.
        float innerCorner = 0.07f * Math.min(innerBoundsF.height(), innerBoundsF.width());

        cornerRadius = 0.07f * Math.min(bounds.width(), bounds.height());

        innerPath.addRoundRect(innerBoundsF, innerCorner, innerCorner, Path.Direction.CW);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


}
