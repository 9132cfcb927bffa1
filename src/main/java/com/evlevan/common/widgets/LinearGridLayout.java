/*
 * Measures to the full size it is offered and picks the column count whose cells are closest to
 * square. It gives every child that same exact cell size. onLayout places children row by row
 * using numCols and the cell sizes stored by onMeasure, so it relies on a measure pass having run
 * first.
 */
package com.evlevan.common.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a grid of equal cells, with the number of columns that makes the cells the squarest.
 */
public class LinearGridLayout extends ViewGroup {

    private int numCols = 1;
    private int cellWidth;
    private int cellHeight;

    public LinearGridLayout(Context context) {
        this(context, null);
    }

    public LinearGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LinearGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int numChildren = getChildCount();
        double bestRatio = Double.MAX_VALUE;
        // Tries every column count from 1 to the child count and scores the absolute log of cell
        // width over cell height, so 2:1 and 1:2 cells score the same. With 6 children in 600x400,
        // 1 column gives 600x66 cells, 2 give 300x133, and 3 give 200x200 with score 0, which
        // wins.
        for (int cols = 1; cols <= numChildren; cols++) {
            final int rows = (numChildren + cols - 1) / cols;
            final double ratio = Math.abs(Math.log(((double) width / cols) / ((double) height / rows)));
            // The strict comparison keeps the smallest column count on ties.
            if (ratio < bestRatio) {
                bestRatio = ratio;
                numCols = cols;
            }
        }
        // With no children the loop does not run and numCols keeps its last value; the Math.max
        // keeps at least one row so the height division never divides by zero.
        final int numRows = Math.max(1, (numChildren + numCols - 1) / numCols);
        // Integer division leaves the leftover pixels unused at the right and bottom edges.
        cellWidth = width / numCols;
        cellHeight = height / numRows;
        for (int i = 0; i < numChildren; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        // The spec sizes are used whatever their mode, so the view takes everything its parent
        // offers.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0, numChildren = getChildCount(); i < numChildren; i++) {
            final View child = getChildAt(i);
            final int left = (i % numCols) * cellWidth;
            final int top = (i / numCols) * cellHeight;
            child.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
