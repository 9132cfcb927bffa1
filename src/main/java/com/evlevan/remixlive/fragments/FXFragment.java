/*
 * Drives an effects screen: an XY pad, a list of effect types, beat-repeat (roll) pads, a lock
 * toggle, and a selector between the master and each track column with its vumeter.
 * currentFxColIdx decides the target of every control: -1 sends calls to RLEngine.instance's
 * master methods, and 0 or more sends them to RLEngine.instance.tracks with that column index.
 * Native listeners for the pad are attached when the engine starts and detached before it stops,
 * and switching target detaches them before attaching them again. PackController track changes
 * refresh the effect name, the lock indicators and the vumeter colours, and billing state decides
 * whether picking an effect selects it or starts a purchase.
 */
package com.evlevan.remixlive.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evlevan.common.billing.AbstractBillingController;
import com.evlevan.common.widgets.FxGridView;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.FXListAdapter;
import com.evlevan.remixlive.app.RemixliveActivity;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.TrackController;
import com.evlevan.remixlive.drawable.FxGridDrawable;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLTrack;
import com.evlevan.remixlive.objects.TrackWrapperInfo;
import com.evlevan.remixlive.utils.ColorUtils;
import com.evlevan.remixlive.utils.FXUtils;
import com.evlevan.remixlive.widget.BeatRepeatLayout;
import com.evlevan.remixlive.widget.RLVumeter;

import java.util.ArrayList;
import java.util.List;

public final class FXFragment extends Fragment implements PackController.TrackChangedListener, FXListAdapter.OnFxClickListener, RLEngine.Listener, PackController.Listener, AbstractBillingController.BillingPurchasesListener {

	private FxGridView fxGridView;
	private ImageButton lockBtn;
	private Button fxNameBtn;
	private RecyclerView fxRecyclerView;
	private BeatRepeatLayout beatRepeatLayout;

	private View masterBtn;
	private View fxLockMasterIndicator;

	/**
	 * -1 selects the master; 0 to numCols-1 select a column. The value also indexes trackBtns, so
	 * it must stay below numCols.
	 */
	private int currentFxColIdx = -1;

	/**
	 * trackBtns, trackIndicatorBts and vumeterList are filled in the same loop, so entry i of each
	 * belongs to column i.
	 */
	private List<RLVumeter> vumeterList = new ArrayList<>();
	private List<View> trackBtns = new ArrayList<>();
	private List<View> trackIndicatorBts = new ArrayList<>();

