/*
 * Draws two uppercase labels in one view, stacked vertically or side by side, and shows the
 * selected state by highlighting one label while the other stays in the inactive color.
 * Construction reads the labels and orientation from styled attributes and builds one shared
 * paint. onSizeChanged builds a text layout per label for the current width. onDraw recolors that
 * paint before each label and centers the label on the quarter or three-quarter point of the
 * content area. onDraw reads both layouts, so the view must be sized before its first draw.
 */
package com.evlevan.remixlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evlevan.remixlive.R;

/**
 * Two-label switch that highlights the upper/left text when unselected and the lower/right text when selected.
 */
public final class GridSwitch extends View {

    /**
     * Built in onSizeChanged from upString, so it is null until the view has been sized.
     */
    private Layout upTextLayout;
    /**
     * Both layouts are built with this same paint, so setting its color in onDraw decides the
     * color each label draws with.
     */
    private TextPaint textPaint;
    /**
     * Color of the highlighted label while the view is disabled.
     */
    private int disabledColor;
    /**
     * Color of the label that is not highlighted, whether or not the view is enabled.
     */
    private int inactiveColor;

    private Layout downTextLayout;
    private String upString;
    private String downString;
    /**
     * Only LinearLayout.HORIZONTAL changes placement; any other value stacks the labels
     * vertically.
     */
    int orientation = LinearLayout.VERTICAL;

    public GridSwitch(Context context) {
        this(context, null);
    }

    public GridSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The array is recycled as soon as init returns, so init must read every attribute it
        // needs.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.GridSwitch, defStyleAttr, 0);
        init(a);
        a.recycle();
    }

    /**
     * Forwards defStyleRes to the attribute lookup; View has this four-argument constructor only
     * from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GridSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.GridSwitch, defStyleAttr, defStyleRes);
        init(a);
        a.recycle();
    }

    /**
     * A missing label attribute leaves the string null; checkTextLayoutIfNeeded later treats null
     * as empty text.
     */
    private void init(TypedArray a) {
        upString = a.getString(R.styleable.GridSwitch_topText);
        downString = a.getString(R.styleable.GridSwitch_bottomText);

        if (!TextUtils.isEmpty(upString)) {
            upString = upString.toUpperCase();
        }

        if (!TextUtils.isEmpty(downString)) {
            downString = downString.toUpperCase();
        }

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getResources().getDimension(R.dimen.pad_text_size));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        inactiveColor = ResourcesCompat.getColor(getResources(), R.color.inactiveDarkerColor, null);
        disabledColor = ResourcesCompat.getColor(getResources(), R.color.disable_grid_record, null);

        // Keeps the field's VERTICAL default when the attribute is absent.
        orientation = a.getInt(R.styleable.GridSwitch_orientation, orientation);
    }

    /**
     * Simple single-line text gets a BoringLayout exactly as wide as the text, reused through
     * replaceOrMake when the old layout is already one. Other text gets a StaticLayout as wide as
     * the view, centered inside it. Both ellipsize at the end past the view width. onDraw uses
     * getWidth() from either layout to center the label.
     */
    private Layout checkTextLayoutIfNeeded(String text, Layout reusedLayout) {
        if (text == null) {
            text = "";
        }
        BoringLayout.Metrics metrics = BoringLayout.isBoring(text, textPaint);

        return metrics != null ? (reusedLayout != null && reusedLayout instanceof BoringLayout ?
                ((BoringLayout) reusedLayout).replaceOrMake(text, textPaint, metrics.width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1f,
                        metrics, true, TextUtils.TruncateAt.END, getWidth()) :
                BoringLayout.make(text, textPaint, metrics.width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1f,
                        metrics, true, TextUtils.TruncateAt.END, getWidth())) :
                new StaticLayout(text, 0, text.length(), textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1f, true,
                        TextUtils.TruncateAt.END, getWidth());
    }

    /**
     * Layouts depend on getWidth(), so they are rebuilt on every size change; the labels
     * themselves are set only in init.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        upTextLayout = checkTextLayoutIfNeeded(upString, upTextLayout);
        downTextLayout = checkTextLayoutIfNeeded(downString, downTextLayout);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int paddingStart = getPaddingLeft();
        final int paddingEnd = getPaddingRight();
        // Content box inside the padding; labels are placed at fractions of it.
        final int contentHeight = (getHeight() - paddingTop - paddingBottom);
        final int contentWidth = getWidth() - paddingStart - paddingEnd;
        // Both start inactive and exactly one is promoted. For example, selected and disabled
        // gives the down label disabledColor and the up label inactiveColor.
        int upcolor = inactiveColor;
        int downcolor = inactiveColor;
        if (isSelected()) { //  selected
            if (isEnabled()) {
                downcolor = Color.WHITE;
            } else {
                downcolor = disabledColor;
            }
        } else {
            if (isEnabled()) {
                upcolor = Color.WHITE;
            } else {
                upcolor = disabledColor;
            }
        }

        textPaint.setColor(upcolor);
        // save/restore keeps each translate limited to one label.
        canvas.save();
        if (orientation == LinearLayout.HORIZONTAL) {
            // Horizontal: label center at 25% of content width, vertically centered. With no
            // padding, width 200 and a label 40 wide, x = 50 - 20 = 30.
            canvas.translate(getPaddingStart() + contentWidth * .25f - upTextLayout.getWidth() * .5f,
                    getPaddingTop() + (contentHeight - upTextLayout.getHeight()) * .5f);
        } else {
            // Vertical: centered across the full width, with its center at 25% of content height.
            canvas.translate((getWidth() - upTextLayout.getWidth()) * .5f,
                    getPaddingTop() + contentHeight * .25f - upTextLayout.getHeight() * .5f);
        }
        upTextLayout.draw(canvas);
        canvas.restore();

        textPaint.setColor(downcolor);
        canvas.save();
        if (orientation == LinearLayout.HORIZONTAL) {
            // Mirrors the up label, with its center at 75% of the content width.
            canvas.translate(getPaddingStart() + contentWidth * .75f - downTextLayout.getWidth() * .5f,
                    getPaddingTop() + (contentHeight - downTextLayout.getHeight()) * .5f);
        } else {
            // Vertical: label center at 75% of content height.
            canvas.translate((getWidth() - downTextLayout.getWidth()) * .5f,
                    getPaddingTop() + contentHeight * .75f - downTextLayout.getHeight() * .5f);
        }
        downTextLayout.draw(canvas);
        canvas.restore();

    }
}
