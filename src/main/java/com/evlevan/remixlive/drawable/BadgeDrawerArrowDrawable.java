/*
 * Draws the same count bubble as BadgeDrawable on top of the support library's drawer toggle
 * arrow. It reuses BadgeDrawable's paint factories and drawBadge, so colour, size and placement
 * match that class.
 */
package com.evlevan.remixlive.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * The drawer's hamburger with a count bubble (unread news) while enabled.
 */
public final class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

    private final Paint bubblePaint;
    private final Paint textPaint;
    private boolean enabled = false;
    private String text = "";

    public BadgeDrawerArrowDrawable(Context context) {
        super(context);
        bubblePaint = BadgeDrawable.createBubblePaint(context);
        textPaint = BadgeDrawable.createTextPaint();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The arrow is drawn first so the bubble covers it. The bubble is placed against the whole
        // drawable's bounds.
        super.draw(canvas);
        if (enabled)
            BadgeDrawable.drawBadge(canvas, getBounds(), text, bubblePaint, textPaint);
    }
}
