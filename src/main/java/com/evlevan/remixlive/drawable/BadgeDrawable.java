/*
 * Wraps one icon drawable in a single-layer LayerDrawable and, while enabled, paints a filled
 * circle with centred text over the icon's top right corner. Each setter stores its value and
 * invalidates, so the next draw uses it. The static paint factories and drawBadge are shared with
 * BadgeDrawerArrowDrawable, so both badges look the same.
 */
package com.evlevan.remixlive.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.res.ResourcesCompat;

import com.evlevan.remixlive.R;

/**
 * An icon with a count bubble in its top right corner while enabled.
 */
public final class BadgeDrawable extends LayerDrawable {

    private final Paint bubblePaint;
    private final Paint textPaint;
    private boolean enabled = false;
    private String text = "";

    public BadgeDrawable(Context context, Drawable icon) {
        super(new Drawable[]{icon});
        bubblePaint = createBubblePaint(context);
        textPaint = createTextPaint();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Invalidating asks the host to redraw. Without it, the bubble would appear or disappear
        // only at the next unrelated redraw.
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The icon is drawn first so that the bubble paints over it.
        super.draw(canvas);
        if (enabled)
            drawBadge(canvas, getBounds(), text, bubblePaint, textPaint);
    }

    static Paint createBubblePaint(Context context) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.beatsnap_red, null));
        return paint;
    }

    static Paint createTextPaint() {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * Draws the bubble with its text in the top right quarter of bounds
     */
    static void drawBadge(Canvas canvas, Rect bounds, String text, Paint bubblePaint, Paint textPaint) {
        // The radius is a quarter of the shorter side. For example, bounds (0,0,48,48) give radius
        // 12 and centre (36,12), so the circle touches the top and right edges.
        final float radius = Math.min(bounds.width(), bounds.height()) * 0.25f;
        final float centerX = bounds.right - radius;
        final float centerY = bounds.top + radius;
        canvas.drawCircle(centerX, centerY, radius, bubblePaint);
        // The text height scales with the bubble: radius 12 gives a text size of 16.8.
        textPaint.setTextSize(radius * 1.4f);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyphs are vertically centred on centerY.
        canvas.drawText(text, centerX, centerY - (textPaint.descent() + textPaint.ascent()) * 0.5f, textPaint);
    }
}
