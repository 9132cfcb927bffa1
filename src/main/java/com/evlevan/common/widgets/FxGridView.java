/*
 * Draws one cursor circle at a normalized position, filled while the view is activated and
 * outlined otherwise. The two package-private callbacks update that state and ask for a redraw.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The XY pad of an FX: follows the engine's FX_ENABLED (activated state) and FX_PARAM (cursor, y up).
 */
public class FxGridView extends View {

    float cursorX = 0;
    float cursorY = 0;
    private Paint cursorPaint;

    public FxGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setColor(Color.WHITE);
        cursorPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    //-----------------------------------------------------------------ENGINE CALLBACKS
    void fxEnabledListener(int enabled) {
        setActivated(enabled > 0);
        invalidate();
    }

    /**
     * Only the first two values of position are read and size is not used; the drawing treats them
     * as fractions of the view's width and height.
     */
    void positionListener(float[] position, int size) {
        cursorX = position[0];
        cursorY = position[1];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        cursorPaint.setStyle(isActivated() ? Paint.Style.FILL : Paint.Style.STROKE);
        // y is flipped because screen y grows downward: cursorY 0.25 on a 400 px tall view is
        // drawn at y 300. The radius is 5% of the shorter side.
        canvas.drawCircle(cursorX * getWidth(), (1 - cursorY) * getHeight(), Math.min(getWidth(), getHeight()) * 0.05f, cursorPaint);
    }
}
