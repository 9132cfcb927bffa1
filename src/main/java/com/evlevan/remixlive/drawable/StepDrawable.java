/*
 * Draws a sequencer step as a thin horizontal bar centred in the bounds, filled first in the
 * inactive or wait-off colour and then overdrawn in white up to the current step progress.
 * onBoundsChange derives the bar rectangle and arrow path from the bounds, so setStepProgress,
 * which sizes its clip from that bar, gives a meaningful result only after bounds are set. The
 * wait-off drawable state swaps the base colour, and the mode picks whether end markers and an
 * arrow are added.
 */
package com.evlevan.remixlive.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.StateSet;

import com.evlevan.remixlive.R;

/**
 * Drawable to help display active steps in the sequencer grid
 */
public final class StepDrawable extends Drawable {
	private int mode = 1;//1 plain rect with vertical lines, 2 plain rect only, 3 plain rect with vertical lines and arrow

	private Paint linePaint;
	private int strokeSize, inactiveColor, activeColor, waitOffColor;
	private Rect inactiveRect, currentStepRect;

	private Path arrowPath = new Path();

	private boolean isWaitOff;

	private int marginForVertLine;

	private int alpha = 255;

	public StepDrawable(Context context) {
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		isWaitOff = false;
		linePaint.setStyle(Paint.Style.FILL);
		strokeSize = context.getResources().getDimensionPixelSize(R.dimen.clock_stroke);
		linePaint.setStrokeWidth(strokeSize);
		inactiveColor = ResourcesCompat.getColor(context.getResources(), R.color.inactivePadStepColor, context.getTheme());//off color from resources
		// One density unit plus the stroke width, rounded, e.g. density 2 and stroke 4 give (int)
		// 6.5 = 6 px of inset on each side for the end markers.
		marginForVertLine = (int) (context.getResources().getDisplayMetrics().density + linePaint.getStrokeWidth() + 0.5f);
		activeColor = Color.WHITE;
		currentStepRect = new Rect();
		inactiveRect = new Rect();
	}

	@Override
	public void draw(Canvas canvas) {
		if (isWaitOff) {
			linePaint.setColor(waitOffColor);
		} else {
			linePaint.setColor(inactiveColor);
		}
		// setColor resets the paint alpha to the colour's own alpha, so this scaling does not
		// compound across draws; e.g. an opaque colour with drawable alpha 128 is drawn at 128.
		linePaint.setAlpha(linePaint.getAlpha() * alpha / 255);
		float offset = 0;
		if (mode == 3) {
			// Mode 3 shortens the bar by 15% of its width so the arrow takes its place at the
			// right end, e.g. a 100 px bar stops 15 px early.
			offset = inactiveRect.width() * 0.15f;
		}

		canvas.drawRect(inactiveRect.left, inactiveRect.top, inactiveRect.right - offset, inactiveRect.bottom, linePaint);
		if (mode != 2) {
			linePaint.setStyle(Paint.Style.STROKE);
			// Half a stroke inset keeps each end marker's full line width inside the bounds
			// instead of half of it being cut off at the edge.
			float markerInset = linePaint.getStrokeWidth() * 0.5f;
			canvas.drawLine(getBounds().left + markerInset, getBounds().top, getBounds().left + markerInset, getBounds().bottom, linePaint);
			canvas.drawLine(getBounds().right - markerInset, getBounds().top, getBounds().right - markerInset, getBounds().bottom, linePaint);
			linePaint.setStyle(Paint.Style.FILL);

			if (mode == 3) {
				canvas.drawPath(arrowPath, linePaint);
			}
			linePaint.setStyle(Paint.Style.FILL);
		}
		linePaint.setColor(activeColor);
		linePaint.setAlpha(linePaint.getAlpha() * alpha / 255);
		canvas.save();
		// The clip limits the white overdraw to the progress region, so one full-size bar and
		// arrow become a partial fill.
		canvas.clipRect(currentStepRect);
		canvas.drawRect(inactiveRect.left, inactiveRect.top, inactiveRect.right - offset, inactiveRect.bottom, linePaint);

		if (mode == 3) {
			canvas.drawPath(arrowPath, linePaint);
		}
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		linePaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// Arrow depth is 15% of the bounds width, rounded, matching the shortening applied to the
		// bar in draw.
		final int arrowHeight = (int) (bounds.width() * 0.15f + 0.5f);
		// Centres a bar strokeSize tall vertically, e.g. height 40 and stroke 4 give top+18 to
		// top+22.
		inactiveRect.set(bounds.left + marginForVertLine, bounds.top + ((bounds.height() - strokeSize) >> 1),
				 bounds.right - marginForVertLine, bounds.top + ((bounds.height() + strokeSize) >> 1));

		//init arrow path.
		arrowPath.reset();
		// The triangle has its flat side at right - arrowHeight - margin spanning the full height
		// and its tip at right - margin, half way down.
		arrowPath.moveTo(bounds.right - arrowHeight - marginForVertLine, bounds.top + (bounds.height() >> 1));
		arrowPath.lineTo(bounds.right - arrowHeight - marginForVertLine, bounds.top);
		arrowPath.lineTo(bounds.right - marginForVertLine, bounds.top + (bounds.height() >> 1));
		arrowPath.lineTo(bounds.right - arrowHeight - marginForVertLine, bounds.bottom);
		arrowPath.close();
	}

	public void setStepProgress(double stepProgress) {
		// The clip spans the full bounds height so the arrow is covered too; e.g. bar left 6,
		// width 88 and progress 0.5 give right = (int) (6 + 44 + 0.5) = 50.
		currentStepRect.set(inactiveRect.left, getBounds().top, (int) (inactiveRect.left + (inactiveRect.width() * stepProgress) + 0.5),
				getBounds().bottom);
		invalidateSelf();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		super.onStateChange(state);
		final boolean oldWaitOff = isWaitOff;
		isWaitOff = StateSet.stateSetMatches(new int[]{R.attr.state_wait_off}, state);
		// Returning true when the wait-off flag flipped tells the framework to redraw with the
		// other base colour.
		return super.onStateChange(state) || (isWaitOff != oldWaitOff);
	}

	public void setMode(int mode) {
		if (mode != this.mode) {
			this.mode = mode;
			invalidateSelf();
		}
	}

	public void setWaitOffColor(int waitOffColor) {
		this.waitOffColor = waitOffColor;
		invalidateSelf();
	}
}
