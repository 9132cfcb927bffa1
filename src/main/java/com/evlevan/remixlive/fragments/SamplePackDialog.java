/*
 * Shows a dialog with a simplified pack list, hosted as a child fragment, and three radio buttons
 * that choose how a tapped pack is loaded: the whole pack, its loop grid or its drum grid. Tapping
 * a row reads that pack from the list adapter's cursor. It then runs an asynchronous query for the
 * pack's preferred session, sized to the configured grid columns and rows, and hands the first
 * result row to PackController.instance. The radio listener writes loadStyle and the query
 * callback reads it, so the choice in force when the query completes decides what is loaded.
 */
package com.evlevan.remixlive.fragments;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.objects.PackWrapperInfo;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.objects.TrackWrapperInfo;

public final class SamplePackDialog extends DialogFragment implements RecyclerViewFragment.ItemClickFromFragmentListener{

	/**
	 * Values stored in loadStyle; LOAD_ALL doubles as the fallback for any unmatched radio id or
	 * style.
	 */
	private static final int LOAD_ALL = 0;
	private static final int LOAD_LOOP = 1;
	private static final int LOAD_FD = 2;

	/**
	 * Read when the session query completes, not when the row is tapped.
	 */
	int loadStyle = LOAD_ALL;

	private SamplePackFragment samplePackFragment;
	private RadioButton loadPackBtn;
	private RadioButton loadLoopBtn;
	private RadioButton loadFDBtn;

	public SamplePackDialog() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SamplePackDialog);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_sample_pack, container, false);

		// Reuses a child fragment that the child fragment manager already holds under this tag, so
		// a recreated dialog does not add a second list.
		samplePackFragment = (SamplePackFragment) getChildFragmentManager().findFragmentByTag("SampleFragment");
		if (samplePackFragment == null) {
			samplePackFragment = new SamplePackFragment();
			Bundle args = new Bundle();
			args.putBoolean("simple_version_key", true);
			samplePackFragment.setArguments(args);
			getChildFragmentManager().beginTransaction().add(R.id.dialog_container, samplePackFragment, "SampleFragment").commit();

		}
		// Runs on every view creation, so both a newly built and a reused list fragment report
		// clicks to this dialog.
		samplePackFragment.setItemClickFromFragmentListener(this);

		loadPackBtn = (RadioButton) v.findViewById(R.id.load_pack_radio);
		loadLoopBtn = (RadioButton) v.findViewById(R.id.load_loop_grid_radio);
		loadFDBtn = (RadioButton) v.findViewById(R.id.load_fd_grid_radio);
		View.OnClickListener onRadioClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RadioButton radioButton = (RadioButton) view;
				int checkedId = radioButton.getId();
				// Any id other than the loop or drum radio, including the pack radio, maps to
				// LOAD_ALL.
				switch (checkedId){
					case R.id.load_loop_grid_radio:
						loadStyle = LOAD_LOOP;
						break;
					case R.id.load_fd_grid_radio:
						loadStyle = LOAD_FD;
						break;
					default:
						loadStyle = LOAD_ALL;
						break;
				}
				// Rewrites all three checked states, so exactly one radio stays checked after each
				// click.
				onLoadStyleChanged();
			}
		};
		loadPackBtn.setOnClickListener(onRadioClickListener);
		loadLoopBtn.setOnClickListener(onRadioClickListener);
		loadFDBtn.setOnClickListener(onRadioClickListener);

		getDialog().setCanceledOnTouchOutside(true);

		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Brings the radios in line with loadStyle once the view exists, for example checking the
		// pack radio for the default LOAD_ALL.
		onLoadStyleChanged();
	}

	private void onLoadStyleChanged() {
		loadPackBtn.setChecked(loadStyle == LOAD_ALL);
		loadLoopBtn.setChecked(loadStyle == LOAD_LOOP);
		loadFDBtn.setChecked(loadStyle == LOAD_FD);
	}

	@Override
	public boolean onRecyclerItemClick(RecyclerViewFragment fragment, RecyclerView.ViewHolder vh, int position, View view) {
		// Without a PackController instance the click is still consumed but nothing is queried or
		// loaded.
		if (PackController.instance != null){
			RecyclerViewCursorAdapter cursorAdapter = (RecyclerViewCursorAdapter) fragment.getRecyclerViewAdapter();
			final Cursor c = cursorAdapter.getCursorAtAdapterPosition(position);
			final PackWrapperInfo packInfo = new PackWrapperInfo(c);

			RLAsyncQueryHandler loadSessionHandler = new RLAsyncQueryHandler(getContext().getContentResolver()){
				@Override
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					// Skips loading when the dialog lost its activity or was detached while the
					// query ran; the cursor is closed on both branches.
					if (cursor != null && getActivity() != null && !isDetached()) {
						// An empty result loads nothing; otherwise the cursor stays on its first
						// row for the loaders below.
						if (cursor.moveToFirst()) {
							switch (loadStyle) {
								case LOAD_LOOP:
									loadGrid(packInfo, cursor, PackController.GRID_LOOP_TYPE);
									break;
								case LOAD_FD:
									loadGrid(packInfo, cursor, PackController.GRID_DRUM_TYPE);
									break;
								default:
									loadWholePack(packInfo, cursor);
									break;
							}
						}
						cursor.close();
					} else if (cursor != null) {
						cursor.close();
					}
				}
			};
			int numCols = getResources().getInteger(R.integer.numCols);
			int numRows = getResources().getInteger(R.integer.numRows);
			// The token and cookie are not read by the callback, so 0 and null are enough.
			loadSessionHandler.startQuery(0, null, RemixLiveDatabaseHelper.Sessions.preferredSessionByPack(packInfo.packId, numCols, numRows), null, null, null, null);
		}
		return true;
	}

	private void loadGrid(PackWrapperInfo packWrapperInfo, Cursor cursor, int gridType) {
		final SessionWrapperInfo sessionWrapperInfo = new SessionWrapperInfo(packWrapperInfo.packId, cursor);

		PackController.instance.loadGridFromPack(sessionWrapperInfo, gridType);
	}

	private void loadWholePack(PackWrapperInfo packWrapperInfo, Cursor cursor) {
		final SessionWrapperInfo sessionWrapperInfo = new SessionWrapperInfo(packWrapperInfo.packId, cursor);

		TrackWrapperInfo masterTrackInfo = new TrackWrapperInfo();
		masterTrackInfo.id = sessionWrapperInfo.sessionId;
		// Reads the master track's effect settings from the session row; the lock column counts as
		// on only when it equals 1.
		masterTrackInfo.fxLock = cursor.getInt(cursor.getColumnIndex("effectLockParam")) == 1;
		masterTrackInfo.fxParamX = cursor.getFloat(cursor.getColumnIndex("effectXParam"));
		masterTrackInfo.fxParamY = cursor.getFloat(cursor.getColumnIndex("effectYParam"));
		// effectId is used as an ordinal into the Fx_Type enum values.
		masterTrackInfo.fxType = RLEngine.Fx_Type.values()[cursor.getInt(cursor.getColumnIndex("effectId"))];

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Only whole-pack loads record the pack id under "pack_id_key"; grid loads leave it
		// unchanged.
		sharedPreferences.edit().putLong("pack_id_key", packWrapperInfo.packId).apply();

		PackController.instance.loadSessionFromPack(packWrapperInfo, sessionWrapperInfo, masterTrackInfo, false);
	}
}
