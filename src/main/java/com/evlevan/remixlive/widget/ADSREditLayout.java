/*
 * Lays out a fixed set of child views found by id after inflation. A waveform box sits on top.
 * Below it is a row of envelope buttons, or start/end buttons, followed by a more button, and
 * under that a row of minus, plus, reset and a description view. onMeasure derives the waveform
 * height and the horizontal and vertical gaps and stores them in fields. onLayout then reads those
 * fields to place children left to right and top to bottom, and onDraw reads them to draw a
 * separator between the two button rows. toggleEndStart swaps which top-row buttons are visible
 * and requests a new layout pass.
 */
package com.evlevan.remixlive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.remixlive.R;

public final class ADSREditLayout extends ViewGroup {

	private View waveformVBox;

	private View attackBtn;
	private View decayBtn;
	private View sustainBtn;
	private View releaseBtn;

	private View startBtn;
	private View endBtn;
	private View descTv;

	private View minusBtn;
	private View plusBtn;
	private View resetBtn;
	private View moreBtn;

	/**
	 * Vertical gap set by onMeasure: the leftover height split in three, used above the waveform,
	 * below it, and between the two button rows.
	 */
	private int spaceBetweenLines;
	private int spaceBetweenBtns;
	private int spaceBetweenBtnsAndValue;
	private int spaceBetweenStartEndBtns;

	/**
	 * False shows attack, decay, sustain and release; true shows start and end instead. Only
	 * toggleEndStart flips it.
	 */
	private boolean displayEndStart = false;

