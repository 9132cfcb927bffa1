/*
 * Lays out the sequence views in a single horizontal row of fixed height, with the spacing from
 * the sequenceSpacing attribute between them. Children with WRAP_CONTENT width share the inner
 * width equally. A child with MATCH_PARENT width takes the whole inner width and becomes the
 * expanded child; onLayout puts it at the left padding and pushes its neighbors outside the
 * visible area. measureSequences repeats the child measuring for any given width, and
 * getSequenceByPlayerIndex finds a child by the row and column tags it carries.
 */
package com.evlevan.drumlive.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.nativeInterface.RLPlayer;

public final class DrumliveSequenceBarLayout extends ViewGroup {

	private int spaceBetweenSequenceViews = 0;
	/**
	 * Index of the child measured with MATCH_PARENT, or -1 when there is none. onMeasure sets it
	 * and onLayout reads it; if several children match the parent, the last one wins.
	 */
	private int currentChildIndexExpanded = -1;
	
	public DrumliveSequenceBarLayout(Context context) {
		this(context, null);
	}

	public DrumliveSequenceBarLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrumliveSequenceBarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DrumliveSequenceBarLayout,
				defStyle, 0);
		init(array);
		array.recycle();
	}

	private void init(TypedArray array) {
		spaceBetweenSequenceViews = array.getDimensionPixelSize(R.styleable.DrumliveSequenceBarLayout_sequenceSpacing, spaceBetweenSequenceViews);
		// getLayoutTransition() returns a transition only if one was already set on this group,
		// for example through animateLayoutChanges, so the layout needs one before this runs.
		// Enabling CHANGING animates children when their sizes change.
		getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		currentChildIndexExpanded = -1;
        int childCount = getChildCount();
        
        // The bar height is fixed: DrumliveSequenceMiniView's required dp times the screen
        // density, rounded by adding 0.5 before truncating. The height spec and vertical padding
        // are not used.
        int heightBar = (int) ((DrumliveSequenceMiniView.heightRequiredInDp() * getResources().getDisplayMetrics().density) + 0.5f);

		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		
		// Equal share for each child after spacing and padding; it needs at least one child
		// because it divides by childCount. Example: width 1000, padding 20 on each side, spacing
		// 10, 4 children gives (1000 - 30 - 40) / 4 = 232.
		final int widthForChildren = (widthSize - spaceBetweenSequenceViews * (childCount - 1) - paddingLeft - paddingRight) / childCount;

        for(int childIndex = 0; childIndex < childCount; childIndex++){
        	final View child = getChildAt(childIndex);
        	final ViewGroup.LayoutParams lp = child.getLayoutParams();
        	final int childWidthSpecMode;
        	final int childWidthSize;
        	if(lp.width == LayoutParams.WRAP_CONTENT){
        		childWidthSpecMode = MeasureSpec.EXACTLY;
        		childWidthSize = widthForChildren;
        	} else

            if(lp.width == LayoutParams.MATCH_PARENT){
            	currentChildIndexExpanded = childIndex;
        		childWidthSpecMode = MeasureSpec.EXACTLY;
        		childWidthSize = widthSize - paddingLeft - paddingRight;
        	} else {
        		childWidthSpecMode = MeasureSpec.EXACTLY;
        		childWidthSize = lp.width;
        	}
        	final int heightSpecMode = MeasureSpec.EXACTLY;
        	final int heightSize = heightBar;

        	final int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidthSize, childWidthSpecMode);
        	final int childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, heightSpecMode);
        	child.measure(childWidthSpec, childHeightSpec);
            // Every child must be a DrumliveSequenceMiniView. Each child is given both the full
            // inner width and the equal share, whatever its own layout params.
            DrumliveSequenceMiniView sequenceMiniView = (DrumliveSequenceMiniView) child;
            sequenceMiniView.setLayoutResizeableWidthes(widthSize - getPaddingLeft() - getPaddingRight(), widthForChildren);
        }
        
		setMeasuredDimension(widthSize, heightBar);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();

		int curXOffset = paddingLeft;
		int curYOffset = paddingTop;

		final int childCount = getChildCount();
		// Layout with an expanded child: it and the children after it are placed left to right
		// starting at the left padding, so those after it fall beyond the right edge. The children
		// before it are placed right to left, the first one ending exactly at the left padding
		// with no gap, so they sit left of the visible area. Example: expanded index 2 at 960 wide
		// with padding 20 puts child 2 at 20 to 980, child 3 from 990, and child 1 ending at 20.
		if(currentChildIndexExpanded >= 0){
			//first lay the expanded view next, since the expanded view is drawn on the screen, it's the only one visible
			for(int childIndex = currentChildIndexExpanded; childIndex < childCount; childIndex++){
				final View child = getChildAt(childIndex);
				child.layout(curXOffset, curYOffset, curXOffset + child.getMeasuredWidth(), curYOffset + child.getMeasuredHeight());
				curXOffset += spaceBetweenSequenceViews + child.getMeasuredWidth();
			}

			curXOffset = paddingLeft;
			//then layout other views, they can be set offscreen, we don't care
			for(int childIndex = currentChildIndexExpanded-1; childIndex >= 0 ; childIndex--){
				final View child = getChildAt(childIndex);
				child.layout(curXOffset - child.getMeasuredWidth(), curYOffset, curXOffset ,  curYOffset+ child.getMeasuredHeight());
				curXOffset -= spaceBetweenSequenceViews + child.getMeasuredWidth();
			}
		} else {
			//just lay them all
			for(int childIndex = 0; childIndex < childCount; childIndex++){
				final View child = getChildAt(childIndex);
				child.layout(curXOffset, curYOffset, curXOffset + child.getMeasuredWidth(), curYOffset + child.getMeasuredHeight());
				curXOffset += spaceBetweenSequenceViews + child.getMeasuredWidth();
			}
		}
	}


    /**
     * Measures the children as onMeasure does but for a caller-given width. It leaves
     * currentChildIndexExpanded, this group's own measured size and the children's resizeable
     * widths untouched. Like onMeasure, it needs at least one child.
     */
    public void measureSequences(int widthSize) {
        int childCount = getChildCount();

        int heightBar = (int) ((DrumliveSequenceMiniView.heightRequiredInDp() * getResources().getDisplayMetrics().density) + 0.5f);

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        final int widthForChildren = (widthSize - spaceBetweenSequenceViews * (childCount - 1) - paddingLeft - paddingRight) / childCount;

        for(int childIndex = 0; childIndex < childCount; childIndex++){
            final View child = getChildAt(childIndex);
            final ViewGroup.LayoutParams lp = child.getLayoutParams();
            final int childWidthSpecMode;
            final int childWidthSize;
            if(lp.width == LayoutParams.WRAP_CONTENT){
                childWidthSpecMode = MeasureSpec.EXACTLY;
                childWidthSize = widthForChildren;
            } else

            if(lp.width == LayoutParams.MATCH_PARENT){
                childWidthSpecMode = MeasureSpec.EXACTLY;
                childWidthSize = widthSize - paddingLeft - paddingRight;
            } else {
                childWidthSpecMode = MeasureSpec.EXACTLY;
                childWidthSize = lp.width;
            }
            final int heightSpecMode = MeasureSpec.EXACTLY;
            final int heightSize = heightBar;

            final int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidthSize, childWidthSpecMode);
            final int childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, heightSpecMode);
            child.measure(childWidthSpec, childHeightSpec);
        }
    }

	public int getCurrentChildIndexExpanded() {
		return currentChildIndexExpanded;
	}

    /**
     * Linear scan that rebuilds each child's player index from its row and column tags with bar
     * index 0, returning the first match or null. Every child must carry both tags, since the int
     * casts unbox them.
     */
    public DrumliveSequenceMiniView getSequenceByPlayerIndex(int playerIndex) {
        int childCount = getChildCount();
        for (int pos = 0; pos < childCount; pos++) {
            DrumliveSequenceMiniView seq = (DrumliveSequenceMiniView) getChildAt(pos);
            int row = (int) seq.getTag(com.evlevan.beatsnap.R.id.row_tag);
            int col = (int) seq.getTag(com.evlevan.beatsnap.R.id.colum_tag);

            int currentPlayerIndex = RLPlayer.playerIndex(0, col, row);
            if(currentPlayerIndex == playerIndex){
                return seq;
            }
        }
        return null;
    }
}
