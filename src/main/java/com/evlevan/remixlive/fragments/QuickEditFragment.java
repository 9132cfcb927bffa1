/*
 * Drives the quick-edit panel for the currently selected pad. It shows the pad's details and lets
 * the user change its gain, pan, play mode, quantize, groups, transpose, envelope, colour and
 * sample info, or record into it. PackController reports the current PadController, and this
 * fragment then registers as that pad's listener. onPadChanged refreshes mostly the widgets whose
 * parameter keys changed, while user actions go back through the PadController, PackController or
 * the native RLEngine. Per-player engine listeners keep the sliders, ADSR view and sequence view
 * in sync and move whenever the current pad changes. Four tabs share one content area through view
 * tags, and recording, colour editing, transpose and advanced editing are gated by in-app
 * purchases and the record-audio permission.
 */
package com.evlevan.remixlive.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evlevan.common.billing.AbstractBillingController;
import com.evlevan.common.utils.KeyUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.common.widgets.LinearGridLayout;
import com.evlevan.common.widgets.MvSlider;
import com.evlevan.common.widgets.PeakView;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.ColorChannelAdapter;
import com.evlevan.remixlive.app.WaveformActivity;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.controllers.ADSRController;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.controllers.TrackController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.objects.TimedSequenceEvent;
import com.evlevan.remixlive.utils.ColorUtils;
import com.evlevan.remixlive.utils.InstrumentUtils;
import com.evlevan.remixlive.utils.ParamConverterUtils;
import com.evlevan.remixlive.widget.ADSREditLayout;
import com.evlevan.remixlive.widget.ADSRView;
import com.evlevan.remixlive.widget.BasicEditLayout;
import com.evlevan.remixlive.widget.GainDbSlider;
import com.evlevan.remixlive.widget.MIDISequenceView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Receives callbacks from several sources: pad parameter changes, current-pad and pack lifecycle
 * events from PackController, ADSR selection and value changes, preference changes, pad recording
 * states and purchase updates. The preference and purchase listeners are tied to the view's
 * lifetime, and the PackController listener is tied to resume and pause.
 */
public class QuickEditFragment extends Fragment implements PadController.PadChangedListener, PackController.CurrentPadControllerListener, PackController.Listener, ADSRController.ADSRCurrentParamChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, PackController.OnPadRecordListener, AbstractBillingController.BillingPurchasesListener {

	/**
	 * Counts recordings started without the unlimited-recording purchase. It is read and
	 * incremented in recordClickListener and persists in the default SharedPreferences.
	 */
	private static final String NUM_REC_PREF_KEY = "num_recs";

	/**
	 * Index into tabBtns whose content is contentMixLoop. Sequence pads disable it in
	 * manageSequencePad.
	 */
	private static final int EDIT_ADVANCED_TAB_INDEX = 1;
	/**
	 * Index of the record tab. Opening it turns on engine recording in displayTabIdx, and empty
	 * pads still keep it enabled.
	 */
	private static final int RECORD_TAB_INDEX = 3;

	/**
	 * Set only through onCurrentPadControllerChanged, and null until PackController reports a pad.
	 * Handlers that touch it from clicks mostly check for null first.
	 */
	private PadController currentPadController;
	/**
	 * Integer parsed from the chosen R.array.record_length entry. It is sent to
	 * RLEngine.setRecordNumBeats when chosen and passed to startPadRecording.
	 */
	private int currentRecLength;

	//Menu title
	private TextView padTitleTextView;
	//Details panel
	private TextView padBpmTextView;
	private TextView padBeatsTextView;
	private TextView padKeyTextView;
	//Edit panel
	private Button padColorBtn;
	private TextView padShockBtn;
	private TextView padLinkBtn;
	private ImageButton padLinkLaunchBtn;
	private Button padQuantizeBtn;
	private Button padReplayQuantizeBtn;
	private TextView padTransposeTextView;
	private Button padRepeatBtn;
	private Button padReverseBtn;
	private TextView padLinkLaunchLabel;
	private Button padTimeStretchBtn;
	private View padTimeStretchLabel;

	private GainDbSlider gainSlider;
	private TextView gainValue;
	private MvSlider panSlider;

	private ADSREditLayout contentADSREdit;
	private View contentMidiSequence;
	private MIDISequenceView midiSequenceView;
	private View contentSampleInfo;
	private View contentMixLoop;
	private BasicEditLayout contentBasic;


	/**
	 * Recolours every pad-dependent control with the active colour for colorID, and marks the
	 * matching swatch in colorGrid as selected. It is called from onPadChanged whenever the pad's
	 * mix column may have changed.
	 */
	private void changeEditColors(int colorID) {
		int color = ColorUtils.getPadActiveColor(colorID);

		// Assumes the colour button's background is an InsetDrawable wrapping a GradientDrawable.
		// Any other layout background would make these casts throw.
		GradientDrawable padColorShape = (GradientDrawable) ((InsetDrawable) padColorBtn.getBackground()).getDrawable();
		padColorShape.setColor(color);

		for (Button playModeBtn : playModeBtns) {
			changePlayModeBtnColors(playModeBtn, color);
		}

		for (ImageButton tabBtn : tabBtns) {
			changeTabBtnColors(tabBtn, color);
		}

		changeSelectedBgColor(padReverseBtn, color);
		changeSelectedBgColor(padTimeStretchBtn, color);
		changeLinkLaunchBtnColors(color);

		// adsrView is recoloured directly, while its six parameter buttons get state-list
		// backgrounds below.
		adsrView.setSelectionColor(color);

		for (View adsrBtn : adsrBtns) {
			changeSelectedBgColor(adsrBtn, color);
		}

		// peakView is null-checked here, though onCreateView always looks it up.
		if (peakView != null) {
			peakView.setPeakColor(color);
		}

		// Each swatch was tagged with its colour index in onCreateView, so the one whose tag
		// equals colorID becomes selected and all others are deselected.
		int numColorsChildren = colorGrid.getChildCount();

		for (int i = 0; i < numColorsChildren; i++) {
			View v = colorGrid.getChildAt(i);
			colorGrid.getChildAt(i).setSelected(((int) v.getTag()) == colorID);
		}
	}


	/**
	 * Order matters: each button's array index is stored as its tag and used as the play mode id.
	 * 0 is loop, 1 is one-shot, 2 is gate and 3 is retrigger, matching the buttons assigned in
	 * onCreateView.
	 */
	private Button[] playModeBtns = new Button[4];

	/**
	 * Tab currently shown. It survives view recreation because it is a field, and onViewCreated
	 * redisplays it.
	 */
	private int currentTabIdx = 0;
	/**
	 * Each tab button carries two tags: R.id.tab_idx is its own index, and R.id.tab_content is the
	 * view displayTabIdx shows for it. Tab 2's content tag is swapped between the ADSR and MIDI
	 * sequence layouts.
	 */
	private ImageButton[] tabBtns = new ImageButton[4];

	//BPM, key, etc
	private View panelInfo;
	private View sampleDetailsFrame;
	private View sampleInfoBtn;
	private LinearGridLayout colorGrid;
	private View editColorDisableFrame;
	private Button buyEditColorBtn;
	private TextView sampleInfoBpm;
	private TextView sampleInfoBeats;
	private Button sampleInfoKeyBtn;
	private Button sampleInfoInstrument;
	private TextView sampleInfoType;
	private Button renameBtn;
	private Button unloadBtn;

	/**
	 * Attack, decay, sustain, release, start and end buttons, in that order. Each is tagged with
	 * its ADSRType so onADSRParameterSelected can select the matching one.
	 */
	private View[] adsrBtns = new View[6];
	private PeakView peakView;
	private ADSRView adsrView;

	private ADSRController adsrController;

	private TextView adsrValue;

	/**
	 * Two fixed decimals with US symbols, so values always use a '.' separator whatever the device
	 * locale. For example, 0.5 becomes "0.50" and 6 becomes "6.00". It is shared by the ADSR value
	 * label and the gain label.
	 */
	private DecimalFormat adsrFloatFormatter = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
	private Button adsrStartBtn;
	private Button adsrEndBtn;
	private View adsrMinusBtn;
	private View adsrPlusBtn;
	private View adsrResetBtn;


