/*
 * Arranges pad views in a grid of numColsToDisplay columns by numRowsToDisplay rows, filled row by
 * row, with an optional row of vumeters below it, one per column, and draws vertical separator
 * lines between the columns. onMeasure derives the gap sizes and one pad size shared by every pad.
 * onLayout, onDraw and the drag drawable all reuse those fields, so they depend on a prior
 * measure. Pads and vumeters must be added through addPadView and addVumeter, which keep the lists
 * and the child views in step. The grid and spacing setters only store values, which take effect
 * on the next measure.
 */
package com.evlevan.remixlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evlevan.common.widgets.AbstractPadView;
import com.evlevan.remixlive.R;

import java.util.ArrayList;
import java.util.List;

public final class PadsLayout extends ViewGroup {

    public int originX;
    /**
     * Pad-sized image of a light rounded frame with a hole in it, rebuilt on each size change.
     */
    BitmapDrawable dragEditPadDrawable;
    private int numColsToDisplay = 1;
    private int numRowsToDisplay = 1;
    /**
     * Fraction of the smaller side used as the gap, parsed from a string resource.
     */
    private float ratioSpace;
    private boolean useRatioSpace = true;
    /**
     * Pixel gap used instead of the ratio once useRawSpace sets a positive value.
     */
    private int rawAbsoluteSpace = -1;
    private int spaceWidthBetweenPads;
    private int spaceHeightBetweenPads;
    private int padWidth;
    private int padHeight;
    private Paint linePaint;
    private boolean drawLines = true;
    private List<AbstractPadView> pads = new ArrayList<AbstractPadView>();
    private List<RLVumeter> vumeters = new ArrayList<RLVumeter>();
    private boolean isInEditMode = true;

    public PadsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PadsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public PadsLayout(Context context) {
        this(context, null);
    }

    public PadsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // ViewGroups skip onDraw by default, and the separator lines need it.
        setWillNotDraw(false);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // One density unit, so the lines are about 1dp wide.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        linePaint.setColor(0xff526970);
        linePaint.setStyle(Paint.Style.STROKE);

