/*
 * Draws an ADSR envelope as a white polyline over the padded content area, with handle circles,
 * optional cut-region flags and a red vertical playhead line. All parameters are fractions from 0
 * to 1 of the content width or height. Public setters store them and invalidate, and onDraw
 * recomputes every coordinate from the fields on each frame. With usePartWaveform the horizontal
 * axis is stretched so the cut region fills the width; otherwise the areas outside the cut are
 * dimmed. Padding equals the handle radius, which is recomputed from the height, so circles drawn
 * at the content edges stay inside the view.
 */
package com.evlevan.remixlive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.remixlive.controllers.ADSRController;
import com.evlevan.remixlive.nativeInterface.RLEngine;

public final class ADSRView extends View
{
    /**
     * radCircle is in pixels and doubles as the padding on all four sides once
     * refreshRadiusCircleIfNeeded has run; selectionColor fills the handle of the selected
     * parameter.
     */
    private int radCircle, selectionColor;
    private boolean usePartWaveform;
    private float startParam, endParam, attackParam, decayParam, sustainParam, releaseParam;
    private float cutStartParam, cutEndParam;
    private boolean isEditingADSR;
    private int numBeats = 0;
    /**
     * Playhead position as a fraction of the sound, on the same scale as the ADSR fractions, so it
     * goes through the same cut rescaling in onDraw.
     */
    float padProgress;
    Path adsrPath, flagPath;
    Paint paint, linePaint;

    /**
     * Chooses which handle or cut flag is filled with selectionColor.
     */
    private ADSRController.ADSRType currentParameterType;

    @RequiresApi(api = 21)
    public ADSRView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ADSRView(Context context) {
        this(context, null);
    }