	/**
	 * Shared by the gain and pan sliders, which are told apart by tag. Tag 0 means gain: the
	 * slider position is converted to a fader level by GainDbSlider before it is sent to the pad.
	 * Any other tag sends the raw slider value as pan.
	 */
	private MvSlider.OnSliderChangeListener onSliderChangeListener = new MvSlider.OnSliderChangeListener() {
		@Override
		public void onSliderProgressWillChange(MvSlider slider, double newVal) {
			if (currentPadController != null) {
				int id = (int) slider.getTag();
				if (id == 0) {
					float value = (float) GainDbSlider.getFaderLevelValueWithPosition(newVal);
					currentPadController.setGainValue(value);

				} else {
					float value = (float) newVal;
					currentPadController.setPanValue(value);
				}
			}
		}
	};

	/**
	 * Ignores taps on the already open tab. The record tab opens only when canOpenTab confirms the
	 * record-audio permission; otherwise the permission flow starts and the tab stays unchanged.
	 */
	private View.OnClickListener onTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int tabIndex = (int) v.getTag(R.id.tab_idx);
			if (tabIndex != currentTabIdx && canOpenTab(tabIndex)) {
				currentTabIdx = tabIndex;
				displayTabIdx(currentTabIdx);
			}
		}
	};

	/**
	 * The tag set in onCreateView is the play mode id. Selection is not changed here; it follows
	 * the PLAY_MODE_PARAM update in onPadChanged.
	 */
	private View.OnClickListener onPlayModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int mode = (Integer) v.getTag();
			if (currentPadController != null) {
				currentPadController.setPlayMode(mode);
			}
		}
	};

	/**
	 * Opens a list dialog for whichever value button was tapped. The clicked view id picks the
	 * list shown and, in the inner listener, how the chosen index is applied.
	 */
	private View.OnClickListener onShowValueClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.dialog_rl);
			final int viewId = v.getId();
			int arrayId = -1;
			String[] values = null;
			switch (viewId) {
				case R.id.quantize_btn:
					arrayId = R.array.quantize_pad_values;
					break;
				case R.id.replay_quantize_btn:
					arrayId = R.array.quantize_replay_values;
					break;
				case R.id.repeat_freq_btn:
					arrayId = R.array.repeat_values;
					break;
				case R.id.pad_rec_length_btn:
					arrayId = R.array.record_length;
					break;
				case R.id.link_group_btn:
				case R.id.shock_group_btn:
					arrayId = R.array.group_values;
					break;
				case R.id.sample_info_key_value:
					// Keys come from KeyUtils rather than a resource array, so values is already
					// filled and the resource lookup below is skipped.
					values = KeyUtils.StandardKeys.toArray(new String[KeyUtils.StandardKeys.size()]);
					break;
				case R.id.sample_info_instrument_value:
					arrayId = R.array.instruments;
					break;
			}

			if (values == null) {
				values = getResources().getStringArray(arrayId);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.list_value, android.R.id.text1, values);
			// which is the row index in the shown list. For most buttons it is converted or passed
			// straight to the pad controller.
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (currentPadController != null) {
						switch (viewId) {
							case R.id.quantize_btn:
								// The second argument to getPadParamValueFromIndex selects the
								// value table: 0 for quantize, 2 for replay quantize, 1 for
								// repeat. onPadChanged passes the same numbers to
								// getParamIndexFromValue when mapping back to a label.
								float quantizeValue = ParamConverterUtils.getPadParamValueFromIndex(which, 0);
								currentPadController.setQuantizeValue(quantizeValue);
								break;
							case R.id.replay_quantize_btn:
								float replayQuantize = ParamConverterUtils.getPadParamValueFromIndex(which, 2);
								currentPadController.setReplayQuantizeValue(replayQuantize);
								break;
							case R.id.repeat_freq_btn:
								float repeatValue = ParamConverterUtils.getPadParamValueFromIndex(which, 1);
								// Only a positive repeat value is logged as the repeat feature
								// being switched on.
								if (repeatValue > 0) {
									FirebaseAnalytics.getInstance(getContext()).logEvent("repeat_freq_active", null);
								}
								currentPadController.setRepeatValue(repeatValue);
								break;
							case R.id.pad_rec_length_btn:
								// Record length is a fragment setting, not a pad parameter, so it
								// applies even to an empty pad. The entry text is parsed as an
								// integer and pushed to the engine.
								currentRecLength = Integer.parseInt(getResources().getStringArray(R.array.record_length)[which]);
								RLEngine.instance.setRecordNumBeats(currentRecLength);
								// Stores the index, not the value. This fragment's
								// onSharedPreferenceChanged then updates recLengthBtn's text from
								// the same array.
								PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("record_length", which).apply();
								break;
							case R.id.link_group_btn:
								currentPadController.setLinkGroup(which);
								break;
							case R.id.shock_group_btn:
								currentPadController.setShockGroup(which);
								break;
							case R.id.sample_info_key_value:
								currentPadController.setKeyValue(which);
								break;
							case R.id.sample_info_instrument_value:
								currentPadController.setInstrument(which);
								break;
						}
					}
					// Dismisses the dialog even when no pad is current, in which case the choice
					// is simply dropped.
					dialog.dismiss();
				}
			};
			builder.setAdapter(adapter, onClickListener);
			builder.show();
		}
	};

	/**
	 * Colours belong to the pad's track, its mix column, rather than to the pad. The colour is
	 * therefore set on PackController for mixColIndex.
	 */
	private View.OnClickListener onColorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int colorID = (int) v.getTag();
			if (currentPadController != null && currentPadController.getPadWrapperInfo() != null) {
				PackController.instance.setColorForTrack(colorID, currentPadController.getPadWrapperInfo().mixColIndex);
			}
		}
	};

	/**
	 * Loop grids edit colour in the expandable info panel. Other grids pick which channel the pad
	 * plays on, through a dialog.
	 */
	private void padColorClick() {
		if (currentPadController.getGridType() == PackController.GRID_LOOP_TYPE){
			// If the sample details panel is already expanded, the colour grid takes its place
			// without collapsing. Otherwise togglePanelInfo expands or collapses the panel around
			// the grid.
			if (sampleDetailsFrame.getVisibility() == View.VISIBLE) {
				colorGrid.setVisibility(View.VISIBLE);
				sampleDetailsFrame.setVisibility(View.INVISIBLE);
			} else {
				togglePanelInfo(colorGrid);
			}
			checkColorGridDisableFrame();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_rl);

			if(PackController.instance.packInfo != null){
				// Builds one label per engine track, numbered from 1. With 8 tracks the list reads
				// "1" to "8".
				String[] channelsNames = new String[RLEngine.instance.numTracks];
				for (int i = 0; i < RLEngine.instance.numTracks; i++) {
					channelsNames[i] = String.valueOf(i+1);
				}
				ListAdapter adaptator = new ColorChannelAdapter<>(getContext(), R.layout.list_color_channel, android.R.id.text1, channelsNames);
				builder.setAdapter(adaptator, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// i is zero-based, so tapping "3" sets track index 2. onPadChanged shows
						// mixColIndex + 1 on the colour button for drum grids, matching this
						// numbering.
						currentPadController.setTrackIndex(i);
					}
				});
				builder.show();
			}
		}
	}

	/**
	 * Serves both the start and stop buttons, distinguished by view id.
	 */
	private View.OnClickListener recordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean startRecord;
			startRecord = (v.getId() == R.id.pad_rec_start_btn);

			if (startRecord) {
				// Without the unlimited-recording purchase, starts are counted. Counts 0 to 4
				// allow a recording and store count + 1, so five recordings succeed. The sixth
				// attempt finds 5 and opens the purchase flow instead of recording.
				if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.unlimitedrecord")) {
					final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
					int numRecsAlreadyDone = sharedPreferences.getInt(NUM_REC_PREF_KEY, 0);
					if (numRecsAlreadyDone >= 5) {
						RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.unlimitedrecord", getActivity(), "inapp");
						return;
					}
					sharedPreferences.edit().putInt(NUM_REC_PREF_KEY, numRecsAlreadyDone + 1).apply();
				}
				// Records into the current pad's player for currentRecLength. The counter above is
				// incremented before this call, whether or not recording actually starts.
				PackController.instance.startPadRecording(currentPadController.getPlayerIndex(), false, currentRecLength, false);
			} else {
				PackController.instance.stopPadRecording(currentPadController.getPlayerIndex(), true);
			}
		}
	};
	private Button recLengthBtn;
	private ImageButton recStartBtn;
	private Button recStopBtn;
	private TextView recordPermission;
	private ProgressBar recProgressBar;

	/**
	 * Transpose is a paid feature. Without the purchase, either button opens the buy flow and
	 * changes nothing.
	 */
	private View.OnClickListener onTransposeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.transpose")) {
				RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.transpose", getActivity(), "inapp");
				return;
			}
			if (currentPadController != null) {
				// The plus button steps the transpose up and the minus button steps it down.
				currentPadController.setTransposeIncrement(v.getId() == R.id.transpose_plus_btn);
			}
		}
	};

	private View.OnClickListener onReverseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentPadController != null) {
				currentPadController.toggleReverse();
				// Analytics are logged only when the button reads as selected at this point. Its
				// selection is otherwise driven by IS_REVERSE_PARAM in onPadChanged.
				if (v.isSelected())
					FirebaseAnalytics.getInstance(getContext()).logEvent("reverse_active", null);
			}
		}
	};

	private View.OnClickListener onTimeStretchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentPadController != null) {
				currentPadController.toggleTimeStretch();
			}
		}
	};

	/**
	 * Recomputes the ADSR controller's touch geometry only when the view's size actually changes.
	 * For a view 300 px wide and 100 px high, the intervals become 300 by 125, and the snap-to-end
	 * zone becomes 37.5 px.
	 */
	private View.OnLayoutChangeListener onAdsrLayoutChange = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			int oldWidth = oldRight - oldLeft;
			int oldHeight = oldBottom - oldTop;
			float width = right - left;
			float height = bottom - top;

			if ((oldWidth != width) || (oldHeight != height)) {
				adsrController.setIntervals(width, 1.25f * height);
				adsrController.setIntervalSnapEnd(width / 8.0f);
			}
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the panel, caches every widget, and wires each one to the listeners above. It then
	 * registers for purchase and preference updates, which onDestroyView removes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_quick_edit, container, false);

		//region Menu title
		padTitleTextView = (TextView) vg.findViewById(R.id.pad_title_textview);
		//endregion

		//region Details panel
		padBpmTextView = (TextView) vg.findViewById(R.id.pad_details_bpm_tv);
		padBeatsTextView = (TextView) vg.findViewById(R.id.pad_details_beats_tv);
		padKeyTextView = (TextView) vg.findViewById(R.id.pad_details_key_tv);
		//endregion

		//region tabs
		tabBtns[0] = (ImageButton) vg.findViewById(R.id.basic_edit_btn);
		contentBasic = (BasicEditLayout) vg.findViewById(R.id.content_basic_edit);
		tabBtns[0].setTag(R.id.tab_idx, 0);
		tabBtns[0].setTag(R.id.tab_content, contentBasic);
		tabBtns[1] = (ImageButton) vg.findViewById(R.id.mix_edit_btn);
		contentMixLoop = vg.findViewById(R.id.content_mix_edit);
		tabBtns[1].setTag(R.id.tab_idx, 1);
		tabBtns[1].setTag(R.id.tab_content, contentMixLoop);
		tabBtns[2] = (ImageButton) vg.findViewById(R.id.adsr_edit_btn);
		contentADSREdit = (ADSREditLayout) vg.findViewById(R.id.content_adsr_edit);
		tabBtns[2].setTag(R.id.tab_idx, 2);
		tabBtns[2].setTag(R.id.tab_content, contentADSREdit);
		contentMidiSequence = vg.findViewById(R.id.content_sequence_edit);
		midiSequenceView = (MIDISequenceView)contentMidiSequence.findViewById(R.id.sequence_midi_view);
		// The sequence view starts hidden. It replaces the ADSR content as tab 2's content only
		// when a sequence pad's waveform update arrives in onPadChanged.
		contentMidiSequence.setVisibility(View.GONE);
		tabBtns[3] = (ImageButton) vg.findViewById(R.id.rec_edit_btn);
		tabBtns[3].setTag(R.id.tab_idx, 3);
		final View contentRecEdit = vg.findViewById(R.id.content_record_edit);
		tabBtns[3].setTag(R.id.tab_content, contentRecEdit);
		//endregion

		//region Basic edit
		gainSlider = (GainDbSlider) contentBasic.findViewById(R.id.gain_slider);
		// Tag 0 marks the gain slider for onSliderChangeListener, and the pan slider gets tag 1.
		gainSlider.setTag(0);
		gainSlider.setOnSliderChangeListener(onSliderChangeListener);
		gainValue = (TextView) contentBasic.findViewById(R.id.gain_value);
		gainSlider.setOnSliderChangeListener(onSliderChangeListener);

		playModeBtns[0] = (Button) contentBasic.findViewById(R.id.loop_btn);
		playModeBtns[1] = (Button) contentBasic.findViewById(R.id.one_shot_btn);
		playModeBtns[2] = (Button) contentBasic.findViewById(R.id.gate_btn);
		playModeBtns[3] = (Button) contentBasic.findViewById(R.id.retrigger_btn);
		// The array index becomes the play mode id, so the order of the four lookups above defines
		// the mode numbers.
		for (int i = 0, length = playModeBtns.length; i < length; i++) {
			playModeBtns[i].setTag(i);
			playModeBtns[i].setOnClickListener(onPlayModeClickListener);
		}

		padShockBtn = (TextView) contentBasic.findViewById(R.id.shock_group_btn);
		padLinkBtn = (TextView) contentBasic.findViewById(R.id.link_group_btn);
		padLinkLaunchBtn = (ImageButton) contentBasic.findViewById(R.id.link_launch_btn);
		padLinkLaunchLabel = (TextView) contentBasic.findViewById(R.id.link_launch_label);

		padShockBtn.setOnClickListener(onShowValueClickListener);
		padLinkBtn.setOnClickListener(onShowValueClickListener);
		// Sends the opposite of the button's current selection. The selected state itself is
		// refreshed from isLinkLauncher in manageLinkShockSection.
		padLinkLaunchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (currentPadController != null)
					currentPadController.setLinkLaunch(!view.isSelected());
			}
		});

		for (ImageButton btn : tabBtns) {
			btn.setOnClickListener(onTabClickListener);
		}
		padQuantizeBtn = (Button) contentBasic.findViewById(R.id.quantize_btn);
		padQuantizeBtn.setOnClickListener(onShowValueClickListener);
		padReplayQuantizeBtn = (Button) contentBasic.findViewById(R.id.replay_quantize_btn);
		padReplayQuantizeBtn.setOnClickListener(onShowValueClickListener);

		padTransposeTextView = (TextView) vg.findViewById(R.id.transpose_text_view);
		View transposePlusBtn = vg.findViewById(R.id.transpose_plus_btn);
		View transposeMinusBtn = vg.findViewById(R.id.transpose_minus_btn);
		transposePlusBtn.setOnClickListener(onTransposeClickListener);
		transposeMinusBtn.setOnClickListener(onTransposeClickListener);
		padRepeatBtn = (Button) vg.findViewById(R.id.repeat_freq_btn);
		padRepeatBtn.setOnClickListener(onShowValueClickListener);
		padReverseBtn = (Button) vg.findViewById(R.id.reverse_btn);
		padReverseBtn.setOnClickListener(onReverseClickListener);
		padTimeStretchBtn = (Button) vg.findViewById(R.id.time_stretch_btn);
		padTimeStretchBtn.setOnClickListener(onTimeStretchClickListener);
		padTimeStretchLabel = vg.findViewById(R.id.time_stretch_label);
		//endregion

		//region BPM, Key, Instrument, etc setup
		panelInfo = vg.findViewById(R.id.panel_info);
		padColorBtn = (Button) vg.findViewById(R.id.pad_details_color_btn);
		sampleDetailsFrame = vg.findViewById(R.id.sample_details_frame);
		padColorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				padColorClick();
			}
		});
		sampleInfoBtn = vg.findViewById(R.id.sample_info_btn);
		// Mirrors padColorClick: the details frame replaces a visible colour grid, and otherwise
		// the panel is toggled around the details frame.
		sampleInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (colorGrid.getVisibility() == View.VISIBLE) {
					sampleDetailsFrame.setVisibility(View.VISIBLE);
					colorGrid.setVisibility(View.INVISIBLE);
				} else {
					togglePanelInfo(sampleDetailsFrame);
				}
				checkColorGridDisableFrame();
			}
		});

		colorGrid = (LinearGridLayout) vg.findViewById(R.id.color_grid);
		buyEditColorBtn = (Button) vg.findViewById(R.id.buy_edit_colors);
		buyEditColorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.editcolors", getActivity(), "inapp");
			}
		});

		// Run once here so the purchase overlay matches the grid's initial visibility before any
		// swatch is added.
		editColorDisableFrame = vg.findViewById(R.id.edit_colors_disable_frame);
		checkColorGridDisableFrame();
		// Builds one swatch per colour index, tagged with that index, which changeEditColors and
		// onColorClickListener both rely on.
		for (int i = 0; i < ColorUtils.getNumColors(); i++) {
			View v = new View(getContext());
			GradientDrawable dr = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.color_chooser_on, null);
			GradientDrawable drOff = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.color_chooser_off, null);
			drOff.setColor(ColorUtils.getPadActiveColor(i));
			((GradientDrawable) dr.mutate()).setColor(ColorUtils.getPadActiveColor(i));
			// A selected swatch shows the "on" shape, and every other state falls through to the
			// empty state set, the "off" shape.
			StateListDrawable stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[]{android.R.attr.state_selected}, dr);
			stateDrawable.addState(new int[]{}, drOff);
			v.setBackground(stateDrawable);
			colorGrid.addView(v, new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT));
			v.setTag(i);
			v.setOnClickListener(onColorClickListener);
		}
		//endregion

		//region Mix loops
		panSlider = (MvSlider) vg.findViewById(R.id.pan_slider);
		panSlider.setTag(1);
		panSlider.setOnSliderChangeListener(onSliderChangeListener);

		// Base interval sizes are given in dp and converted to pixels; with density 2 they are 300
		// and 96 px. onAdsrLayoutChange replaces the intervals once adsrView is measured.
		adsrController = new ADSRController(150 * getResources().getDisplayMetrics().density, 48 * getResources().getDisplayMetrics().density, getActivity());
		adsrController.setADSRCurrentParamChangeListener(this);

		peakView = (PeakView) vg.findViewById(R.id.waveform);
		adsrView = (ADSRView) vg.findViewById(R.id.adsr_view);
		// adsrController handles drags on the envelope view and clicks on all the ADSR buttons
		// below. Its callbacks come back through the ADSRCurrentParamChangeListener methods of
		// this fragment.
		adsrView.setOnTouchListener(adsrController);
		adsrView.setUsePartWaveform(true);
		adsrView.addOnLayoutChangeListener(onAdsrLayoutChange);

		// Each parameter button is tagged with its ADSRType and starts selected only if it matches
		// the controller's current parameter.
		View attackBtn = contentADSREdit.findViewById(R.id.attack_btn);
		attackBtn.setOnClickListener(adsrController);
		attackBtn.setTag(ADSRController.ADSRType.ATTACK);
		attackBtn.setSelected(adsrController.getCurrentParamType() == ADSRController.ADSRType.ATTACK);
		adsrBtns[0] = attackBtn;
		View decayBtn = contentADSREdit.findViewById(R.id.decay_btn);
		decayBtn.setOnClickListener(adsrController);
		decayBtn.setTag(ADSRController.ADSRType.DECAY);
		decayBtn.setSelected(adsrController.getCurrentParamType() == ADSRController.ADSRType.DECAY);
		adsrBtns[1] = decayBtn;
		View sustainBtn = contentADSREdit.findViewById(R.id.sustain_btn);
		sustainBtn.setOnClickListener(adsrController);
		sustainBtn.setTag(ADSRController.ADSRType.SUSTAIN);
		sustainBtn.setSelected(adsrController.getCurrentParamType() == ADSRController.ADSRType.SUSTAIN);
		adsrBtns[2] = sustainBtn;
		View releaseBtn = contentADSREdit.findViewById(R.id.release_btn);
		releaseBtn.setOnClickListener(adsrController);
		releaseBtn.setTag(ADSRController.ADSRType.RELEASE);
		releaseBtn.setSelected(adsrController.getCurrentParamType() == ADSRController.ADSRType.RELEASE);
		adsrBtns[3] = releaseBtn;
		adsrStartBtn = (Button) contentADSREdit.findViewById(R.id.start_btn);
		adsrStartBtn.setOnClickListener(adsrController);
		adsrStartBtn.setTag(ADSRController.ADSRType.START);
		adsrStartBtn.setSelected(adsrController.getCurrentParamType() == ADSRController.ADSRType.START);
		adsrBtns[4] = adsrStartBtn;

		adsrEndBtn = (Button) contentADSREdit.findViewById(R.id.end_btn);
		adsrEndBtn.setOnClickListener(adsrController);
		adsrEndBtn.setTag(ADSRController.ADSRType.END);
		adsrEndBtn.setSelected(adsrController.getCurrentParamType() == ADSRController.ADSRType.END);
		adsrBtns[5] = adsrEndBtn;

		// Minus, plus and reset carry no tag and are not in adsrBtns, so they never show a
		// selected state.
		adsrMinusBtn = contentADSREdit.findViewById(R.id.minus_btn);
		adsrMinusBtn.setOnClickListener(adsrController);
		adsrPlusBtn = contentADSREdit.findViewById(R.id.plus_btn);
		adsrPlusBtn.setOnClickListener(adsrController);
		adsrResetBtn = contentADSREdit.findViewById(R.id.reset_btn);
		adsrResetBtn.setOnClickListener(adsrController);
		View adsrMoreBtn = contentADSREdit.findViewById(R.id.more_btn);
		// Advanced waveform editing is a paid feature. Once purchased, it opens WaveformActivity
		// with the pad info, using peakView as a shared element named "peaks" for the transition.
		adsrMoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.advancedsampleediting")) {
					RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.advancedsampleediting", getActivity(), "inapp");

				} else {
					final Intent editIntent = new Intent(getActivity(), WaveformActivity.class);
					editIntent.putExtra("pad_info_key", currentPadController.getPadWrapperInfo());
					final ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), peakView, "peaks");

					startActivity(editIntent, activityOptions.toBundle());
				}
			}
		});
		adsrValue = (TextView) contentADSREdit.findViewById(R.id.adsr_desc);
		//endregion

		//region Sample info
		contentSampleInfo = vg.findViewById(R.id.content_sample_info);
		sampleInfoBeats = (TextView) contentSampleInfo.findViewById(R.id.sample_info_beats_value);
		sampleInfoBpm = (TextView) contentSampleInfo.findViewById(R.id.sample_info_bpm_value);
		sampleInfoKeyBtn = (Button) contentSampleInfo.findViewById(R.id.sample_info_key_value);
		sampleInfoKeyBtn.setOnClickListener(onShowValueClickListener);

		sampleInfoInstrument = (Button) contentSampleInfo.findViewById(R.id.sample_info_instrument_value);
		sampleInfoInstrument.setOnClickListener(onShowValueClickListener);
		sampleInfoType = (TextView) contentSampleInfo.findViewById(R.id.sample_info_type_value);
		renameBtn = (Button) contentSampleInfo.findViewById(R.id.rename_btn);
		// Prefills the current name. Only the positive button applies the edit, and an empty name
		// leaves the pad unchanged.
		renameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final EditText nameEdit = new EditText(getContext());
				nameEdit.setText(currentPadController.getPadWrapperInfo().name);
				builder.setView(nameEdit);

				builder.setTitle(R.string.rename_sample);
				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							String currentName = nameEdit.getText().toString();
							if (TextUtils.isEmpty(currentName))
								return;
							currentPadController.setName(nameEdit.getText().toString());
						}
						dialog.dismiss();
					}
				};
				builder.setPositiveButton(R.string.ok, onClickListener);
				builder.setNegativeButton(R.string.cancel, onClickListener);
				builder.show();
			}
		});
		unloadBtn = (Button) contentSampleInfo.findViewById(R.id.unload_btn);
		unloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPadController.unLoadSample();
			}
		});
		//endregion

		//region Rec section
		recLengthBtn = (Button) contentRecEdit.findViewById(R.id.pad_rec_length_btn);
		recLengthBtn.setOnClickListener(onShowValueClickListener);
		recordPermission = (TextView) contentRecEdit.findViewById(R.id.permission_text);
		// Restores the last chosen record length from its stored index, defaulting to index 4. It
		// is parsed the same way as in the list dialog.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		int reclengthIndex = sharedPreferences.getInt("record_length", 4);
		currentRecLength = Integer.parseInt(getResources().getStringArray(R.array.record_length)[reclengthIndex]);
		recLengthBtn.setText(String.valueOf(currentRecLength));

		recStartBtn = (ImageButton) contentRecEdit.findViewById(R.id.pad_rec_start_btn);
		recStartBtn.setOnClickListener(recordClickListener);
		recStopBtn = (Button) contentRecEdit.findViewById(R.id.pad_rec_stop_btn);
		recStopBtn.setOnClickListener(recordClickListener);
		recProgressBar = (ProgressBar) contentRecEdit.findViewById(R.id.pad_rec_progress);
		//endregion

		RemixliveBillingController.getInstance().addPurchaseUpdateListener(this);
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
		return vg;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Applies the saved tab once the view exists. displayTabIdx itself returns early while
		// there is no activity or engine instance.
		displayTabIdx(currentTabIdx);
	}

	@Override
	public void onDestroyView() {
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		RemixliveBillingController.getInstance().removePurchaseUpdateListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// PackController events are received only while resumed. Through packControllerCreated and
		// packControllerWillBeDestroyed, this listener in turn adds and removes the current-pad
		// and recording listeners.
		PackController.addListener(this);
	}

	@Override
	public void onPause() {
		PackController.removeListener(this);
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		// Stopping ends any pad recording in progress and turns off engine recording, so nothing
		// keeps recording once the fragment is no longer visible.
		if(PackController.instance != null && PackController.instance.isInPadRecording())
			PackController.instance.stopPadRecording(currentPadController.getPlayerIndex(), true);
		if(RLEngine.instance != null)
			RLEngine.instance.activateRecord(false);

		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding behaves like onStop. Showing again re-enables engine recording only if the record
		// tab is open, matching displayTabIdx.
		if (hidden) {
			if (PackController.instance.isInPadRecording())
				PackController.instance.stopPadRecording(currentPadController.getPlayerIndex(), true);
			RLEngine.instance.activateRecord(false);
		} else {
			if (currentTabIdx == RECORD_TAB_INDEX) {
				RLEngine.instance.activateRecord(true);
			}
		}
	}

	/**
	 * Builds a three-state image for the link-launch button: the disabled image, a selected image
	 * whose inner fill takes the pad colour, and the default off image. The order matters because
	 * a StateListDrawable uses the first matching state.
	 */
	private void changeLinkLaunchBtnColors(int color) {
		final StateListDrawable slDrawable = new StateListDrawable();
		final LayerDrawable colorOnDrawable = (LayerDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.link_launch_circle_on, null);
		final InsetDrawable insetDrawable = ((InsetDrawable) colorOnDrawable.getDrawable(1));
		final GradientDrawable fillDrawable = (GradientDrawable) insetDrawable.getDrawable();
		final Drawable colorOffDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.link_launch_circle_off, null);
		final Drawable colorDisabledDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.link_launch_circle_disabled, null);
		((GradientDrawable) fillDrawable.mutate()).setColor(color);
		// InsetDrawable.setDrawable exists only from API 23, so on older versions the mutated fill
		// is used without being set back.
		if (Utils.hasMarshMallow()) {
			insetDrawable.setDrawable(fillDrawable);
		}
		slDrawable.addState(new int[]{-android.R.attr.state_enabled}, colorDisabledDrawable);
		slDrawable.addState(new int[]{android.R.attr.state_selected}, colorOnDrawable);
		slDrawable.addState(new int[]{}, colorOffDrawable);

		// Clearing first makes the ImageButton drop its previous drawable before taking the new
		// state list.
		padLinkLaunchBtn.setImageDrawable(null);
		padLinkLaunchBtn.setImageDrawable(slDrawable);
	}

	/**
	 * Tints the tab icon with a state list: the pad colour when selected, a darker inactive colour
	 * when disabled, and the plain inactive colour otherwise. The first matching entry wins, so a
	 * selected tab is coloured even if disabled.
	 */
	private void changeTabBtnColors(ImageButton tabBtn, int color) {
		Drawable drawable = tabBtn.getDrawable();
		drawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTintList(drawable.mutate(), new ColorStateList(
				new int[][]{
						new int[]{android.R.attr.state_selected}, //0
						new int[]{-android.R.attr.state_enabled}, //1
						new int[]{} //2
				},
				new int[]{
						color, //0
						ResourcesCompat.getColor(getResources(), R.color.inactiveDarkerColor, null), //1
						ResourcesCompat.getColor(getResources(), R.color.inactiveColor, null) //2
				}
		));
		// DrawableCompat.wrap can return the same instance, and ImageView ignores a drawable
		// identical to its current one. Setting null first forces the new tint to be applied.
		tabBtn.setImageDrawable(null);
		tabBtn.setImageDrawable(drawable);
	}

	/**
	 * The purchase overlay matters only while the colour grid is visible. Hiding the grid always
	 * hides the overlay, and a visible grid is disabled and covered until the colour-editing
	 * purchase exists.
	 */
	private void checkColorGridDisableFrame() {
		if (colorGrid.getVisibility() != View.VISIBLE) {
			editColorDisableFrame.setVisibility(View.GONE);
		} else if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.editcolors")) {
			colorGrid.setEnabled(false);
			editColorDisableFrame.setVisibility(View.VISIBLE);
		} else {
			colorGrid.setEnabled(true);
			editColorDisableFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the top compound drawable, index 1, is tinted: the pad colour when selected, white
	 * otherwise.
	 */
	private void changePlayModeBtnColors(Button playModeBtn, int color) {
		Drawable drawable = playModeBtn.getCompoundDrawables()[1];
		drawable = DrawableCompat.wrap(drawable);

		DrawableCompat.setTintList(drawable.mutate(), new ColorStateList(
				new int[][]{
						new int[]{android.R.attr.state_selected}, //0
						new int[]{} //1
				},
				new int[]{
						color, //0
						Color.WHITE
				}
		));
		playModeBtn.setCompoundDrawables(null, drawable, null, null);
	}

	/**
	 * Creates a new state-list background per view. The selected drawable's inner GradientDrawable
	 * is mutated and filled with the colour, and the off drawable is used as is.
	 */
	private void changeSelectedBgColor(View view, int color, int offDrawableID, int onDrawableID) {
		StateListDrawable slDrawable = new StateListDrawable();
		InsetDrawable drSelected = (InsetDrawable) ResourcesCompat.getDrawable(getResources(), onDrawableID, null);
		GradientDrawable fillDr = (GradientDrawable) drSelected.getDrawable();
		Drawable drUnselected = ResourcesCompat.getDrawable(getResources(), offDrawableID, null);
		((GradientDrawable) fillDr.mutate()).setColor(color);

		slDrawable.addState(new int[]{android.R.attr.state_selected}, drSelected);
		slDrawable.addState(new int[]{}, drUnselected);

		view.setBackground(slDrawable);
	}

	private void changeSelectedBgColor(View view, int color) {
		changeSelectedBgColor(view, color, R.drawable.edit_btn_bg_off, R.drawable.edit_bg_colored_on);
	}

	/**
	 * Called by the current PadController with the set of parameter keys that changed. Empty pads
	 * reset the header labels, while loaded pads update each widget whose key appears in
	 * paramKeys. The final block applies to any non-null pad, empty or not.
	 */
	@Override
	public void onPadChanged(PadWrapperInfo padInfo, @NonNull Set<Integer> paramKeys) {
		// manageEmptyPad also disables the tabs that make no sense without a sample, so it must
		// run before any widget update.
		if (manageEmptyPad(padInfo)) {
			padTitleTextView.setText("");
			padBpmTextView.setText("-");
			padBeatsTextView.setText("-");
			padKeyTextView.setText("-");

			// An empty pad slot still belongs to a track. The panel is therefore coloured by that
			// track, and its link and shock groups are shown.
			if (padInfo != null) {
				TrackController trackController = PackController.instance.getTrackControllerAt(padInfo.mixColIndex);

				int colorID = -1;

				if (trackController != null && trackController.getTrackInfo() != null) {
					colorID = trackController.getTrackInfo().colorId;
				}

				// A negative or missing track colour falls back to the default colour for the mix
				// column.
				if (colorID < 0) {
					colorID = ColorUtils.getColorIDForCol(padInfo.mixColIndex);
				}
				changeEditColors(colorID);
				manageLinkShockSection(padInfo);
			}

		}
		else {

			if (paramKeys.contains(PadWrapperInfo.NAME_PARAM)) {
				padTitleTextView.setText(padInfo.name);
			}
			if (paramKeys.contains(PadWrapperInfo.BPM_PARAM)) {
				// Rounds to the nearest whole BPM. 119.6 becomes 120, and 119.4 becomes 119.
				String bpmStr = String.valueOf((int) ((padInfo.bpm + 0.5f)));
				padBpmTextView.setText(bpmStr);
				sampleInfoBpm.setText(bpmStr);
			}
			if (paramKeys.contains(PadWrapperInfo.BEATS_PARAM)) {
				// Uses plural resources, so the label's grammar follows the beat count.
				String beatsStr = getResources().getQuantityString(R.plurals.beats_quantity, padInfo.beats, padInfo.beats);
				padBeatsTextView.setText(beatsStr);
				sampleInfoBeats.setText(beatsStr);
			}
			if (paramKeys.contains(PadWrapperInfo.KEY_PARAM)) {
				String keyStr = KeyUtils.getStandardKeyFromIndex(padInfo.keyId);
				padKeyTextView.setText(keyStr);
				sampleInfoKeyBtn.setText(keyStr);
			}
			if (paramKeys.contains(PadWrapperInfo.INSTRUMENT_PARAM)) {
				sampleInfoInstrument.setText(InstrumentUtils.getStringResIdFromInstrumentId(padInfo.instrumentId));
			}
			if (paramKeys.contains(PadWrapperInfo.SAMPLE_TYPE_PARAM)) {
				sampleInfoType.setText(ParamConverterUtils.getStringResFromTypeId(padInfo.sampleType));
			}

			// Maps the stored repeat value back to its row in R.array.repeat_values, using the
			// same table number, 1, as the dialog.
			if (paramKeys.contains(PadWrapperInfo.REPEAT_FREQ_PARAM)) {
				float repeatValue = padInfo.repeatFreq;
				int repeatIndex = ParamConverterUtils.getParamIndexFromValue(repeatValue, 1);
				padRepeatBtn.setText(getResources().getStringArray(R.array.repeat_values)[repeatIndex]);
			}
			if (paramKeys.contains(PadWrapperInfo.IS_REVERSE_PARAM)) {
				if (padInfo.isReverse) {
					padReverseBtn.setText(R.string.on);
					padReverseBtn.setSelected(true);
				} else {
					padReverseBtn.setText(R.string.off);
					padReverseBtn.setSelected(false);
				}
				// The waveform view is flipped along with the reverse setting.
				peakView.setRevert(padInfo.isReverse);
			}
			if (paramKeys.contains(PadWrapperInfo.IS_TIME_STRETCH_PARAM)) {
				if (padInfo.isTimeStretch) {
					padTimeStretchBtn.setText(R.string.on);
					padTimeStretchBtn.setSelected(true);
				} else {
					padTimeStretchBtn.setText(R.string.off);
					padTimeStretchBtn.setSelected(false);
				}
			}
			// Loop grids label the value as transpose and other grids as pitch. The same choice is
			// made in changeLayoutDependingOnGridType when the pad changes.
			if (paramKeys.contains(PadWrapperInfo.PITCH_PARAM)) {

				if (currentPadController.getGridType() == PackController.GRID_LOOP_TYPE) {
					padTransposeTextView.setText(getResources().getString(R.string.transpose_with_value, padInfo.pitch));
				}else {
					padTransposeTextView.setText(getResources().getString(R.string.pitch_with_value, padInfo.pitch));
				}
			}
			// Pushes all envelope points and cut positions to the view and the controller, then
			// refreshes the value label for whichever parameter is selected.
			if (paramKeys.contains(PadWrapperInfo.ADSR_PARAM)) {
				adsrView.setADSR(padInfo.start, padInfo.end, padInfo.attack, padInfo.decay, padInfo.sustain, padInfo.release);
				adsrView.setCutStartSample(padInfo.cutStart);
				adsrView.setCutEndSample(padInfo.cutEnd);

				adsrController.setADSRInfo(padInfo);
				setValueAdsrToTextView(adsrController.getCurrentParamType());
			}
			// Sequence pads show their timed events on tab 2 instead of the envelope. Audio pads
			// switch tab 2 back and draw the waveform. Only a currently visible content view is
			// swapped, so a hidden tab stays hidden.
			if (paramKeys.contains(PadWrapperInfo.WAVEFORM_PARAM)) {
				// Player index is derived from grid type, column and row, the same index used for
				// the engine listener registrations.
				final int playerIndex = RLPlayer.playerIndex(currentPadController.getGridType(), padInfo.colNo, padInfo.rowNo);

				if (padInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Sequence) {
					SparseArray<List<TimedSequenceEvent>> events = RLEngine.instance.getTimedEvents(playerIndex);
					midiSequenceView.setSequenceEvents(events, padInfo.beats);
					if (contentADSREdit.getVisibility() == View.VISIBLE) {
						contentMidiSequence.setVisibility(View.VISIBLE);
						contentADSREdit.setVisibility(View.GONE);
					}
					tabBtns[2].setTag(R.id.tab_content, contentMidiSequence);
				}
				else {
					if (contentMidiSequence.getVisibility() == View.VISIBLE) {
						contentADSREdit.setVisibility(View.VISIBLE);
						contentMidiSequence.setVisibility(View.GONE);
					}
					tabBtns[2].setTag(R.id.tab_content, contentADSREdit);

					// A waveform can be drawn only once peakView has a width. Otherwise a one-shot
					// layout listener waits for the first layout, removes itself, and then draws.
					if (peakView.getWidth() > 0) {
						generateWaveform(playerIndex);
					} else {
						// Wait for the first layout so the waveform width is known
						peakView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
							@Override
							public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
								peakView.removeOnLayoutChangeListener(this);
								generateWaveform(playerIndex);
							}
						});
					}
				}
			}
			// Runs on every update of a loaded pad, whichever keys changed.
			manageLinkShockSection(padInfo);

			// Audio pads get the loop or finger-drum layout depending on grid type, and any other
			// media type gets the sequence layout.
			if (padInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Audio) {
				if (currentPadController.getGridType() == PackController.GRID_LOOP_TYPE)
					contentBasic.changeLayoutType(BasicEditLayout.LOOP_LAYOUT);
				else
					contentBasic.changeLayoutType(BasicEditLayout.FD_LAYOUT);
			} else {
				contentBasic.changeLayoutType(BasicEditLayout.SEQUENCE_LAYOUT);
			}
		}

		// Mix column, play mode, quantize and gain are refreshed for empty pads too, provided the
		// pad info exists.
		if (padInfo != null) {
			if (paramKeys.contains(PadWrapperInfo.MIX_COL_INDEX_PARAM)) {
				TrackController trackController = PackController.instance.getTrackControllerAt(padInfo.mixColIndex);

				int colorID = -1;

				if (trackController != null && trackController.getTrackInfo() != null) {
					colorID = trackController.getTrackInfo().colorId;
				}

				if (colorID < 0) {
					colorID = ColorUtils.getColorIDForCol(padInfo.mixColIndex);
				}
				changeEditColors(colorID);

				// Drum grids show the one-based channel number on the colour button, matching the
				// channel dialog, while loop grids show only the colour.
				if (currentPadController.getGridType() == PackController.GRID_DRUM_TYPE)
					padColorBtn.setText(String.valueOf(padInfo.mixColIndex + 1));
				else
					padColorBtn.setText("");
			}
			if (paramKeys.contains(PadWrapperInfo.PLAY_MODE_PARAM)) {
				for (int i = 0; i < playModeBtns.length; i++) {
					// Each button's tag is its play mode id, so exactly the button equal to
					// playModeId is selected.
					int playMode = (int) playModeBtns[i].getTag();
					playModeBtns[i].setSelected((playMode == padInfo.playModeId));
				}
			}
			if (paramKeys.contains(PadWrapperInfo.QUANTIZE_PARAM)) {
				float quantizeValue = padInfo.quantize;
				int quantizeIndex = ParamConverterUtils.getParamIndexFromValue(quantizeValue, 0);
				padQuantizeBtn.setText(getResources().getStringArray(R.array.quantize_pad_values)[quantizeIndex]);
			}
			if (paramKeys.contains(PadWrapperInfo.REPLAY_QUANTIZE_PARAM)) {
				float quantizeValue = padInfo.replayQuantize;
				int quantizeIndex = ParamConverterUtils.getParamIndexFromValue(quantizeValue, 2);
				padReplayQuantizeBtn.setText(getResources().getStringArray(R.array.quantize_replay_values)[quantizeIndex]);
			}
			// Shows gain as 6 dB per doubling, computed as 6 · log2(gain). A gain of 2 shows
			// "+6.00 dB", 0.5 shows "-6.00 dB", 1 shows "0.00 dB" without a plus sign, and 0 shows
			// the negative-infinity string.
			if (paramKeys.contains(PadWrapperInfo.GAIN_PARAM)) {
				if (padInfo.gain == 0)
					gainValue.setText(R.string.neg_inf);
				else if (padInfo.gain > 1)
					gainValue.setText("+" + adsrFloatFormatter.format((6 * (Math.log(padInfo.gain) / Math.log(2)))) + " dB");
				else
					gainValue.setText(adsrFloatFormatter.format((6 * (Math.log(padInfo.gain) / Math.log(2)))) + " dB");
			}
		}
	}

	/**
	 * Group numbers above 0 are shown as digits, and 0 shows the "no" string. Link launch is
	 * enabled only inside a link group, and its selected state is updated only while enabled.
	 */
	private void manageLinkShockSection(PadWrapperInfo padInfo) {
		padShockBtn.setText(padInfo.shockGroup > 0 ? String.valueOf(padInfo.shockGroup) : getString(R.string.no));
		padLinkBtn.setText(padInfo.linkGroup > 0 ? String.valueOf(padInfo.linkGroup) : getString(R.string.no));
		if (padInfo.linkGroup > 0) {
			padLinkLaunchBtn.setEnabled(true);
			padLinkLaunchLabel.setEnabled(true);
			if (padInfo.isLinkLauncher) {
				padLinkLaunchBtn.setSelected(true);
			}
			else {
				padLinkLaunchBtn.setSelected(false);
			}
		}
		else {
			padLinkLaunchBtn.setEnabled(false);
			padLinkLaunchLabel.setEnabled(false);
		}
	}

	@Override
	public void onPadLoading(PadController padController) {}

	/**
	 * Requests one peak per density-independent pixel of peakView's inner width, covering only the
	 * region between cutStart and cutEnd. With a 400 px view, 10 px padding on each side and
	 * density 2, it asks for (380 / 2 + 0.5), which is 190 peaks.
	 */
	private void generateWaveform(final int playerIndex) {
		int numPeaks = (int) ((peakView.getWidth() - peakView.getPaddingLeft() - peakView.getPaddingRight()) / getResources().getDisplayMetrics().density + 0.5f);
		float[] waveBuff = new float[numPeaks];
		PadWrapperInfo padWrapperInfo = currentPadController.getPadWrapperInfo();
		final float cutStart = padWrapperInfo.cutStart;
		float cutEnd = padWrapperInfo.cutEnd;
		RLEngine.instance.players.getWaveform(playerIndex, waveBuff, cutStart, (cutEnd - cutStart));
		peakView.preLoadPeakPoints(waveBuff, true);
	}

	/**
	 * Moves every per-pad registration from the old pad to the new one. The old pad listener and
	 * engine listeners are removed first, so widgets never follow two players. Then layout and tab
	 * availability are set for the new pad, and the sliders and views are registered against its
	 * player index.
	 */
	@Override
	public void onCurrentPadControllerChanged(PadController newPadController) {

		if(currentPadController != null) {
			currentPadController.unRegisterPadListener(this);
			RLEngine.instance.players.unRegisterListener(currentPadController.getPlayerIndex(), gainSlider);
			RLEngine.instance.players.unRegisterListener(currentPadController.getPlayerIndex(), panSlider);
			RLEngine.instance.players.unRegisterListener(currentPadController.getPlayerIndex(), adsrView);
			RLEngine.instance.players.unRegisterListener(currentPadController.getPlayerIndex(), midiSequenceView);
		}

		currentPadController = newPadController;

		if (currentPadController != null) {
			changeLayoutDependingOnGridType(currentPadController.getGridType());

			currentPadController.registerPadListener(this, true);
			final PadWrapperInfo padWrapperInfo = currentPadController.getPadWrapperInfo();
			// Sequence tab rules apply only to loaded pads, and empty pads are already limited by
			// manageEmptyPad.
			if (!manageEmptyPad(padWrapperInfo)) {
				manageSequencePad(padWrapperInfo);
			}
			int playerIdx = currentPadController.getPlayerIndex();
			// The engine calls back the named method on each widget: setProgress on the sliders,
			// onBeatsChanged on the envelope view, and the time-synced progress and duration
			// methods.
			RLEngine.instance.players.registerListener(playerIdx, RLPlayer.ListenableParam._GAIN, "setProgress", gainSlider);
			RLEngine.instance.players.registerListener(playerIdx, RLPlayer.ListenableParam._PAN, "setProgress", panSlider);
			RLEngine.instance.players.registerListener(playerIdx, RLPlayer.ListenableParam._BEATS, "onBeatsChanged", adsrView);
			RLEngine.instance.players.registerTimeSyncedListener(playerIdx, RLPlayer.ListenableParam._DURATION, "onDurationChanged", adsrView);
			RLEngine.instance.players.registerTimeSyncedListener(playerIdx, RLPlayer.ListenableParam.PROGRESS_PERCENT, "onProgressPercentChanged", midiSequenceView);
			RLEngine.instance.players.registerTimeSyncedListener(playerIdx, RLPlayer.ListenableParam.PROGRESS_STEP, "onProgressStepChanged", midiSequenceView);
		}
	}

	/**
	 * Loop grids label the envelope ends as position and length and offer time stretch. Other
	 * grids use start and end labels and hide time stretch.
	 */
	private void changeLayoutDependingOnGridType(int gridType) {
		adsrController.setGridType(currentPadController.getGridType());
		if(gridType == PackController.GRID_LOOP_TYPE) {

			adsrStartBtn.setText(R.string.pos);
			adsrEndBtn.setText(R.string.length);

			padTimeStretchBtn.setVisibility(View.VISIBLE);
			padTimeStretchLabel.setVisibility(View.VISIBLE);
		}else {
			adsrStartBtn.setText(R.string.start);
			adsrEndBtn.setText(R.string.end);

			padTimeStretchBtn.setVisibility(View.GONE);
			padTimeStretchLabel.setVisibility(View.GONE);
		}

		if (currentPadController.getPadWrapperInfo() != null) {
			if (gridType == PackController.GRID_LOOP_TYPE) {
				padTransposeTextView.setText(getString(R.string.transpose_with_value, currentPadController.getPadWrapperInfo().pitch));
			} else {
				padTransposeTextView.setText(getString(R.string.pitch_with_value, currentPadController.getPadWrapperInfo().pitch));
			}
		}

	}

	/**
	 * The current-pad and recording listeners can be added only once PackController exists, so
	 * they are attached here rather than in onCreateView.
	 */
	@Override
	public void packControllerCreated() {
		PackController.instance.addCurrentPadControllerListener(this, true);
		PackController.instance.registerPadRecordListener(this, true);
	}

	/**
	 * Detaches from the pack and the current pad before PackController goes away, so no callbacks
	 * arrive for a destroyed pack.
	 */
	@Override
	public void packControllerWillBeDestroyed() {
		PackController.instance.removeCurrentPadControllerListener(this);
		PackController.instance.unregisterPadRecordListener(this);
		if(currentPadController != null){
			currentPadController.unRegisterPadListener(this);
		}
	}

	/**
	 * Marks exactly the button tagged with the new type, then mirrors the selection on the
	 * envelope view and label.
	 */
	@Override
	public void onADSRParameterSelected(ADSRController.ADSRType newCurrentParam) {
		for (View adsrBtn : adsrBtns) {
			adsrBtn.setSelected(newCurrentParam == adsrBtn.getTag());
		}
		adsrView.selectParameter(newCurrentParam);
		setValueAdsrToTextView(newCurrentParam);
	}

	/**
	 * Every value change is sent to the pad, but the label changes only for the parameter
	 * currently selected. Values dragged for another type stay hidden.
	 */
	@Override
	public void onADSRParamValueChange(ADSRController.ADSRType type, float param) {
		if (adsrView != null) {
			currentPadController.setADSRValue(type, param);
			if (type == adsrController.getCurrentParamType()) {
				setValueAdsrToTextView(type);
			}
		}
	}

	/**
	 * Resets the envelope on the pad. The waveform is regenerated in a later message on this
	 * thread's looper, after resetADSR has returned.
	 */
	@Override
	public void onResetADSR() {
		currentPadController.resetADSR();
		new Handler().post(
				new Runnable() {
					@Override
					public void run() {
						generateWaveform(currentPadController.getPlayerIndex());
					}
				}
		);
	}

	/**
	 * The controller converts the normalised parameter into a time string for this player. Drum
	 * grids are flagged separately, and output uses the shared two-decimal formatter.
	 */
	private void setValueAdsrToTextView(ADSRController.ADSRType param) {
		PadWrapperInfo padWrapperInfo = currentPadController.getPadWrapperInfo();
		if (padWrapperInfo != null) {
			String value = adsrController.convertNormalizedADSRParamToTimeString(param, currentPadController.getPlayerIndex(), currentPadController.getGridType() == PackController.GRID_DRUM_TYPE, padWrapperInfo, adsrFloatFormatter);
			adsrValue.setText(value);
		}
	}

	/**
	 * Keeps recLengthBtn in step with the stored record-length index, including changes made by
	 * the list dialog, which writes only the preference.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(TextUtils.equals("record_length", key)){
			int recLengthIndex = sharedPreferences.getInt(key, 4);
			recLengthBtn.setText(getResources().getStringArray(R.array.record_length)[recLengthIndex]);
		}
	}

	/**
	 * Registered by name as the master-clock callback while recording state 2 lasts. It shows a
	 * countdown from the step within a 32-step bar: steps 0–7 show "0", 8–15 show "3", 16–23 show
	 * "2", and 24–31 show "1". For example, step 40 gives 40 % 32 = 8, then 8 / 8 = 1, which shows
	 * "3".
	 */
	public void recordClockStep(int step){
		int quantizedStep = step%32;
		quantizedStep/=8;
		if (quantizedStep == 0) {
			recStopBtn.setText("0");
		}else
			recStopBtn.setText(String.valueOf(4-quantizedStep));

	}

	/**
	 * Updates the record controls for a player record state. Engine unregistration is posted to
	 * the main looper rather than done inline.
	 */
	public void recordPadState(int state){
		Log.w("Record", "Pad State : " + state);
		if (state == RLPlayer.PLAYER_RECORD_ON) {
			recStopBtn.setText("Stop");
			recProgressBar.setProgress(0);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					RLEngine.instance.unRegisterListener(RLEngine.ListenableParam.MASTER_CLOCK_STEP, QuickEditFragment.this);
				}
			});

		}else if (state == RLPlayer.PLAYER_OFF){
			recProgressBar.setProgress(0);
			recProgressBar.setVisibility(View.INVISIBLE);
			recStartBtn.setVisibility(View.VISIBLE);
			recStopBtn.setVisibility(View.INVISIBLE);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					RLEngine.instance.unRegisterListener(QuickEditFragment.this);
					RLEngine.instance.players.unRegisterListener(currentPadController.getPlayerIndex(), QuickEditFragment.this);
				}
			});
		}
	}
	/**
	 * Registered by name for the recording pad's progress. A fraction of 0.37 becomes 37 on the
	 * progress bar.
	 */
	public void recordPadProgress(double progress){
		recProgressBar.setProgress((int) (100 * progress));
	}

	/**
	 * Ignores recordings on other pads. State 2 follows the master clock with the countdown, state
	 * 1 switches to recording progress, and state 0 removes both listeners and restores the start
	 * button.
	 */
	@Override
	public void onPadRecordChanged(int recordingState, int padIndex, PadWrapperInfo padRecordInfo, boolean isSequence) {

		if (currentPadController != null && currentPadController.getPlayerIndex() == padIndex) {
			if (recordingState == 2) {
				RLEngine.instance.registerTimeSyncedListener(RLEngine.ListenableParam.MASTER_CLOCK_STEP, "recordClockStep", this);
				recProgressBar.setVisibility(View.VISIBLE);
				recStartBtn.setVisibility(View.INVISIBLE);
				recStopBtn.setVisibility(View.VISIBLE);
			}
			if (recordingState == 1) {
				RLEngine.instance.unRegisterListener(RLEngine.ListenableParam.MASTER_CLOCK_STEP,QuickEditFragment.this);
				RLEngine.instance.players.registerTimeSyncedListener(padIndex, RLPlayer.ListenableParam.PROGRESS_PERCENT, "recordPadProgress", QuickEditFragment.this);
				recStopBtn.setText(R.string.stop);
				recProgressBar.setVisibility(View.VISIBLE);
				recStartBtn.setVisibility(View.INVISIBLE);
				recStopBtn.setVisibility(View.VISIBLE);
			} else if (recordingState == 0) {
				RLEngine.instance.unRegisterListener(QuickEditFragment.this);
				RLEngine.instance.players.unRegisterListener(currentPadController.getPlayerIndex(), QuickEditFragment.this);

				recProgressBar.setProgress(0);
				recProgressBar.setVisibility(View.INVISIBLE);
				recStartBtn.setVisibility(View.VISIBLE);
				recStopBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Expands the info panel to its parent's full height while showing the given view, or
	 * collapses it to the fixed panel_info_size and hides the view. requestLayout applies the new
	 * height.
	 */
	private void togglePanelInfo(View viewToToggle) {
		boolean shouldExpand = viewToToggle.getVisibility() != View.VISIBLE;
		if (shouldExpand) {
			panelInfo.getLayoutParams().height = ((View) panelInfo.getParent()).getHeight();
			viewToToggle.setVisibility(View.VISIBLE);
		} else {
			panelInfo.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.panel_info_size);
			viewToToggle.setVisibility(View.INVISIBLE);
		}

		panelInfo.requestLayout();
	}

	/**
	 * Switches the visible tab. Engine recording is on only for the record tab, and opening it
	 * checks the permission, showing the rationale text or requesting permission directly. Each
	 * tab's content comes from its R.id.tab_content tag, so the content swapped into tab 2 is
	 * handled automatically.
	 */
	private void displayTabIdx(int newTabIdx) {
		if (getActivity() == null || RLEngine.instance == null)
			return;
		RLEngine.instance.activateRecord(newTabIdx == RECORD_TAB_INDEX);
		if (newTabIdx == RECORD_TAB_INDEX) {
			final int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
					recordPermission.setVisibility(View.VISIBLE);
				} else {
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
				}
			} else {
				recordPermission.setVisibility(View.GONE);
			}
		}

		for (int i = 0; i < tabBtns.length; i++) {
			View contentView = (View) tabBtns[i].getTag(R.id.tab_content);
			if (i == newTabIdx) {
				tabBtns[i].setSelected(true);
				if (contentView != null)
					contentView.setVisibility(View.VISIBLE);
			} else {
				tabBtns[i].setSelected(false);
				if (contentView != null)
					contentView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A pad counts as empty when it has no info or a negative sampleId. Empty pads fall back to
	 * the basic tab unless they are on the basic or record tab, keep only those two tabs enabled,
	 * and lose the sample info button with its expanded panel.
	 */
	private boolean manageEmptyPad(PadWrapperInfo padWrapperInfo) {
		boolean isEmpty = false;
		if (padWrapperInfo == null || padWrapperInfo.sampleId < 0) {
			isEmpty = true;
			if (currentTabIdx != 0 && currentTabIdx != RECORD_TAB_INDEX) {
				currentTabIdx = 0;
				displayTabIdx(currentTabIdx);
			}

			for (int i = 0; i < tabBtns.length; i++) {
				tabBtns[i].setEnabled(i == 0 || i == RECORD_TAB_INDEX);
			}
			sampleInfoBtn.setEnabled(false);
			sampleInfoBtn.setVisibility(View.INVISIBLE);
			if (sampleDetailsFrame.getVisibility() == View.VISIBLE) {
				togglePanelInfo(sampleDetailsFrame);
			}
		} else {
			for (ImageButton tabBtn : tabBtns) {
				tabBtn.setEnabled(true);
			}
			sampleInfoBtn.setEnabled(true);
			sampleInfoBtn.setVisibility(View.VISIBLE);
		}
		return isEmpty;
	}

	/**
	 * Sequence pads cannot use tab 1. If it is open, the view falls back to the basic tab before
	 * the button is disabled.
	 */
	private void manageSequencePad(PadWrapperInfo padWrapperInfo) {
		if (padWrapperInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Sequence) {
			if (currentTabIdx == EDIT_ADVANCED_TAB_INDEX) {
				currentTabIdx = 0;
				displayTabIdx(currentTabIdx);
			}
			tabBtns[EDIT_ADVANCED_TAB_INDEX].setEnabled(false);
		} else
			tabBtns[EDIT_ADVANCED_TAB_INDEX].setEnabled(true);
	}

	private boolean canOpenTab(int tabIdx) {
		if (tabIdx == RECORD_TAB_INDEX) {
			return checkRecordPermission();
		} else {
			return true;
		}
	}

	/**
	 * Returns true when permission is granted. When it is denied, this returns false and either
	 * shows an explanation Snackbar whose action requests permission, or requests it directly.
	 */
	private boolean checkRecordPermission() {

		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_DENIED) {


			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.RECORD_AUDIO)) {

				// Without a view there is nowhere to show the Snackbar, and true is returned
				// without requesting permission.
				if (getView() == null) {
					return true;
				}
				// Show an explanation to the user; the permission is requested
				// again once the user acknowledges it.
				Snackbar.make(getView(), getString(R.string.record_permission_explain), Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 1111);
					}
				}).show();


			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.RECORD_AUDIO},
						1111);
			}

			return false;
		} else {
			return true;
		}
	}


	/**
	 * Only unlocks the colour grid. A purchase that disappears is handled by
	 * checkColorGridDisableFrame the next time the grid is shown.
	 */
	@Override
	public void onPurchasesUpdated() {
		if (RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.editcolors")) {
			colorGrid.setEnabled(true);
			editColorDisableFrame.setVisibility(View.GONE);
		}
	}
}