	/**
	 * Pixel inset of the separator line from both the left and right edges.
	 */
	private int separatorEditMargin;

	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);


	public ADSREditLayout(Context context) {
		this(context, null);
	}

	public ADSREditLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ADSREditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public ADSREditLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// ViewGroups skip onDraw by default; without this the separator line would never be drawn.
		setWillNotDraw(false);
		linePaint.setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.separatorColor, null));
		// One density unit gives a line one dp thick on any screen.
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
		separatorEditMargin = getResources().getDimensionPixelSize(R.dimen.separator_edit_margin);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Every id must exist in the inflated XML, because onMeasure and onLayout dereference
		// these fields without null checks.
		waveformVBox = findViewById(R.id.waveform_view_group);
		attackBtn = findViewById(R.id.attack_btn);
		decayBtn = findViewById(R.id.decay_btn);
		sustainBtn = findViewById(R.id.sustain_btn);
		releaseBtn = findViewById(R.id.release_btn);
		startBtn = findViewById(R.id.start_btn);
		endBtn = findViewById(R.id.end_btn);
		minusBtn = findViewById(R.id.minus_btn);
		plusBtn = findViewById(R.id.plus_btn);
		resetBtn = findViewById(R.id.reset_btn);
		moreBtn = findViewById(R.id.more_btn);
		descTv = findViewById(R.id.adsr_desc);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int realWidth = suggestedWidth - getPaddingRight() - getPaddingLeft();
		final int realHeight = suggestedHeight - getPaddingTop() - getPaddingBottom();

		//calcul waveform height depending on button height
		MarginLayoutParams attackBtnLP = (MarginLayoutParams) attackBtn.getLayoutParams();
		// Buttons take their size straight from the layout params, so the XML must give attack_btn
		// an exact pixel width and height; that same size is then forced on the other buttons.
		final int btnHeight = attackBtnLP.height;
		final int btnWidth = attackBtnLP.width;

        // Two rows of buttons sit under the waveform.
        int spaceUsedByBtns = btnHeight * 2;
		int waveformHeight = realHeight - spaceUsedByBtns;
		int waveformMaxHeight = getResources().getDimensionPixelSize(R.dimen.max_wave_size);
        // The waveform gets whatever height is left, clamped to zero and max_wave_size. For
        // example, realHeight 600 and btnHeight 80 give 440, cut to 300 if the max is 300.
        if (waveformHeight < 0) {
            Log.w("Layout", "Wave cannot have a correct height");
            waveformHeight = 0;
        } else if (waveformHeight > waveformMaxHeight) {
            waveformHeight = waveformMaxHeight;
        }
		MarginLayoutParams vboxLP = (MarginLayoutParams) waveformVBox.getLayoutParams();

        // Continuing the example with 10px vbox margins: 600 - (10 + 300 + 10 + 160) = 120, so
        // each of the three vertical gaps is 40. A negative remainder collapses all gaps to zero.
        int remainingHeight = realHeight - (vboxLP.topMargin + waveformHeight + vboxLP.bottomMargin + spaceUsedByBtns);

        if (remainingHeight < 0) {
            spaceBetweenLines = 0;
        } else {
            spaceBetweenLines = remainingHeight / 3;
        }

		MarginLayoutParams descLP = (MarginLayoutParams) descTv.getLayoutParams();
		int descWidth = descLP.width;

		int waveformWidth = realWidth;
		waveformVBox.measure(MeasureSpec.makeMeasureSpec(waveformWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(waveformHeight, MeasureSpec.EXACTLY));


		// Five views share the top row (four envelope buttons plus more) with four gaps. For
		// example, width 500 and btnWidth 80 give (500 - 400) / 4 = 25.
		spaceBetweenBtns = (realWidth - (btnWidth * 5)) / 4;
		// The bottom row holds three buttons plus the description, with three gaps between them.
		spaceBetweenBtnsAndValue = (realWidth - (btnWidth * 3 + descWidth)) / 3;

		// Start and end split the width left after the more button. The gap below is the remainder
		// of that halving (0 or 1) halved again, so integer division yields 0. For example, 501 -
		// 80 = 421 gives width 210, and (421 - 420) / 2 = 0.
		int startEndWidth = (realWidth - btnWidth) / 2;
		spaceBetweenStartEndBtns = (realWidth - btnWidth - startEndWidth * 2) / 2;
		final int btnStartEndMS = MeasureSpec.makeMeasureSpec(startEndWidth, MeasureSpec.EXACTLY);

		final int btnWidthMS = MeasureSpec.makeMeasureSpec(btnWidth, MeasureSpec.EXACTLY);
		final int btnHeightMS = MeasureSpec.makeMeasureSpec(btnHeight, MeasureSpec.EXACTLY);

		// Every child is measured, hidden ones included, so measured sizes stay valid for
		// whichever set onLayout places.
		attackBtn.measure(btnWidthMS, btnHeightMS);
		decayBtn.measure(btnWidthMS, btnHeightMS);
		sustainBtn.measure(btnWidthMS, btnHeightMS);
		releaseBtn.measure(btnWidthMS, btnHeightMS);
		startBtn.measure(btnStartEndMS, btnHeightMS);
		endBtn.measure(btnStartEndMS, btnHeightMS);
		resetBtn.measure(btnWidthMS, btnHeightMS);
		moreBtn.measure(btnWidthMS, btnHeightMS);
		minusBtn.measure(btnWidthMS, btnHeightMS);
		plusBtn.measure(btnWidthMS, btnHeightMS);
		descTv.measure(MeasureSpec.makeMeasureSpec(descWidth, MeasureSpec.EXACTLY), btnHeightMS);

		// The spec sizes are taken as is, whatever the spec mode.
		setMeasuredDimension(suggestedWidth, suggestedHeight);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Children inflated from XML get margin params, which the casts in onMeasure and onLayout
		// rely on.
		return new MarginLayoutParams(getContext(), attrs);
	}

	/**
	 * Switches the top row between the envelope buttons and start/end. requestLayout triggers a
	 * new onLayout, which branches on the same flag.
	 */
	public void toggleEndStart() {
		displayEndStart = !displayEndStart;

		if (displayEndStart) {
			endBtn.setVisibility(View.VISIBLE);
			startBtn.setVisibility(View.VISIBLE);
			attackBtn.setVisibility(View.GONE);
			decayBtn.setVisibility(View.GONE);
			sustainBtn.setVisibility(View.GONE);
			releaseBtn.setVisibility(View.GONE);
		} else {
			endBtn.setVisibility(View.GONE);
			startBtn.setVisibility(View.GONE);
			attackBtn.setVisibility(View.VISIBLE);
			decayBtn.setVisibility(View.VISIBLE);
			sustainBtn.setVisibility(View.VISIBLE);
			releaseBtn.setVisibility(View.VISIBLE);
		}

		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = getWidth();

		final ViewGroup.MarginLayoutParams waveformVBoxLP = ((MarginLayoutParams) waveformVBox.getLayoutParams());
        // Layout starts one vertical gap below the top edge.
        int currentY = spaceBetweenLines;
		waveformVBox.layout(waveformVBoxLP.leftMargin, currentY + waveformVBoxLP.topMargin, waveformVBoxLP.leftMargin + waveformVBox.getMeasuredWidth(), currentY + waveformVBoxLP.topMargin + waveformVBox.getMeasuredHeight());

        // Moves past the waveform, its margins and a second gap to reach the top of the first
        // button row.
        currentY += waveformVBoxLP.topMargin + waveformVBox.getMeasuredHeight() + waveformVBoxLP.bottomMargin + spaceBetweenLines;
		MarginLayoutParams attackBtnLP = (MarginLayoutParams) attackBtn.getLayoutParams();
		currentY += attackBtnLP.topMargin;

		//always align buttons on the left side
		int currentX = attackBtnLP.leftMargin;

		// Each button is placed at currentX. currentX then advances by the button's width, its
		// right margin, the shared gap and the next button's left margin.
		if (!displayEndStart) {
			attackBtn.layout(currentX, currentY, currentX + attackBtn.getMeasuredWidth(), currentY + attackBtn.getMeasuredHeight());
			currentX += (attackBtnLP.rightMargin + attackBtn.getMeasuredWidth()) + spaceBetweenBtns;
			MarginLayoutParams decayBtnLp = (MarginLayoutParams) decayBtn.getLayoutParams();
			currentX += decayBtnLp.leftMargin;
			decayBtn.layout(currentX, currentY, currentX + decayBtn.getMeasuredWidth(), currentY + decayBtn.getMeasuredHeight());
			currentX += (decayBtnLp.rightMargin + decayBtn.getMeasuredWidth()) + spaceBetweenBtns;
			MarginLayoutParams susBtnLP = (MarginLayoutParams) sustainBtn.getLayoutParams();
			currentX += susBtnLP.leftMargin;
			sustainBtn.layout(currentX, currentY, currentX + sustainBtn.getMeasuredWidth(), currentY + sustainBtn.getMeasuredHeight());
			currentX += (susBtnLP.rightMargin + sustainBtn.getMeasuredWidth()) + spaceBetweenBtns;
			MarginLayoutParams releaseBtnLP = (MarginLayoutParams) releaseBtn.getLayoutParams();
			currentX += releaseBtnLP.leftMargin;
			releaseBtn.layout(currentX, currentY, currentX + releaseBtn.getMeasuredWidth(), currentY + releaseBtn.getMeasuredHeight());
			currentX += (releaseBtnLP.rightMargin + releaseBtn.getMeasuredWidth()) + spaceBetweenBtns;
		} else {
			// In start/end mode the two wider buttons take the place of the four envelope buttons.
			startBtn.layout(currentX, currentY, currentX + startBtn.getMeasuredWidth(), currentY + startBtn.getMeasuredHeight());
			currentX += (attackBtnLP.rightMargin + startBtn.getMeasuredWidth()) + spaceBetweenStartEndBtns;
			MarginLayoutParams endBtnLp = (MarginLayoutParams) endBtn.getLayoutParams();
			currentX += endBtnLp.leftMargin;
			endBtn.layout(currentX, currentY, currentX + endBtn.getMeasuredWidth(), currentY + endBtn.getMeasuredHeight());
			currentX += (endBtnLp.rightMargin + endBtn.getMeasuredWidth()) + spaceBetweenStartEndBtns;
		}

		// The more button ends the top row in both modes, placed wherever the previous branch left
		// currentX.
		MarginLayoutParams moreBtnLp = (MarginLayoutParams) moreBtn.getLayoutParams();
		currentX += moreBtnLp.leftMargin;
		moreBtn.layout(currentX, currentY, currentX + moreBtn.getMeasuredWidth(), currentY + moreBtn.getMeasuredHeight());
		// The release button's measured height stands for the row height even when it is gone,
		// which holds because onMeasure measures it on every pass.
		currentY += releaseBtn.getMeasuredHeight() + moreBtnLp.bottomMargin;

		MarginLayoutParams minusBtnLp = (MarginLayoutParams) minusBtn.getLayoutParams();
		currentY += minusBtnLp.topMargin + spaceBetweenLines;

		// The bottom row restarts at its left margin, one vertical gap below the first row.
		currentX = minusBtnLp.leftMargin;
		minusBtn.layout(currentX, currentY, currentX + minusBtn.getMeasuredWidth(), currentY + minusBtn.getMeasuredHeight());
		currentX += (minusBtnLp.rightMargin + minusBtn.getMeasuredWidth()) + spaceBetweenBtnsAndValue;
		MarginLayoutParams plusBtnLP = (MarginLayoutParams) plusBtn.getLayoutParams();
		currentX += plusBtnLP.leftMargin;
		plusBtn.layout(currentX, currentY, currentX + plusBtn.getMeasuredWidth(), currentY + plusBtn.getMeasuredHeight());
		currentX += (plusBtnLP.rightMargin + plusBtn.getMeasuredWidth()) + spaceBetweenBtnsAndValue;
		MarginLayoutParams resetBtnLP = (MarginLayoutParams) resetBtn.getLayoutParams();
		currentX += resetBtnLP.leftMargin;
		resetBtn.layout(currentX, currentY, currentX + resetBtn.getMeasuredWidth(), currentY + resetBtn.getMeasuredHeight());
		currentX += (resetBtnLP.rightMargin + resetBtn.getMeasuredWidth()) + spaceBetweenBtnsAndValue;
		MarginLayoutParams descTvLP = (MarginLayoutParams) descTv.getLayoutParams();
		currentX += descTvLP.leftMargin;
		descTv.layout(currentX, currentY, currentX + descTv.getMeasuredWidth(), currentY + descTv.getMeasuredHeight());
	}

	public boolean isDisplayingEndStart() {
		return displayEndStart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//draw a separator line between the two rows of buttons
        final float underY = attackBtn.getBottom() + spaceBetweenLines / 2;
		// The line sits halfway through the gap below the first button row, using attackBtn's
		// bottom as that row's lower edge, and is inset by separatorEditMargin on each side.
		canvas.drawLine(separatorEditMargin, underY, getWidth() - separatorEditMargin, underY, linePaint);


	}
}
