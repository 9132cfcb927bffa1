/*
 * Paints a pad's rounded background in one of four looks chosen from drawable state. Wait-off is a
 * black fill with an outline in the active color, record is a solid record color, on is a radial
 * gradient, and off is the flat passive color. On and off can also take a white border. Colors
 * come from ColorUtils, keyed by the color ID. onStateChange turns the state flags into booleans,
 * and onBoundsChange rebuilds the shape, the border rect and the gradient. draw only reads these
 * and paints nothing until the bounds have been set.
 */
package com.evlevan.remixlive.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.res.ResourcesCompat;
import android.util.StateSet;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.utils.ColorUtils;

public final class PadLayerDrawable extends Drawable {

    private Paint padOffPaint, padOnPaint, padWaitPaint, padRecordPaint,padBorderPaint;
    private RoundRectShape padShape;
    /**
     * In draw, wait-off takes precedence over record, record over on, and on over off.
     */
    private boolean drawWaitOff = false;
    private boolean drawRecordOn = false;
    private boolean drawPadOn;
    private float roundedCorner;
    private RectF roundedRectBorder;
    /**
     * Key passed to ColorUtils. Changing it through setCurrentColorID rebuilds the gradient and
     * the off color.
     */
    private int currentColorID;
    private boolean drawBorder;

    public PadLayerDrawable(Context context, int colorID) {
        this.padOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.padOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.padWaitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.padRecordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.padBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        this.currentColorID = colorID;

        int colorOff = ColorUtils.getPadPassiveColor(currentColorID);


        padOffPaint.setColor(colorOff);

        padOffPaint.setDither(true);
        padOnPaint.setDither(true);
        padWaitPaint.setDither(true);
        // The same dimension sets the wait outline and the white border. The border rect is inset
        // by half of padWaitPaint's width.
        padWaitPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.pad_wait_border));
        padBorderPaint.setStyle(Style.STROKE);
        padBorderPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.pad_wait_border));
        padBorderPaint.setColor(Color.WHITE);
        padRecordPaint.setColor(ResourcesCompat.getColor(context.getResources(), R.color.record_pad_color, context.getTheme()));

    }

    /**
     *
     * @param whiteBorder true will cause the drawable to render a white border when the pad is on or off
     */
    public void setWhiteBorder(boolean whiteBorder){
        // Does not invalidate; the border shows at the next draw.
        drawBorder = whiteBorder;
    }

    @Override
    public void draw(Canvas canvas) {

        if (padShape != null) {
            // Wait-off is checked first, so it wins even when selected or record states are also
            // present.
            if (drawWaitOff) {
                // Style and color are reset here on each draw because one paint serves for both
                // the black fill and the outline.
                padWaitPaint.setStyle(Style.FILL);
                padWaitPaint.setColor(Color.BLACK);
                padShape.draw(canvas, padWaitPaint);
                padWaitPaint.setStyle(Style.STROKE);
                padWaitPaint.setColor(ColorUtils.getPadActiveColor(currentColorID));
                canvas.drawRoundRect(roundedRectBorder, roundedCorner, roundedCorner, padWaitPaint);
            } else if (drawRecordOn) {
                padShape.draw(canvas, padRecordPaint);
            } else if(drawPadOn) {
                padShape.draw(canvas, padOnPaint);
                if (drawBorder)
                    canvas.drawRoundRect(roundedRectBorder, roundedCorner, roundedCorner, padBorderPaint);
            }
            else {
                padShape.draw(canvas, padOffPaint);
                if (drawBorder)
                    canvas.drawRoundRect(roundedRectBorder, roundedCorner, roundedCorner, padBorderPaint);


            }
        }
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The corner radius is 7% of the shorter side. Example: 120x80 gives 5.6.
        roundedCorner = 0.07f * Math.min(bounds.height(), bounds.width());

        padShape = new RoundRectShape(new float[]{roundedCorner, roundedCorner,
                roundedCorner, roundedCorner, roundedCorner, roundedCorner,
                roundedCorner, roundedCorner}, null, null);

        // Insetting by half the stroke keeps the outline stroke inside the bounds.
        float halfStroke = padWaitPaint.getStrokeWidth() * .5f;
        roundedRectBorder = new RectF(halfStroke, halfStroke, bounds.width() - halfStroke, bounds.height() - halfStroke);

        // Runs after super.onBoundsChange, so getBounds() already returns the new size that the
        // gradient needs.
        computePadGradientShader();

        // RoundRectShape draws from the origin at the size given here.
        padShape.resize(bounds.width(), bounds.height());
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = super.onStateChange(state);
        boolean oldDrawPadOn = drawPadOn;
        boolean oldDrawWaitOff = drawWaitOff;
        boolean oldDrawRecordOn = drawRecordOn;
        // The pad counts as on when it is selected or blinking on.
        drawPadOn = StateSet.stateSetMatches(new int[] {android.R.attr.state_selected}, state)
                || StateSet.stateSetMatches(new int[] {R.attr.state_blink_on}, state);
        // Record needs state_record together with selected or blink-on. state_record alone does
        // not match.
        drawRecordOn = StateSet.stateSetMatches(new int[] {android.R.attr.state_selected, R.attr.state_record}, state)
                || StateSet.stateSetMatches(new int[] {R.attr.state_blink_on, R.attr.state_record}, state);
        drawWaitOff = StateSet.stateSetMatches(new int[] {R.attr.state_wait_off}, state);

        // Non-short-circuit ORs: a change in any one flag returns true, which causes a redraw.
        return changed | (drawPadOn != oldDrawPadOn) | (drawWaitOff != oldDrawWaitOff) | (drawRecordOn != oldDrawRecordOn);
    }

    public int getCurrentColorID() {
        return currentColorID;
    }

    public void setCurrentColorID(int currentColorID) {
        // Returns early on the same ID, so the gradient is not rebuilt needlessly.
        if (currentColorID != this.currentColorID) {
            this.currentColorID = currentColorID;
            computePadGradientShader();
            padOffPaint.setColor(ColorUtils.getPadPassiveColor(currentColorID));
            invalidateSelf();
        }
    }

    private void computePadGradientShader() {

        int gradientStart = ColorUtils.getPadGradientCenterColor(currentColorID);
        int destColor = ColorUtils.getPadActiveColor(currentColorID);

        int width = getBounds().width();
        int height = getBounds().height();

        // Skipped until the bounds are known. onBoundsChange calls this again once they are set.
        if (width > 0 && height > 0) {
            // The gradient is centered on the pad with a radius of half the width, halved by
            // shifting. Example: width 121 gives 60. CLAMP extends destColor beyond the radius
            // into the corners.
            RadialGradient padGradient = new RadialGradient(width >> 1, height >> 1, width >> 1, gradientStart, destColor, TileMode.CLAMP);
            padOnPaint.setShader(padGradient);
        }
    }
}
