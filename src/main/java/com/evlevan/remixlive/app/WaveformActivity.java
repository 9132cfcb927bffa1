/*
 * Finds the live PadController whose pad matches the passed info, then routes every edit through
 * an ADSRController. It takes touches on the ADSRView and taps on the parameter, minus, plus and
 * reset buttons, then reports back here, where values go to padController. Pad changes return
 * through onPadChanged to redraw the views. The waveform is fetched from the engine each time the
 * peak view's size changes. Listeners are registered in onStart and removed in onStop, so nothing
 * is notified while the screen is stopped.
 */
package com.evlevan.remixlive.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.widgets.PeakView;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.ADSRController;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.widget.ADSRView;
import com.evlevan.remixlive.widget.BeatgridView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Set;

/**
 * The waveform of a pad's whole sample with its envelope, start/end and cut points to edit (extra pad_info_key: the
 * pad's PadWrapperInfo), opened from the quick edit panel with the shared element "peaks"
 */
public class WaveformActivity extends AppCompatActivity implements PadController.PadChangedListener, ADSRController.ADSRCurrentParamChangeListener {

	// in ADSRController.ADSRType order
	private static final int[] PARAM_BTN_IDS = {R.id.attack_btn, R.id.decay_btn, R.id.sustain_btn, R.id.release_btn, R.id.start_btn, R.id.end_btn, R.id.cut_start_btn, R.id.cut_end_btn};