	/**
	 * Non-zero while a roll pad is held, so a target switch can move the running roll to the new
	 * target.
	 */
	private float currentBeatValue = 0.f;
	/**
	 * True from a grid DOWN or MOVE until UP or CANCEL; its inverse is passed to toggleFXLock.
	 */
	private boolean gridTouch = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.fragment_fx, container, false);
		fxNameBtn = (Button) fragmentView.findViewById(R.id.fx_name_btn);
		fxNameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name button's selected state mirrors whether the effect list is open.
				if (fxRecyclerView.getVisibility() == View.VISIBLE) {
					fxRecyclerView.setVisibility(View.GONE);
				} else {
					fxRecyclerView.setVisibility(View.VISIBLE);
				}
				fxNameBtn.setSelected(fxRecyclerView.getVisibility() == View.VISIBLE);
			}
		});
		masterBtn = fragmentView.findViewById(R.id.master_btn);
		// Tag -1 lets the shared track click listener treat the master as column -1.
		masterBtn.setTag(-1);
		masterBtn.setOnClickListener(onTrackBtnClickListener);
		fxLockMasterIndicator = fragmentView.findViewById(R.id.fx_master_lock_indicator);
		lockBtn = (ImageButton) fragmentView.findViewById(R.id.fx_lock_btn);
		lockBtn.setOnClickListener(onLockClickListener);

		LinearLayout trackVumeterContainer = (LinearLayout) fragmentView.findViewById(R.id.vumeter_tracks_container);
		int numCols = getResources().getInteger(R.integer.numCols);
		// The fragment can outlive its view, so the lists are emptied before a new view is
		// inflated; otherwise old views would keep the low indices.
		vumeterList.clear();
		trackBtns.clear();
		trackIndicatorBts.clear();
		for (int i = 0; i < numCols; i++) {
			ViewGroup trackLayout = (ViewGroup) inflater.inflate(R.layout.tracks_vumeters_layout, trackVumeterContainer, false);
			Button trackBtn = (Button) trackLayout.findViewById(R.id.track_selector);
			View trackIndicator = trackLayout.findViewById(R.id.fx_lock_indicator);
			// The label is 1-based for display, while the tag holds the 0-based column index.
			trackBtn.setText(String.valueOf(i + 1));
			trackBtn.setTag(i);
			trackBtn.setOnClickListener(onTrackBtnClickListener);
			trackBtns.add(trackBtn);
			trackIndicatorBts.add(trackIndicator);
			trackVumeterContainer.addView(trackLayout);


			RLVumeter vumeter = (RLVumeter) trackLayout.findViewById(R.id.track_vumeter);
			vumeterList.add(vumeter);
		}

		fxGridView = (FxGridView) fragmentView.findViewById(R.id.fx_grid_view);
		fxGridView.setOnTouchListener(onGridTouch);
		fxGridView.setBackground(new FxGridDrawable(inflater.getContext()));

		fxRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);
		fxRecyclerView.setAdapter(new FXListAdapter(this));
		fxRecyclerView.setLayoutManager(new LinearLayoutManager(fragmentView.getContext(), LinearLayoutManager.VERTICAL, false));

		beatRepeatLayout = (BeatRepeatLayout) fragmentView.findViewById(R.id.beat_repeat_layout);
		int numBeatPads = beatRepeatLayout.getChildCount();
		for (int i = 0; i < numBeatPads; i++) {
			View beatBtn = beatRepeatLayout.getChildAt(i);
			// Each pad's tag is expected to be a numeric String, parsed as the roll beat value on
			// touch.
			beatBtn.setOnTouchListener(onBeatBtnTouchListener);
		}
		// The layout listener handles UP and CANCEL, which stops the roll for every pad.
		beatRepeatLayout.setOnTouchListener(onBeatLayoutTouchListener);


		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getActivity() != null && getActivity() instanceof RemixliveActivity) {
			// currentFxColIdx is a field, so the selection survives a view rebuild and is restored
			// here.
			if (currentFxColIdx < 0) {
				masterBtn.setSelected(true);
			} else {
				trackBtns.get(currentFxColIdx).setSelected(true);
			}
			RemixliveBillingController.getInstance().addPurchaseUpdateListener(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		vumeterList.clear();
		RemixliveBillingController.getInstance().removePurchaseUpdateListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		RLEngine.addListener(this);
		PackController.addListener(this);
	}

	@Override
	public void onStop() {
		PackController.removeListener(this);
		RLEngine.removeListener(this);
		// Drops queued touch input on the pad so no late event reaches the engine after listeners
		// are removed.
		fxGridView.cancelPendingInputEvents();
		super.onStop();
	}


	@Override
	public void onFxClick(RLEngine.Fx_Type fxType) {
		String sku = FXUtils.getSkuFromFxType(fxType);
		// An empty sku marks a free effect. Otherwise the effect is applied only if bought, and if
		// not a purchase flow starts and the list stays open.
		if (TextUtils.isEmpty(sku) || RemixliveBillingController.isInAppPurchased(sku)) {
			// With the master selected this passes -1 as the column index.
			TrackController trackController = PackController.instance.getTrackControllerAt(currentFxColIdx);
			trackController.selectFX(fxType);
			fxRecyclerView.setVisibility(View.GONE);
			if (fxNameBtn != null) {
				fxNameBtn.setText(FXUtils.getFXStringRes(fxType));
				fxNameBtn.setSelected(false);
			}
		} else {
			RemixliveBillingController.getInstance().buySkuItem(sku, getActivity(), "inapp");
		}
	}

	//--- RLEngine Listener
	@Override
	public void engineDidStart() {
		int numVumeters = vumeterList.size();
		for (int i = 0; i < numVumeters; i++) {
			RLVumeter vumeter = vumeterList.get(i);
			// Each vumeter i follows track i: VU levels through a time-synced listener, mute state
			// through a plain one.
			RLEngine.instance.tracks.registerTimeSyncedListener(i, RLTrack.ListenableParam.VU_METER, "vumeterChanged", vumeter);
			RLEngine.instance.tracks.registerListener(i, RLTrack.ListenableParam.MUTE_ENABLED, "muteChanged", vumeter);
		}
		registerNativeListenersForGridView();
	}

	@Override
	public void engineWillStop() {
		int numVumeters = vumeterList.size();
		for (int i = 0; i < numVumeters; i++) {
			RLVumeter vumeter = vumeterList.get(i);
			RLEngine.instance.tracks.unRegisterListener(i, vumeter);
		}
		unregisterNativeListenersForGridView();
	}

	@Override
	public void packControllerCreated() {
		PackController.instance.registerTrackListener(this, true);
	}

	@Override
	public void packControllerWillBeDestroyed() {
		PackController.instance.unregisterTrackListener(this);
	}

	@Override
	public void onTrackChanged(int colIndex, TrackWrapperInfo trackInfo) {
		// -1 means no colour came from trackInfo, which triggers the column's default colour
		// below.
		int colorID = -1;
		if (trackInfo != null) {
			if (colIndex == currentFxColIdx) {
				if (fxNameBtn != null) {
					fxNameBtn.setText(FXUtils.getFXStringRes(trackInfo.fxType));
				}
				if (lockBtn != null) {
					lockBtn.setSelected(trackInfo.fxLock);
				}
			}
			// A negative index is the master, which has its own lock indicator instead of a column
			// one.
			if (colIndex >= 0) {
				trackIndicatorBts.get(colIndex).setVisibility(trackInfo.fxLock ? View.VISIBLE : View.GONE);
			} else {
				fxLockMasterIndicator.setVisibility(trackInfo.fxLock ? View.VISIBLE : View.GONE);
			}
			colorID = trackInfo.colorId;
		}


		// The master has no vumeter in the list, so only columns get a colour; e.g. column 2 with
		// null trackInfo takes getColorIDForCol(2).
		if (colIndex >= 0) {
			if (colorID < 0) {
				colorID = ColorUtils.getColorIDForCol(colIndex);
			}

			RLVumeter vumeter = vumeterList.get(colIndex);
			vumeter.setVumeterColor(ColorUtils.getPadActiveColor(colorID));
		}

	}

	/**
	 * Used to connect the Fx GridView to the native layer
	 */
	public void registerNativeListenersForGridView() {
		// The master uses engine-wide parameters; a column uses the track parameters for
		// currentFxColIdx.
		if (currentFxColIdx < 0) {
			RLEngine.instance.registerListener(RLEngine.ListenableParam.FX_ENABLED, "fxEnabledListener", fxGridView);
			RLEngine.instance.registerListener(RLEngine.ListenableParam.FX_PARAM, "positionListener", fxGridView);
		} else {
			RLEngine.instance.tracks.registerListener(currentFxColIdx, RLTrack.ListenableParam.FX_ENABLED, "fxEnabledListener", fxGridView);
			RLEngine.instance.tracks.registerListener(currentFxColIdx, RLTrack.ListenableParam.FX_PARAM, "positionListener", fxGridView);
		}
	}

	/**
	 * Used to disconnect the Fx GridView from the native layer
	 */
	public void unregisterNativeListenersForGridView() {
		// Must run while currentFxColIdx still holds the index used at registration, which is why
		// the click listener calls it before changing the index.
		if (currentFxColIdx < 0) {
			RLEngine.instance.unRegisterListener(fxGridView);
		} else {
			RLEngine.instance.tracks.unRegisterListener(currentFxColIdx, fxGridView);
		}
	}


	// LISTENERS

	/**
	 * Used to reset the current track id if it changes and load it's FX specificities
	 */
	private final View.OnClickListener onTrackBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the column index, or -1 for the master button.
			int colIndex = (int) v.getTag();
			if (colIndex != currentFxColIdx) {

				if (currentFxColIdx < 0) {
					masterBtn.setSelected(false);
				} else {
					trackBtns.get(currentFxColIdx).setSelected(false);
				}

				// A held roll is stopped on the old target here and started again on the new one
				// below with the same beat value, so it follows the selection.
				if (currentBeatValue > 0) {
					if (currentFxColIdx < 0) {
						RLEngine.instance.setRoll(false, 0.f);
					} else {
						RLEngine.instance.tracks.setRoll(currentFxColIdx, false, 0.f);
					}
				}

				// Detach from the old target, change the index, then attach to the new one;
				// reversing this would leave the pad bound to the old target.
				unregisterNativeListenersForGridView();
				currentFxColIdx = colIndex;
				registerNativeListenersForGridView();

				TrackController trackController = PackController.instance.getTrackControllerAt(currentFxColIdx);
				// Reuses the track-change handler to refresh the name, lock state, indicator and
				// colour for the new target.
				onTrackChanged(currentFxColIdx, trackController.getTrackInfo());
				lockBtn.setSelected(trackController.isFXLock());

				v.setSelected(true);

				if (currentBeatValue > 0) {
					if (currentFxColIdx < 0) {
						RLEngine.instance.setRoll(true, currentBeatValue);
					} else {
						RLEngine.instance.tracks.setRoll(currentFxColIdx, true, currentBeatValue);
					}
				}
			}
		}
	};
	/**
	 * Used to store the FX properties in the track
	 */
	private View.OnTouchListener onGridTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// DOWN only enables the effect; the position is sent on MOVE.
					gridTouch = true;
				{
					if (currentFxColIdx < 0) {
						RLEngine.instance.enableFx(true);
					} else {
						RLEngine.instance.tracks.enableFx(currentFxColIdx, true);
					}
				}
				break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					gridTouch = false;
					TrackController trackController = PackController.instance.getTrackControllerAt(currentFxColIdx);

					// Coordinates are normalised to 0..1, with y flipped so the bottom is 0: a
					// touch at y=150 on a 200-high view gives 1-0.75=0.25. Clamping covers a
					// finger that leaves the view.
					float x_pos = event.getX() / v.getWidth();
					float y_pos = 1.0f - (event.getY() / v.getHeight());

					if (x_pos < 0)
						x_pos = 0;
					else if (x_pos > 1)
						x_pos = 1;

					if (y_pos < 0)
						y_pos = 0;
					else if (y_pos > 1)
						y_pos = 1;

					// Only the release position is saved to the track. The effect is switched off
					// only when unlocked, so a locked effect keeps running at that position.
					trackController.saveFxParam(x_pos, y_pos);

					if (!trackController.isFXLock()) {
						if (currentFxColIdx < 0) {
							RLEngine.instance.enableFx(false);
						} else {
							RLEngine.instance.tracks.enableFx(currentFxColIdx, false);
						}
					}
				}
				break;
				// MOVE sends live values to the engine without saving them; saving happens on
				// release.
				case MotionEvent.ACTION_MOVE: {
					gridTouch = true;
					float x_pos = event.getX() / v.getWidth();
					float y_pos = 1.0f - (event.getY() / v.getHeight());

					if (x_pos < 0)
						x_pos = 0;
					else if (x_pos > 1)
						x_pos = 1;

					if (y_pos < 0)
						y_pos = 0;
					else if (y_pos > 1)
						y_pos = 1;

					if (currentFxColIdx < 0) {
						RLEngine.instance.setFxParam(x_pos, y_pos);
					} else {
						RLEngine.instance.tracks.setFxParam(currentFxColIdx, x_pos, y_pos);
					}
				}
				break;
				default:
					// Unhandled actions return false so they are not consumed.
					return false;
			}
			return true;
		}
	};

	/**
	 * Used to activate Roll effect
	 */
	private final View.OnTouchListener onBeatBtnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Throws NumberFormatException if the pad's tag is not a numeric string.
					currentBeatValue = Float.valueOf((String) v.getTag());
					if (currentFxColIdx < 0) {
						RLEngine.instance.setRoll(true, currentBeatValue);
					} else {
						RLEngine.instance.tracks.setRoll(currentFxColIdx, true, currentBeatValue);
					}
					v.setSelected(true);
				}
				break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					// Releasing a pad only clears its highlight; the roll itself is stopped by the
					// layout listener.
					v.setSelected(false);
				}
				break;
				default:
					break;
			}
			return true;
		}
	};

	private final View.OnTouchListener onBeatLayoutTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				// On release, stops the roll on the current target, clears the beat value and
				// deselects every pad.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					if (currentFxColIdx < 0) {
						RLEngine.instance.setRoll(false, 0.f);
					} else {
						RLEngine.instance.tracks.setRoll(currentFxColIdx, false, 0.f);
					}
					currentBeatValue = 0.f;
					for (int i = 0; i < beatRepeatLayout.getChildCount(); i++) {
						View beatBtn = beatRepeatLayout.getChildAt(i);
						beatBtn.setSelected(false);
					}
				}
				break;
			}

			// Returns false even after handling, so the event is never consumed here.
			return false;
		}
	};

	private final View.OnClickListener onLockClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TrackController trackController = PackController.instance.getTrackControllerAt(currentFxColIdx);
			// Passes true only when no grid touch is in progress.
			trackController.toggleFXLock(!gridTouch);
		}
	};

	@Override
	public void onPurchasesUpdated() {
		// Rebinding the list lets rows show the updated purchase state.
		if (fxRecyclerView != null && fxRecyclerView.getAdapter() != null) {
			fxRecyclerView.getAdapter().notifyDataSetChanged();
		}
	}
}