        String ratioSpaceStr = getResources().getString(R.string.ratioSpaceBetweenPads);
        // Throws NumberFormatException if the resource text is not a number.
        ratioSpace = Float.parseFloat(ratioSpaceStr);
    }

    public void setDrawLines(boolean shouldDrawLines) {
        drawLines = shouldDrawLines;
    }

    @Override
    public boolean hasOverlappingRendering() {
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int numPads = pads.size();
        // A raw space of zero or less falls back to the ratio, even after useRawSpace.
        if (rawAbsoluteSpace > 0f && !useRatioSpace) {
            spaceWidthBetweenPads = rawAbsoluteSpace;
            spaceHeightBetweenPads = rawAbsoluteSpace;
        } else {
            // Example: a 1000x600 view with ratio 0.02 gives a 12-pixel vertical gap. With lines
            // drawn, the horizontal gap doubles to 24 to leave room for the line.
            spaceHeightBetweenPads = (int) (Math.min(totalWidth, totalHeight) * ratioSpace + 0.5f);
            spaceWidthBetweenPads = (drawLines) ? 2 * spaceHeightBetweenPads : spaceHeightBetweenPads;
        }

        int heightForVumeter = 0;
        if (vumeters.size() > 0) {
            MarginLayoutParams mlp = (MarginLayoutParams) vumeters.get(0).getLayoutParams();
            // The first vumeter's params height is used for all of them, so it must be a fixed
            // size.
            heightForVumeter = mlp.height;
        }

        // Continuing the example: 4 columns give (1000-3*24)/4 = 232. 3 rows with a 40-pixel
        // vumeter give (600-40-2*12)/3 = 178.67, rounded to 179.
        padWidth = (int) (((float) (totalWidth - spaceWidthBetweenPads * (numColsToDisplay - 1)) / numColsToDisplay) + 0.5f);
        padHeight = (int) (((float) (totalHeight - heightForVumeter - spaceHeightBetweenPads * (numRowsToDisplay - 1)) / numRowsToDisplay) + 0.5f);

        // Clamped so that a view too small for its gaps yields empty pads rather than negative
        // specs.
        padWidth = Math.max(0, padWidth);
        padHeight = Math.max(0, padHeight);


        for (int i = 0; i < numPads; i++) {
            final AbstractPadView abstractPadView = pads.get(i);
            abstractPadView.measure(
                    MeasureSpec.makeMeasureSpec(padWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(padHeight, MeasureSpec.EXACTLY));
        }

        if (vumeters.size() != 0) {
            // Indexes by the column count, so once any vumeter is added there must be at least
            // numColsToDisplay of them.
            for (int i = 0; i < numColsToDisplay; i++) {
                RLVumeter vumeter = vumeters.get(i);
                vumeter.measure(
                        MeasureSpec.makeMeasureSpec(padWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightForVumeter, MeasureSpec.EXACTLY));
            }
        }

        setMeasuredDimension(totalWidth, totalHeight);


    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int numPads = pads.size();

        for (int i = 0; i < numPads; i++) {
            AbstractPadView child = pads.get(i);
            // Row-major placement: with 4 columns, pad 6 goes to column 2, row 1.
            final int col = i % numColsToDisplay;
            final int row = i / numColsToDisplay;

            int left = col * (spaceWidthBetweenPads + child.getMeasuredWidth());
            int top = row * (spaceHeightBetweenPads + child.getMeasuredHeight());
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }

        // Vumeters sit in a row below the pads, one per column
        int vumeterLeft = spaceWidthBetweenPads + padWidth;
        // Starts one vertical gap below the last row of pads.
        int vumeterTop = (spaceHeightBetweenPads + padHeight) * numRowsToDisplay;
        if (vumeters.size() != 0) {
            for (int i = 0; i < numColsToDisplay; i++) {
                RLVumeter vumeter = vumeters.get(i);
                // Vumeter i shares the left edge of pad column i.
                int left = vumeterLeft * i;
                int top = vumeterTop;
                vumeter.layout(left, top, left + vumeter.getMeasuredWidth(), top + vumeter.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs during layout, after measure, so padWidth and padHeight already match the new size.
        computeDragEditPadDrawable();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawLines) {
            float strokeW = linePaint.getStrokeWidth();
            int fullX = 0;
            // Vertical separator lines centered in the space between columns
            for (int x = 0; x < numColsToDisplay - 1; x++) {
                // Advances over the pad plus half of the gap less half the stroke, which centers
                // the line in the gap. The second step adds the rest, so each column advances by
                // padWidth plus the gap. Example: 232-pixel pads, a 24 gap and a 2 stroke put the
                // line at 243 and the next column at 256.
                fullX += padWidth + (int) ((spaceWidthBetweenPads - strokeW) * 0.5f + 0.5f);
                // The lines stop at the bottom of the last pad row and do not reach into the
                // vumeter row.
                canvas.drawLine(fullX, 0f, fullX, ((padHeight) * numRowsToDisplay) + spaceHeightBetweenPads * (numRowsToDisplay - 1), linePaint);
                fullX += (int) ((spaceWidthBetweenPads + strokeW) * 0.5f + 0.5f);
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Gives children margin params, which the cast on the vumeter params in onMeasure relies
        // on.
        return new MarginLayoutParams(getContext(), attrs);
    }

    public int getNumColsToDisplay() {
        return numColsToDisplay;
    }

    public void setNumColsToDisplay(int numColsToDisplay) {
        this.numColsToDisplay = numColsToDisplay;
    }

    public int getNumRowsToDisplay() {
        return numRowsToDisplay;
    }

    public void setNumRowsToDisplay(int numRowsToDisplay) {
        this.numRowsToDisplay = numRowsToDisplay;
    }

    public int getNumPads() {
        return pads.size();
    }

    public int getNumVumeters() {
        return vumeters.size();
    }

    public AbstractPadView getPadAt(int index) {
        return pads.get(index);
    }

    public RLVumeter getVumeterAt(int index) {
        return vumeters.get(index);
    }

    public void addPadView(AbstractPadView padView) {
        // The order of this list is the grid order used by onLayout.
        pads.add(padView);
        addView(padView);
    }

    public void addVumeter(RLVumeter vumeter) {
        vumeters.add(vumeter);
        addView(vumeter);
    }

    private void computeDragEditPadDrawable() {
        // When either size is zero, the previous drawable, if there is one, is kept.
        if (padHeight > 0 && padWidth > 0) {
            Bitmap dragEditPadBitmap = Bitmap.createBitmap(padWidth, padHeight, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(dragEditPadBitmap);

            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            p.setColor(0xffebebeb);

            RectF rect = new RectF(0f, 0f, padWidth, padHeight);
            Path cutoutPath = new Path();
            float verticalBorder = getResources().getDimension(R.dimen.pad_edit_vert_border);
            // The hole spans the middle 60% of the height and is inset horizontally by the
            // pad_edit_vert_border dimension.
            RectF cutout = new RectF(verticalBorder, padHeight * 0.2f, padWidth - verticalBorder, padHeight * 0.8f);
            float radiusCut = cutout.height() * 0.07f;
            float radiusCut2 = cutout.width() * 0.07f;
            // The hole's corner radius is 7% of its shorter side, so it stays in proportion to the
            // hole.
            radiusCut = Math.min(radiusCut, radiusCut2);
            float radius = Math.min(padHeight, padWidth) * 0.07f;
            cutoutPath.addRoundRect(cutout, radiusCut, radiusCut, Path.Direction.CW);

            // DIFFERENCE excludes the hole from drawing, so the rounded rect filled below leaves
            // it transparent.
            canvas.clipPath(cutoutPath, Region.Op.DIFFERENCE);

            canvas.drawRoundRect(rect, radius, radius, p);

            dragEditPadDrawable = new BitmapDrawable(getResources(), dragEditPadBitmap);
            dragEditPadDrawable.setBounds(0, 0, padWidth, padHeight);
        }
    }

    public void useRawSpace(int rawSpaceInPixel) {
        // No layout request follows; the new gap applies on the next measure.
        useRatioSpace = false;
        rawAbsoluteSpace = rawSpaceInPixel;
    }
}