	private PadController padController;
	private ADSRController adsrController;
	private PeakView peakView;
	private ADSRView adsrView;
	private BeatgridView beatgridView;
	private TextView adsrValue;
	/**
	 * Sized from PARAM_BTN_IDS; the loop in onCreate indexes ADSRType.values() with the same
	 * index, so the enum needs at least that many constants.
	 */
	private View[] paramBtns = new View[PARAM_BTN_IDS.length];
	/**
	 * US symbols force a dot separator whatever the device locale; for example 0.5 formats as
	 * "0.50".
	 */
	private DecimalFormat adsrFloatFormatter = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));

	//--------------------------------------------------------------------------------------------------------------LIFECYCLE

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolved before any view setup, because setGridType and the listeners below read it.
		padController = findPadController((PadWrapperInfo) getIntent().getParcelableExtra("pad_info_key"));
		setContentView(R.layout.activity_waveform);

		peakView = (PeakView) findViewById(R.id.waveform);
		beatgridView = (BeatgridView) findViewById(R.id.beatgrid_view);
		adsrValue = (TextView) findViewById(R.id.adsr_desc);
		// The two sizes are given in dp and turned into pixels; at density 2 they become 300 and
		// 96.
		adsrController = new ADSRController(150 * getResources().getDisplayMetrics().density, 48 * getResources().getDisplayMetrics().density, this);
		adsrController.setADSRCurrentParamChangeListener(this);
		adsrController.setGridType(padController.getGridType());

		adsrView = (ADSRView) findViewById(R.id.adsr_view);
		adsrView.setOnTouchListener(adsrController);
		// the peak view is laid out after the ADSR view it lies in
		peakView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Skips layout passes where the size didn't change, so the waveform is refetched
				// only on a real resize. For example, an ADSR view 800 px wide gets a snap end of
				// 800 / 8 = 100.
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					adsrController.setIntervals(adsrView.getWidth(), 1.25f * adsrView.getHeight());
					adsrController.setIntervalSnapEnd(adsrView.getWidth() / 8.0f);
					generateWaveform();
				}
			}
		});

		ADSRController.ADSRType[] types = ADSRController.ADSRType.values();
		for (int i = 0; i < PARAM_BTN_IDS.length; i++) {
			paramBtns[i] = findViewById(PARAM_BTN_IDS[i]);
			// The tag ties each button to the enum constant at the same index;
			// onADSRParameterSelected compares against this tag.
			paramBtns[i].setTag(types[i]);
			paramBtns[i].setOnClickListener(adsrController);
		}
		findViewById(R.id.minus_btn).setOnClickListener(adsrController);
		findViewById(R.id.plus_btn).setOnClickListener(adsrController);
		findViewById(R.id.reset_btn).setOnClickListener(adsrController);
		// Applies the controller's starting parameter, so the buttons, view and value text agree
		// before the first tap.
		onADSRParameterSelected(adsrController.getCurrentParamType());
	}

	@Override
	protected void onStart() {
		super.onStart();
		padController.registerPadListener(this, true);
		RLEngine.instance.players.registerTimeSyncedListener(padController.getPlayerIndex(), RLPlayer.ListenableParam._DURATION, "onDurationChanged", adsrView);
	}

	@Override
	protected void onStop() {
		padController.unRegisterPadListener(this);
		// Uses the same player index as the registration in onStart, so the view stops getting
		// duration updates while stopped.
		RLEngine.instance.players.unRegisterListener(padController.getPlayerIndex(), adsrView);
		super.onStop();
	}

	//--------------------------------------------------------------------------------------------------------------LISTENERS

	@Override
	public void onPadChanged(PadWrapperInfo padInfo, @NonNull Set<Integer> params) {
		// Only the sections named in params are refreshed, so a beats-only change leaves the
		// envelope views alone.
		if (params.contains(PadWrapperInfo.ADSR_PARAM)) {
			adsrView.setADSR(padInfo.start, padInfo.end, padInfo.attack, padInfo.decay, padInfo.sustain, padInfo.release);
			adsrView.setCutStartSample(padInfo.cutStart);
			adsrView.setCutEndSample(padInfo.cutEnd);
			beatgridView.setCutStartSample(padInfo.cutStart);
			beatgridView.setCutEndSample(padInfo.cutEnd);
			adsrController.setADSRInfo(padInfo);
			setValueAdsrToTextView(adsrController.getCurrentParamType());
		}
		if (params.contains(PadWrapperInfo.BEATS_PARAM)) {
			beatgridView.setNumBeats(padInfo.beats);
		}
	}

	@Override
	public void onPadLoading(@NonNull PadController padController) {
	}

	@Override
	public void onADSRParamValueChange(ADSRController.ADSRType whichParam, float newValue) {
		padController.setADSRValue(whichParam, newValue);
		setValueAdsrToTextView(adsrController.getCurrentParamType());
	}

	@Override
	public void onADSRParameterSelected(ADSRController.ADSRType whichParam) {
		for (View paramBtn : paramBtns) {
			// Comparing by identity works because each enum constant is a single instance.
			paramBtn.setSelected(paramBtn.getTag() == whichParam);
		}
		adsrView.selectParameter(whichParam);
		// Envelope editing is turned off while a cut point is the selected parameter.
		adsrView.setADSREdit(whichParam != ADSRController.ADSRType.CUT_START && whichParam != ADSRController.ADSRType.CUT_END);
		setValueAdsrToTextView(whichParam);
	}

	@Override
	public void onResetADSR() {
		padController.resetADSR();
	}

	//--------------------------------------------------------------------------------------------------------------PRIVATE METHODS

	private static PadController findPadController(PadWrapperInfo padInfo) {
		// Tries each grid type from loop to drum inclusive, building a player index from the grid,
		// column and row. It returns the first controller whose pad id matches, or null when none
		// does.
		for (int gridType = PackController.GRID_LOOP_TYPE; gridType <= PackController.GRID_DRUM_TYPE; gridType++) {
			PadController padController = PackController.instance.getPadControllerForPlayerIndex(RLPlayer.playerIndex(gridType, padInfo.colNo, padInfo.rowNo));
			// A pad slot with no loaded pad has no info, so the check comes before reading padId.
			if (padController.getPadWrapperInfo() != null && padController.getPadWrapperInfo().padId == padInfo.padId) {
				return padController;
			}
		}
		return null;
	}

	private void generateWaveform() {
		// One peak per dp of content width, rounded. For example, 1080 px wide with 40 px of
		// padding at density 2.625 gives 1040 / 2.625 + 0.5 = 396.69, so 396 peaks.
		int numPeaks = (int) ((peakView.getWidth() - peakView.getPaddingLeft() - peakView.getPaddingRight()) / getResources().getDisplayMetrics().density + 0.5f);
		float[] waveBuff = new float[numPeaks];
		RLEngine.instance.players.getWaveform(padController.getPlayerIndex(), waveBuff, 0, 1);
		peakView.preLoadPeakPoints(waveBuff, true);
	}

	private void setValueAdsrToTextView(ADSRController.ADSRType param) {
		// The drum-grid flag is passed along with the pad info so the controller can format the
		// value for this pad's grid.
		adsrValue.setText(adsrController.convertNormalizedADSRParamToTimeString(param, padController.getPlayerIndex(), padController.getGridType() == PackController.GRID_DRUM_TYPE, padController.getPadWrapperInfo(), adsrFloatFormatter));
	}
}
