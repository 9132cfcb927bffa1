/*
 * Lays out one row of three text views (beats, BPM and key), found by id once inflation ends.
 * onMeasure measures each view at its natural size and splits the width left over into two equal
 * gaps, which onLayout puts after the first and second views while centring each one vertically.
 * onMeasure also scales the start drawables of the BPM and key views to 70% of the BPM view's
 * height, so their icons match.
 */
package com.evlevan.remixlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.remixlive.R;

public final class SampleDetailsRowLayout extends ViewGroup {
	private TextView beatsTextView;
	private TextView bpmTextView;
	private TextView keyTextview;
	/**
	 * Computed in onMeasure and read in onLayout, so a layout pass must follow a measure pass.
	 */
	private int spaceBetweenLines;

	//CONSTRUCTORS
	public SampleDetailsRowLayout(Context context) {
		this(context, null);
	}

	public SampleDetailsRowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SampleDetailsRowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(21)
	public SampleDetailsRowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

//	INIT
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		beatsTextView = (TextView) findViewById(R.id.sample_beats);
		bpmTextView = (TextView) findViewById(R.id.sample_bpm);
		keyTextview = (TextView) findViewById(R.id.sample_key);
	}

//	MEASURE AND LAYOUT

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes both sizes from the specs whatever their mode, so the row fills exactly what its
		// parent offers.
		final int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

		int widthAvailable = totalWidth;
		widthAvailable -= measureTextView(beatsTextView);
		widthAvailable -= (measureTextView(bpmTextView));
		// Worked example: width 300 with views of 60, 80 and 100 px including margins leaves 60,
		// giving gaps of 30; a negative remainder is clamped to no gap.
		spaceBetweenLines = (widthAvailable - measureTextView(keyTextview)) / 2;
		if (spaceBetweenLines < 0) {
			spaceBetweenLines = 0;
		}

		// Both icons are sized from the BPM view's height, so the key icon matches it even if the
		// key view is taller or shorter.
		measureDetailsDrawable(bpmTextView, bpmTextView.getMeasuredHeight());
		measureDetailsDrawable(keyTextview, bpmTextView.getMeasuredHeight());

		setMeasuredDimension(totalWidth, totalHeight);
	}

	private int measureTextView(TextView textView) {
		final MarginLayoutParams mlp = (MarginLayoutParams) textView.getLayoutParams();
		// Measures with no limit, so each text view takes its natural size; the returned width
		// includes margins for the gap sum.
		textView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.UNSPECIFIED));
		return textView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;
	}

	private int layoutTextView(TextView textView, int leftCoord) {
		final MarginLayoutParams mlp = (MarginLayoutParams) textView.getLayoutParams();
		leftCoord += mlp.leftMargin;
		// Centres the view vertically, then shifts it down by its top margin.
		textView.layout(leftCoord, mlp.topMargin + (getHeight() - textView.getMeasuredHeight()) / 2,
				leftCoord + textView.getMeasuredWidth(), mlp.topMargin + (getHeight() + textView.getMeasuredHeight()) / 2);
		leftCoord += mlp.rightMargin + textView.getMeasuredWidth() + spaceBetweenLines;
		return leftCoord;
	}

	//	DEFAULT LAYOUT PARAMS
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attr) {
		// Makes inflated children carry MarginLayoutParams, which measureTextView and
		// layoutTextView cast to.
		return new MarginLayoutParams(getContext(), attr);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int leftCoord = 0;
		leftCoord = layoutTextView(beatsTextView, leftCoord);
		leftCoord = layoutTextView(bpmTextView, leftCoord);
		layoutTextView(keyTextview, leftCoord);
	}

//DRAWABLE FOR TEXT

	private void measureDetailsDrawable(TextView detailsTV, int heightForDetailsTextViews) {
		Drawable[] drawables = detailsTV.getCompoundDrawablesRelative();
		// Index 0 is the start drawable; views without one are left unchanged.
		Drawable detailsDrawable = drawables[0];
		if (detailsDrawable == null)
			return;
		// Worked example: height 40 gives a 28 px target; a 56x56 icon gets ratio 0.5 and bounds
		// of 28x28.
		float ratio = heightForDetailsTextViews * 0.7f / detailsDrawable.getIntrinsicHeight();
		detailsDrawable.setBounds(0, 0, (int) (detailsDrawable.getIntrinsicWidth() * ratio), (int) (detailsDrawable.getIntrinsicHeight() * ratio));
		// Setting the drawables again makes the text view use the new bounds.
		detailsTV.setCompoundDrawablesRelative(detailsDrawable, drawables[1], drawables[2], drawables[3]);
	}

}
