package com.evlevan.remixlive.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evlevan.common.widgets.PeakView;
import com.evlevan.remixlive.R;

/**
 * Holds the current {@link com.evlevan.common.widgets.PeakView}
 * so that it doesn't flood the activity.
 * Regroups the PeakView to display and {@link ADSRView} to edit an envelop.
 */
public final class WaveformViewGroup extends ViewGroup {

	private PeakView peakView;
	private ADSRView adsrView;
	private BeatgridView beatgridView;

	public WaveformViewGroup(@NonNull Context context) {
		super(context);
	}

	public WaveformViewGroup(@NonNull Context context, @Nullable
			AttributeSet attrs) {
		super(context, attrs);
	}

	public WaveformViewGroup(@NonNull Context context, @Nullable
			AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public WaveformViewGroup(@NonNull Context context, @Nullable
			AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int
			defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children are found once, after inflation. A group built only in code keeps these null,
		// and onMeasure needs R.id.waveform and R.id.adsr_view present.
		peakView = (PeakView)findViewById(R.id.waveform);
		adsrView = (ADSRView)findViewById(R.id.adsr_view);
		beatgridView = (BeatgridView)findViewById(R.id.beatgrid_view);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		// we give our whole size to the ADSR view; the peak view is inset
		// by radiusCircle on every side.
		int widthMeasurespecAdsr = MeasureSpec.makeMeasureSpec(maxWidth,
				MeasureSpec.EXACTLY);
		int heightMeasuredpecAdsr = MeasureSpec.makeMeasureSpec(maxHeight,
				MeasureSpec.EXACTLY);

		adsrView.measure(widthMeasurespecAdsr, heightMeasuredpecAdsr);

		int radiusCircle = adsrView.getRadCircle();

		// the PeakView is shrunk by the circle diameter on each axis.
		int widthMeasureSpecPeak = MeasureSpec.makeMeasureSpec(maxWidth -
				radiusCircle * 2,
				MeasureSpec.EXACTLY);
		int heightMeasuredpecPeak = MeasureSpec.makeMeasureSpec(maxHeight -
				radiusCircle * 2,
				MeasureSpec.EXACTLY);

		// A 400x200 group with radius 10 measures the peak view at 380x180.
		peakView.measure(widthMeasureSpecPeak, heightMeasuredpecPeak);

		// the beatgrid view takes the whole size, padded by the circle radius.
        if (beatgridView != null) {
			// The beatgrid is optional. It gets the ADSR's exact specs, and its padding keeps its
			// content inside the same inset as the peak view.
			beatgridView.setPadding(radiusCircle, radiusCircle, radiusCircle,
					radiusCircle);
            beatgridView.measure(widthMeasurespecAdsr, heightMeasuredpecAdsr);
        }

		// Spec sizes are used whatever the mode, so the group always claims the full size offered.
		setMeasuredDimension(maxWidth, maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// ADSR and beatgrid both fill the group from the origin.
		adsrView.layout(0, 0, adsrView.getMeasuredWidth(), adsrView
				.getMeasuredHeight());

		int radiusCircle = adsrView.getRadCircle();

		// Offsetting by the radius matches the 2*radius shrink in onMeasure, so a 380x180 peak
		// view lands at (10,10)-(390,190), with a radius-wide margin on every side.
		peakView.layout(radiusCircle, radiusCircle, peakView
				.getMeasuredWidth() + radiusCircle, peakView
				.getMeasuredHeight() + radiusCircle);

        if (beatgridView != null) {
            beatgridView.layout(0, 0, beatgridView.getMeasuredWidth(),
					beatgridView.getMeasuredHeight());
        }
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}
}