    public ADSRView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ADSRView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    {
        // The instance initializer runs before the constructor bodies, so the paints already exist
        // when init() configures them.
        padProgress = 0f;
        isEditingADSR = true;
        startParam = 0f;
        endParam = 1f;
        cutStartParam = 0f;
        cutEndParam = 1f;
        attackParam = 0f;
        decayParam = 0.5f;
        sustainParam = 1f;
        releaseParam = 0f;
        currentParameterType = ADSRController.ADSRType.ATTACK;

        adsrPath = new Path();
        flagPath = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Content size after padding; all drawing below happens in this box once the canvas is
        // translated to the padding origin.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        float left = getPaddingLeft();
        float top = getPaddingTop();

        canvas.save();
        canvas.translate(left, top);

        // Sustain is measured down from the top, e.g. sustain 0.75 with a content height of 200
        // puts the flat segment at y = 50.
        float sustainOffsetY = (1f-sustainParam)*viewHeight;
        float startOffset,endOffset,attackOffset,decayOffset,releaseOffset;
        float cutStartOffset = (cutStartParam)*viewWidth;
        float cutEndOffset = (cutEndParam)*viewWidth;
        float padProgressOffset;

        // compute ADSR coordinates
        if(usePartWaveform) {
            float scaleSoundWidth = 1.0f;
            // A zero or inverted cut width keeps the scale at 1 and avoids dividing by zero.
            if ((cutEndParam - cutStartParam) > 0) {
                scaleSoundWidth = 1.0f/(cutEndParam - cutStartParam);
            }
            // Example: cut 0.25 to 0.75 gives a scale of 2, so an attack at 0.5 lands at (0.5 -
            // 0.25) * 2 = 0.5 of the width.
            startOffset = (startParam-cutStartParam)*scaleSoundWidth*viewWidth;
            endOffset = (endParam-cutStartParam)*scaleSoundWidth*viewWidth;
            attackOffset = (attackParam-cutStartParam)*scaleSoundWidth*viewWidth;
            decayOffset = (decayParam-cutStartParam)*scaleSoundWidth*viewWidth;
            // Release is counted back from the end of the sound, e.g. release 0.2 puts the release
            // point at 0.8 of the width.
            releaseOffset = (1.0f-releaseParam-cutStartParam)*scaleSoundWidth*viewWidth;
            padProgressOffset = (padProgress-cutStartParam)*scaleSoundWidth*viewWidth;
        } else {
            startOffset = (startParam)*viewWidth;
            endOffset = (endParam)*viewWidth;
            attackOffset = (attackParam)*viewWidth;
            decayOffset = (decayParam)*viewWidth;
            releaseOffset = (1.0f-releaseParam)*viewWidth;
            padProgressOffset = (padProgress)*viewWidth;

            // dim the areas outside the cut region
            paint.setColor(Color.BLACK);
            // setColor also replaces the alpha, so the dimming alpha has to be set after the
            // colour.
            paint.setAlpha(100);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(0,0,cutStartParam*viewWidth,viewHeight,paint);

            canvas.drawRect(cutEndParam*viewWidth,0,viewWidth,viewHeight,paint);
        }

        // paint is shared by every section of onDraw, so each section sets its own colour and
        // style before drawing.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width follows the current radius (a radius of 19 gives 4.75 px) and overrides
        // the width set in init().
        paint.setStrokeWidth(radCircle*0.25f);
        canvas.drawLine(startOffset,viewHeight,attackOffset,0,paint);
        canvas.drawLine(attackOffset,0,decayOffset,sustainOffsetY,paint);
        canvas.drawLine(decayOffset,sustainOffsetY,releaseOffset,sustainOffsetY,paint);
        canvas.drawLine(releaseOffset,sustainOffsetY,endOffset,viewHeight,paint);

///////////////////////////////////////
//      Draw ADSR circles values      //
///////////////////////////////////////
        if(isEditingADSR) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(startOffset, viewHeight, radCircle, paint);
            canvas.drawCircle(attackOffset, 0, radCircle, paint);
            canvas.drawCircle(decayOffset, sustainOffsetY, radCircle, paint);
            canvas.drawCircle(releaseOffset, sustainOffsetY, radCircle, paint);
            canvas.drawCircle(endOffset, viewHeight, radCircle, paint);
        }
///////////////////////////////////////
//      Draw cutDrawFlag              //
///////////////////////////////////////
        else {
            flagPath.reset();
            // Half the stroke width shifts the flag down so its top outline is not cut off at y =
            // 0.
            float radOffset = paint.getStrokeWidth()*0.5f;
            // The start flag is a triangle pointing right from the cut start line, 0.04 of the
            // width deep and 0.06 of the width tall.
            flagPath.moveTo(cutStartOffset, radOffset);
            flagPath.lineTo(cutStartOffset+viewWidth*0.04f, radOffset+viewWidth*0.03f);
            flagPath.lineTo(cutStartOffset, radOffset+viewWidth*0.06f);
            flagPath.close();
            // A selected flag is filled with selectionColor and then outlined in white; an
            // unselected one is filled and stroked in the current colour.
            if(currentParameterType == ADSRController.ADSRType.CUT_START) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(selectionColor);
                canvas.drawPath(flagPath, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                canvas.drawPath(flagPath,paint);
            } else {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(flagPath, paint);
            }

            flagPath.reset();
            radOffset = paint.getStrokeWidth()*0.5f;
            flagPath.moveTo(cutEndOffset, radOffset);
            // The end flag mirrors the start flag and points left, into the cut region.
            flagPath.lineTo(cutEndOffset-viewWidth*0.04f, radOffset+viewWidth*0.03f);
            flagPath.lineTo(cutEndOffset, radOffset+viewWidth*0.06f);
            flagPath.close();
            if(currentParameterType == ADSRController.ADSRType.CUT_END) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(selectionColor);
                canvas.drawPath(flagPath,paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                canvas.drawPath(flagPath,paint);
            } else {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(flagPath,paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            // The cut lines start at 0.06 of the width, just below the flags, and run to the
            // bottom.
            canvas.drawLine(cutStartParam*viewWidth,viewWidth*0.06f,cutStartParam*viewWidth,viewHeight,paint);
            canvas.drawLine(cutEndParam*viewWidth,viewWidth*0.06f,cutEndParam*viewWidth,viewHeight,paint);
            paint.setColor(Color.WHITE);
        }
        paint.setColor(selectionColor);
        paint.setStyle(Paint.Style.FILL);
        // The selected handle is overdrawn with a smaller circle at 0.8 of the radius. SUSTAIN
        // marks both ends of the flat segment because it moves both. Types with no case here draw
        // nothing.
        switch (currentParameterType) {
            case DECAY:
                canvas.drawCircle(decayOffset, sustainOffsetY, radCircle*0.8f, paint);
                break;
            case RELEASE:
                canvas.drawCircle(releaseOffset, sustainOffsetY, radCircle*0.8f, paint);
                break;
            case SUSTAIN:
                canvas.drawCircle(decayOffset, sustainOffsetY, radCircle*0.8f, paint);
                canvas.drawCircle(releaseOffset, sustainOffsetY, radCircle*0.8f, paint);
                break;
            case ATTACK:
                canvas.drawCircle(attackOffset, 0, radCircle*0.8f, paint);
                break;
            case START:
                canvas.drawCircle(startOffset, viewHeight, radCircle*0.8f, paint);
                break;
            case END:
                canvas.drawCircle(endOffset, viewHeight, radCircle*0.8f, paint);
                break;
        }
        paint.setColor(Color.WHITE);

        // The playhead uses linePaint, which is red and 2 dp wide, so the shared paint changes
        // above do not affect it.
        canvas.drawLine(padProgressOffset, 0, padProgressOffset, viewHeight, linePaint);

        canvas.restore();
    }

    /**
     * Sets dp-based defaults; radCircle starts at 4 dp rounded to the nearest pixel and is
     * replaced once the view is measured.
     */
    private void init() {
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        radCircle = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);

        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public int getRadCircle() {
        return radCircle;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshRadiusCircleIfNeeded(h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = getMeasuredHeight();
        refreshRadiusCircleIfNeeded(h);
    }

    /**
     * The radius is 4.8% of the height, rounded and capped at 25 px. For example, h = 400 gives
     * 19, and h = 600 gives 29, capped to 25. setPadding then makes the view lay out again.
     */
    private void refreshRadiusCircleIfNeeded(int h){
        int newRadius = (int) (0.048f * h + 0.5f);
        if ( newRadius != radCircle) {
            radCircle = (int) (0.048f * h + 0.5f);
            radCircle = Math.min(radCircle, 25);
            setPadding(radCircle, radCircle, radCircle, radCircle);
        }
    }

    /**
     * Redraws only when the value actually changes.
     */
    public void setADSREdit(boolean editADSR) {
        if (editADSR != isEditingADSR) {
            isEditingADSR = editADSR;
            invalidate();
        }
    }

    public void setSelectionColor(int color) {
        if (selectionColor != color) {
            selectionColor = color;
            invalidate();
        }
    }

    public void selectParameter(ADSRController.ADSRType parameterType){
        if(currentParameterType != parameterType) {
            currentParameterType = parameterType;
            invalidate();
        }

    }

    /**
     * Unlike the selection setters, this setter and the cut setters below invalidate even when the
     * value is unchanged.
     */
    public void setUsePartWaveform(boolean enablePartWaveform) {
        usePartWaveform = enablePartWaveform;
        invalidate();
    }

    public void setCutStartSample(float start){
        cutStartParam = start;
        invalidate();
    }

    public void setCutEndSample(float end){
        cutEndParam = end;
        invalidate();
    }

    /**
     * A negative argument leaves that parameter as it is, so callers can pass -1 for any value
     * they do not want to change.
     */
    public void setADSR(float start, float end, float attack, float decay, float sustain, float release) {
        if (start >= 0)
            startParam = start;
        if (end >= 0)
            endParam = end;
        if (attack >= 0)
            attackParam = attack;
        if (decay >= 0)
            decayParam = decay;
        if (sustain >= 0)
            sustainParam = sustain;
        if (release >= 0)
            releaseParam = release;
        invalidate();
    }

    private void startChanged(float newStart) {

        startParam = newStart;
        reworkPath();
    }

    private void endChanged(float newEnd) {

        endParam = newEnd;
        reworkPath();
    }

    private void attackChanged(float newAttack) {

        attackParam = newAttack;
        reworkPath();

    }

    private void decayChanged(float newDecay) {

        decayParam = newDecay;
        reworkPath();

    }

    private void sustainChanged(float newSustain) {

        sustainParam = newSustain;
        reworkPath();

    }

    private void releaseChanged(float newRelease) {

        releaseParam = newRelease;
        reworkPath();
    }

    /**
     * Builds adsrPath in content coordinates from the raw fractions, which is the same geometry as
     * the non-part branch of onDraw, then requests a redraw.
     */
    private void reworkPath() {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        adsrPath.reset();
        adsrPath.moveTo(startParam*viewWidth, viewHeight);
        adsrPath.lineTo(0 + attackParam*viewWidth, 0);
        adsrPath.lineTo(viewWidth*decayParam, (1f - sustainParam)*viewHeight);
        adsrPath.lineTo(viewWidth*(1f-releaseParam), (1f - sustainParam)*viewHeight);
        adsrPath.lineTo(viewWidth*endParam, viewHeight);
        invalidate();
    }

    /**
     * Converts a step count into a fraction of the pad length: steps / (beats * steps per beat). A
     * count of half the total steps gives 0.5. When numBeats is 0 the update is skipped to avoid
     * dividing by zero.
     */
    private void onProgressStepChanged(final int newProgress){
        if(numBeats != 0) {
            final float progress = (float) newProgress / (numBeats * RLEngine.NUM_STEPS_PER_BEAT);
            if (padProgress != progress) {
                padProgress = progress;
                invalidate();
            }
        }
    }

    /**
     * Only stores the beat count; the next progress step uses it.
     */
    private void onBeatsChanged(final int newBeats){
        numBeats = newBeats;
    }

    /**
     * Takes a progress that is already a fraction and narrows it to float before comparing.
     */
    private void onProgressPercentChanged(final double newProgress){
        final float progress = (float) newProgress;
        if (padProgress != progress) {
            padProgress = progress;
            invalidate();
        }
    }

    private void onDurationChanged(final float newProgress) {
        if (padProgress != newProgress) {
            padProgress = newProgress;
            invalidate();
        }
    }
}
