/*
 * Lays out a color button at its top-left margins and three text views in a row to its right, each
 * vertically centered, with the leftover width shared as equal gaps. The children are looked up by
 * id after inflation, so the layout only works when inflated from XML that contains those ids.
 * onMeasure stores the gap in spaceBetweenLines and onLayout reads it back, so layout depends on a
 * prior measure pass. Both methods start the text row from the same point, derived from the
 * button.
 */
package com.evlevan.remixlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evlevan.remixlive.R;

public final class PadDetailsLayout extends ViewGroup {

	private int spaceBetweenLines;
	private Button colorBtn;
	private TextView beatsTextView;
	private TextView bpmTextView;
	private TextView keyTextview;

	public PadDetailsLayout(Context context) {
		this(context, null);
	}

	public PadDetailsLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PadDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PadDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		colorBtn = (Button) findViewById(R.id.pad_details_color_btn);
		beatsTextView = (TextView) findViewById(R.id.pad_details_beats_tv);
		bpmTextView = (TextView) findViewById(R.id.pad_details_bpm_tv);
		keyTextview = (TextView) findViewById(R.id.pad_details_key_tv);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

		MarginLayoutParams mlp;
		mlp = (MarginLayoutParams) colorBtn.getLayoutParams();

		// The button's layout params width and height are used as exact pixel sizes, so they must
		// be fixed dimensions in XML.
		colorBtn.measure(
				MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY)
		);

		int btnWidth = colorBtn.getBackground().getIntrinsicWidth();

		// The text starts around the midpoint of the color button, minus its end padding
		int spaceUsed = (mlp.width + mlp.leftMargin + btnWidth) / 2 - colorBtn.getPaddingEnd();
		// Example: a params width of 100, left margin 10, background 60 wide and end padding 5
		// give (100+10+60)/2-5 = 80 pixels before the text row.
		int widthAvailable = totalWidth - spaceUsed;

		// Each call measures the view and returns its width plus its horizontal margins.
		widthAvailable -= measureTextView(beatsTextView);
		widthAvailable -= measureTextView(bpmTextView);

		// We divide by 4 so we can have spaces at the beginning and end of the text
		spaceBetweenLines = (widthAvailable - measureTextView(keyTextview)) / 4;
		// Four gaps surround the three texts: one before the first, one between each pair and one
		// after the last. Example: 500 wide, 80 used and texts 100, 80 and 60 give (420-240)/4 =
		// 45. If the texts overflow, the gap is clamped to 0 and the row runs past the right edge.
		if(spaceBetweenLines < 0) spaceBetweenLines = 0;

		// Takes the spec sizes as they are, whatever the mode, so this view never wraps its
		// content.
		setMeasuredDimension(totalWidth, totalHeight);
	}

	private int measureTextView(TextView textView){
		MarginLayoutParams mlp = (MarginLayoutParams) textView.getLayoutParams();

		// Unspecified mode lets the text take its natural size; the params size is only a hint.
		textView.measure(
				MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.UNSPECIFIED)
		);

		return mlp.leftMargin + textView.getMeasuredWidth() + mlp.rightMargin;
	}

	private int layoutTextView(TextView textView, int leftCoord){
		MarginLayoutParams mlp = (MarginLayoutParams) textView.getLayoutParams();

		leftCoord += mlp.leftMargin;

		// Centered in this view's height, then pushed down by the top margin.
		textView.layout(
				leftCoord, mlp.topMargin + (getHeight() - textView.getMeasuredHeight()) / 2,
				leftCoord + textView.getMeasuredWidth(), mlp.topMargin + (getHeight() + textView.getMeasuredHeight()) / 2
		);

		// Returns the left edge for the next view, past this one's right margin plus one gap, so
		// calls can be chained.
		leftCoord += mlp.rightMargin + textView.getMeasuredWidth();
		leftCoord += spaceBetweenLines;

		return leftCoord;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Gives XML children margin params, which the MarginLayoutParams casts in measure and
		// layout rely on.
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final MarginLayoutParams mlp = (MarginLayoutParams) colorBtn.getLayoutParams();
		colorBtn.layout(mlp.leftMargin, mlp.topMargin, mlp.leftMargin + colorBtn.getMeasuredWidth(), mlp.topMargin + colorBtn.getMeasuredHeight());

		int btnWidth = colorBtn.getBackground().getIntrinsicWidth();

		// The text starts around the midpoint of the color button, minus its end padding
		int leftCoord = (colorBtn.getMeasuredWidth() + mlp.leftMargin + btnWidth) / 2 - colorBtn.getPaddingEnd();
		// One gap before the first text, matching the four-gap split in onMeasure. The measured
		// width equals the params width because the button was measured exactly.
		leftCoord += spaceBetweenLines;

		leftCoord = layoutTextView(beatsTextView, leftCoord);
		leftCoord = layoutTextView(bpmTextView, leftCoord);
		layoutTextView(keyTextview, leftCoord);
	}
}
