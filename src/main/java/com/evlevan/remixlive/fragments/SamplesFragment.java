/*
 * Shows sample rows from a content provider as a searchable list that can be filtered by type.
 * From the list the user can preview a sample, load it onto the current pad, delete it, or
 * re-analyse its BPM. onCreateLoader builds an SQL selection from the bundle arguments, the type
 * picked in the sort dialog and the search text, and onLoadFinished creates the SampleAdapter or
 * swaps its cursor. PackController callbacks supply the current PadController, and the fragment
 * moves its engine listeners to that pad's preview player. A preview runs in three steps:
 * stopAndStartPreviewPlayer loads the file, onSampleLoaded starts playback, and the state and
 * progress callbacks copy the player state into the adapter and the visible row, sharing
 * currentSampleIdPlaying and currentSampleIdStopping.
 */
package com.evlevan.remixlive.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.adapters.SampleAdapter;
import com.evlevan.remixlive.adapters.holders.SampleViewHolder;
import com.evlevan.remixlive.app.ImportMediaActivity;
import com.evlevan.remixlive.app.InAppPackActivity;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.utils.RLUtils;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with PackController in onStart and onStop, and receives the current pad through
 * onCurrentPadControllerChanged while attached.
 */
@SuppressWarnings("unused")
public final class SamplesFragment extends AbstractCollectionFragment<Cursor>
		implements PackController.CurrentPadControllerListener, PackController.Listener {

	/**
	 * Argument keys read by retrieveInfoFromBundle. TYPES_KEY must hold type ids as decimal
	 * strings, because they are bound as query arguments and parsed with Integer.parseInt for the
	 * sort dialog.
	 */
	public static final String INSTRUMENT_ID_KEY = "instrument_id_key";
	public static final String TYPES_KEY = "types_key";
	public static final String ISUSER_KEY = "isuser_key";
	public static final String EXPAND_SEARCH_KEY = "expand_search_key";

	/**
	 * A negative value means no instrument filter, since onCreateLoader adds the instrumentId
	 * clause only for values of 0 or more.
	 */
	private int instrumentId = -1;
	/**
	 * Set from the sort dialog. -1 means "every id in types", and any other value filters on that
	 * single type id.
	 */
	private int specificTypeId = -1;
	private String[] types;
	private boolean isFromUser = false;
	private boolean shouldExpandSearch = false;

	private SampleAdapter sampleAdapter;
	private Button sortBtn;
	private PadController currentPadController;

	/**
	 * Id of the sample whose preview was last requested, or -1 for none. Only values above 0 count
	 * as a sample in previewStateChanged.
	 */
	private long currentSampleIdPlaying = -1;
	/**
	 * Holds the id that stopPreviewPlayer moved out of currentSampleIdPlaying. The later
	 * PLAYER_OFF callback uses it to reset that row even after a new preview has replaced the
	 * playing id.
	 */
	private long currentSampleIdStopping = -1;
	/**
	 * Created just before a sample load and used once by onSampleLoaded, which then clears it.
	 */
	private PreviewingInfo currentPreviewInfo;

	/**
	 * Uses a main-looper Handler so restartLoader runs on the UI thread. Any change under the
	 * Samples URI reloads the list even when the loader queries a different URI.
	 */
	private ContentObserver sampleContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			// After detach there is no activity, so the restart is skipped instead of touching the
			// loader manager.
			if (getActivity() != null) {
				getLoaderManager().restartLoader(R.id.loader_content, null, SamplesFragment.this);
			}
		}
	};

	@Override
	protected Uri getDefaultContentUri() {
		return RemixLiveDatabaseHelper.Samples.CONTENT_URI;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		List<String> selectionArgs = new ArrayList<>();
		StringBuilder selectionBuilder = new StringBuilder();

		// The label is refreshed on every restart so it shows the type picked in the dialog.
		// sortBtn stays null until customizeToolbar has run.
		if (sortBtn != null) {
			sortBtn.setText(getSortFromTypeId(specificTypeId));
		}
		// With no specific type, all ids in types are OR-ed together inside parentheses so that
		// the later AND clauses bind to the whole group. A null or empty types array adds no type
		// clause.
		if (specificTypeId < 0) {
			if (types != null && types.length > 0) {
				selectionBuilder.append("(");
				selectionBuilder.append("typeId" + " = ?");
				selectionArgs.add(String.valueOf(types[0]));
				for (int i = 1; i < types.length; i++) {
					selectionBuilder.append(" OR ");
					selectionBuilder.append("typeId");
					selectionBuilder.append(" = ?");
					selectionArgs.add(String.valueOf(types[i]));
				}
				selectionBuilder.append(")");
			}
		} else {
			selectionBuilder.append("typeId" + " = ?");
			selectionArgs.add(String.valueOf(specificTypeId));
		}
		if (instrumentId >= 0) {
			// " AND " is added only when an earlier clause exists, so the selection never starts
			// with a joiner.
			if (selectionBuilder.length() > 0) {
				selectionBuilder.append(" AND ");
			}
			selectionBuilder.append("instrumentId" + " = ?");
			selectionArgs.add(String.valueOf(instrumentId));
		}
		if (isFromUser) {
			if (selectionBuilder.length() > 0) {
				selectionBuilder.append(" AND ");
			}
			selectionBuilder.append("isUser" + " = ?");
			selectionArgs.add(String.valueOf(1));
		}

		if (!TextUtils.isEmpty(filterSearchText)) {
			if (selectionBuilder.length() > 0) {
				selectionBuilder.append(" AND ");
			}
			// NFD splits accented letters into a base letter plus a combining mark. Searching for
			// both the typed form and the decomposed form matches names stored in either form.
			String accentDecomposed = Normalizer.normalize(filterSearchText, Normalizer.Form.NFD);
			selectionBuilder.append("(").append("name").append(" LIKE ?")
					.append(" OR ").append("name").append(" LIKE ?")
					.append(")");
			selectionArgs.add("%" + filterSearchText + "%");
			selectionArgs.add("%" + accentDecomposed + "%");
		}

		//TODO look if it's not better to register global observer and unfilter them
		if (!contentUri.toString().contains(RemixLiveDatabaseHelper.Samples.CONTENT_URI.toString())) {
			// Unregistering first keeps repeated loader creation from registering the same
			// observer more than once.
			getContext().getContentResolver().unregisterContentObserver(sampleContentObserver);
			//we should observe this uri only
			getContext().getContentResolver().registerContentObserver(RemixLiveDatabaseHelper.Samples.CONTENT_URI, true, sampleContentObserver);
		}

		// Only the sampleTracks columns are projected, and rows are sorted by name. With no
		// clauses the selection is null, so every row under contentUri is returned.
		return new CursorLoader(getContext(),
				contentUri,
				new String[]{"sampleTracks.*"},
				selectionBuilder.length() <= 0 ? null : selectionBuilder.toString(),
				selectionArgs.toArray(new String[selectionArgs.size()]),
				"name");
	}

	@Override
	protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int position) {
		super.onPopulatePopupMenu(menuInflater, menu, itemViewHolder, position);

		// Set BPM is kept only for user samples whose mediaTypeId is the Audio ordinal. It is
		// removed for every other sample.
		menuInflater.inflate(R.menu.sample_popup_menu, menu);
		if (isFromUser) {
			Cursor cursor = sampleAdapter.getCursorAtAdapterPosition(position);
			int mediaType = cursor.getInt(cursor.getColumnIndex("mediaTypeId"));
			if (mediaType != RemixLiveDatabaseHelper.Samples.MediaType.Audio.ordinal()) {
				menu.removeItem(R.id.action_set_bpm);
			}
		} else {
			menu.removeItem(R.id.action_set_bpm);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Removes the observer that onCreateLoader may have registered. It must come before
		// super.onDetach while getContext is still available.
		getContext().getContentResolver().unregisterContentObserver(sampleContentObserver);
		super.onDetach();
	}

	/**
	 * Delete is handled fully here. Set BPM opens a dialog and still falls through to the
	 * superclass, whose return value is then used.
	 */
	@Override
	protected boolean onPopupMenuItemSelected(MenuItem item, final RecyclerView.ViewHolder itemViewHolder, final int position) {
		boolean result;
		final int itemId = item.getItemId();
		final Cursor cursor = sampleAdapter.getCursorAtAdapterPosition(position);
		final long sampleId = cursor.getLong(cursor.getColumnIndex("_id"));
		if (itemId == R.id.action_delete) {
			String samplePath = cursor.getString(cursor.getColumnIndex("filePath"));
			String sampleName = cursor.getString(cursor.getColumnIndex("name"));
			deleteSample(sampleId, samplePath, sampleName);
			result = true;
		} else {
			if (itemId == R.id.action_set_bpm) {
				final String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
				int bpm = cursor.getInt(cursor.getColumnIndex("bpm"));
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_bpm, null, false);
				final EditText bpmEdit = (EditText) rootView.findViewById(R.id.bpm_edit_text);
				bpmEdit.setText(String.valueOf(bpm));
				builder.setView(rootView);
				builder.setTitle(R.string.set_new_bpm);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String bpmText = bpmEdit.getText().toString();
						// isDigitsOnly rejects signs, spaces and decimal points, so values such as
						// "-5" or "120.5" get the bpm_not_correct toast.
						if (!TextUtils.isEmpty(bpmText) && TextUtils.isDigitsOnly(bpmText)) {
							int newBpm = Integer.parseInt(bpmText);
							// The accepted range is 20 to 320 inclusive. For example, 19 shows
							// bpm_set_wrong_value, while 320 is analysed.
							if (newBpm < 20 || newBpm > 320) {
								Toast.makeText(getActivity(), R.string.bpm_set_wrong_value, Toast.LENGTH_LONG).show();
							} else {
								float[] results = new float[4];
								// analyseSample fills the results array from the file and the
								// entered BPM. The first two entries are stored as the bpm and
								// beats columns.
								RLEngine.instance.players.analyseSample(filePath, newBpm, results);
								ContentValues cv = new ContentValues();
								cv.put("bpm", results[0]);
								cv.put("beats", results[1]);
								RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(getContext().getContentResolver());
								// The update targets only this row, by appending sampleId to the
								// Samples URI, and runs asynchronously.
								rlAsyncQueryHandler.startUpdate(0, null,
										ContentUris.withAppendedId(RemixLiveDatabaseHelper.Samples.CONTENT_URI, sampleId),
										cv, null, null);
							}
						} else {
							Toast.makeText(getActivity(), R.string.bpm_not_correct, Toast.LENGTH_LONG).show();
						}
					}
				});
				builder.show();
			}
			result = super.onPopupMenuItemSelected(item, itemViewHolder, position);
		}
		return result;
	}

	/**
	 * The row is deleted asynchronously first. The file is removed only when at least one row was
	 * deleted and RLUtils.canDeleteSample allows it. The application context is captured so the
	 * toasts in the callback do not depend on the fragment still being attached.
	 */
	private void deleteSample(final long sampleId, final String samplePath, final String sampleDisplayName) {
		final Context applicationContext = getContext().getApplicationContext();
		RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(getContext().getContentResolver()) {
			@Override
			protected void onDeleteComplete(int token, Object cookie, int result) {
				if (result > 0) {
					if (RLUtils.canDeleteSample(applicationContext, samplePath)) {
						File sampleFile = new File(samplePath);
						//noinspection ResultOfMethodCallIgnored
						sampleFile.delete();
					}
					Toast.makeText(applicationContext, applicationContext.getString(R.string.success_delete_sample, sampleDisplayName), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(applicationContext, applicationContext.getString(R.string.error_delete_item, sampleDisplayName), Toast.LENGTH_LONG).show();
				}
			}
		};
		rlAsyncQueryHandler.startDelete(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Samples.CONTENT_URI, sampleId), null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The first load creates the adapter, and setRecyclerAdapter also stores it in
		// sampleAdapter. Pad state is applied here because onCurrentPadControllerChanged skips the
		// adapter while it is still null.
		if (mAdapter == null) {
			setRecyclerAdapter(new SampleAdapter(getContext(), data));
			if (currentPadController != null) {
				// Sequence items are disabled when the current pad's grid is the drum type.
				sampleAdapter.setShouldDisableSequence(currentPadController.getGridType() == PackController.GRID_DRUM_TYPE);
				PadWrapperInfo padInfo = currentPadController.getPadWrapperInfo();
				if (padInfo == null) {
					sampleAdapter.setSampleIdLoaded(-1);
				} else {
					sampleAdapter.setSampleIdLoaded(padInfo.sampleId);
				}
			}

		} else {
			// Later loads only swap the cursor, which keeps the adapter and its preview state.
			sampleAdapter.changeCursor(data);
		}

		boolean isEmpty;
		// A null cursor and a cursor with zero rows both show the empty view.
		if (data != null && data.getCount() > 0)
			isEmpty = false;
		else
			isEmpty = true;

		manageEmptyView(isEmpty);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (sampleAdapter != null) {
			// Drops the old cursor so the adapter stops reading a cursor the loader is about to
			// release.
			sampleAdapter.changeCursor(null);
		}
	}

	@Override
	protected void retrieveInfoFromBundle(Bundle arguments) {
		// Each key is read only when present, so missing keys keep the field defaults: -1, null or
		// false.
		super.retrieveInfoFromBundle(arguments);
		if (arguments.containsKey(INSTRUMENT_ID_KEY)) {
			instrumentId = arguments.getInt(INSTRUMENT_ID_KEY);
		}
		if (arguments.containsKey(TYPES_KEY)) {
			types = arguments.getStringArray(TYPES_KEY);
		}
		if (arguments.containsKey(ISUSER_KEY)) {
			isFromUser = arguments.getBoolean(ISUSER_KEY);
		}
		if (arguments.containsKey(EXPAND_SEARCH_KEY)) {
			shouldExpandSearch = arguments.getBoolean(EXPAND_SEARCH_KEY);
		}
	}

	@Override
	public void setRecyclerAdapter(RecyclerViewAdapter<?> adapter) {
		super.setRecyclerAdapter(adapter);
		// Keeps a typed reference so the other methods can use the SampleAdapter methods without
		// casting each time.
		sampleAdapter = (SampleAdapter) adapter;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v;
		// The user-sample layout gets an import button. The collection layout instead gets a
		// button that opens the store with the scroll_to_free_key extra set.
		if (isFromUser) {
			v = inflater.inflate(R.layout.fragment_user_samples, container, false);
			View btn = v.findViewById(R.id.import_media_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The import screen opens only after the purchase check passes. Otherwise the
					// purchase flow starts and no import screen is opened on this click.
					if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.importsamples")) {
						RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.importsamples", getActivity(), "inapp");
					} else {
						Intent intent = new Intent(getActivity(), ImportMediaActivity.class);
						getActivity().startActivityForResult(intent, 100);
					}
				}
			});
		} else {
			v = inflater.inflate(R.layout.fragment_samples_collection, container, false);
			View btn = v.findViewById(R.id.go_to_store_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), InAppPackActivity.class);
					intent.putExtra("scroll_to_free_key", true);
					startActivity(intent);
				}
			});
		}
		return v;
	}

	@Override
	protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
		// Rows that carry a sampleTrackId column are identified by that id. Other rows fall back
		// to _id.
		super.onRecyclerItemClick(viewHolder, position, v);
		Cursor cursor = sampleAdapter.getCursorAtAdapterPosition(position);
		int padSampleIdIndex = cursor.getColumnIndex("sampleTrackId");

		if (v.getId() == R.id.sample_preview_btn) {
			long sampleId;
			if (padSampleIdIndex >= 0) {
				sampleId = cursor.getLong(padSampleIdIndex);
			} else {
				sampleId = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			// Clicking the preview button of the sample that is already playing stops it. Clicking
			// any other sample stops the current preview and starts the new one.
			if (sampleId == currentSampleIdPlaying) {
				stopPreviewPlayer();
			} else {
				stopAndStartPreviewPlayer(sampleId,
						cursor.getInt(cursor.getColumnIndex("mediaTypeId")),
						cursor.getString(cursor.getColumnIndex("filePath")),
						cursor.getInt(cursor.getColumnIndex("beats")));
			}
		} else if (currentPadController != null) {
			PadWrapperInfo newPadWrapperInfo = new PadWrapperInfo();
			newPadWrapperInfo.beats = cursor.getInt(cursor.getColumnIndex("beats"));

			if (padSampleIdIndex >= 0) {
				newPadWrapperInfo.sampleId = cursor.getLong(padSampleIdIndex);
			} else {
				newPadWrapperInfo.sampleId = cursor.getLong(cursor.getColumnIndex("_id"));
			}

			newPadWrapperInfo.instrumentId = cursor.getInt(cursor.getColumnIndex("instrumentId"));
			newPadWrapperInfo.bpm = cursor.getFloat(cursor.getColumnIndex("bpm"));
			newPadWrapperInfo.keyId = cursor.getInt(cursor.getColumnIndex("keyId"));
			newPadWrapperInfo.filePath = cursor.getString(cursor.getColumnIndex("filePath"));
			newPadWrapperInfo.name = cursor.getString(cursor.getColumnIndex("name"));
			// mediaTypeId is used as an index into the MediaType ordinals, so it must lie within
			// the enum's range.
			newPadWrapperInfo.mediaType = RemixLiveDatabaseHelper.Samples.MediaType.values()[cursor.getInt(cursor.getColumnIndex("mediaTypeId"))];
			newPadWrapperInfo.start = cursor.getFloat(cursor.getColumnIndex("start"));
			newPadWrapperInfo.end = cursor.getFloat(cursor.getColumnIndex("end"));
			newPadWrapperInfo.attack = cursor.getFloat(cursor.getColumnIndex("attack"));
			newPadWrapperInfo.decay = cursor.getFloat(cursor.getColumnIndex("decay"));
			newPadWrapperInfo.sustain = cursor.getFloat(cursor.getColumnIndex("sustain"));
			newPadWrapperInfo.release = cursor.getFloat(cursor.getColumnIndex("release"));
			// The cut range starts as the sample's full start-to-end range.
			newPadWrapperInfo.cutStart = newPadWrapperInfo.start;
			newPadWrapperInfo.cutEnd = newPadWrapperInfo.end;

			currentPadController.loadNewSample(newPadWrapperInfo, false);
			// Marks the row as loaded right away, without waiting for a reload.
			sampleAdapter.setSampleIdLoaded(newPadWrapperInfo.sampleId);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the removal in onStop, so PackController callbacks arrive only while the
		// fragment is started.
		PackController.addListener(this);
	}

	@Override
	public void onStop() {
		PackController.removeListener(this);
		// Stops any preview and removes the three listeners from the preview player of the current
		// pad's column. The index comes from colNo through RLPlayer.previewPlayerIndex.
		if (currentPadController != null) {
			stopPreviewPlayer();
			PadWrapperInfo padWrapperInfo = currentPadController.getPadWrapperInfo();
			if (padWrapperInfo != null) {
				int currentTrackIdx = padWrapperInfo.colNo;
				RLEngine.instance.players.unRegisterListener(
						RLPlayer.previewPlayerIndex(currentTrackIdx),
						RLPlayer.ListenableParam.PROGRESS_PERCENT, this);
				RLEngine.instance.players.unRegisterListener(
						RLPlayer.previewPlayerIndex(currentTrackIdx),
						RLPlayer.ListenableParam.STATE, this);
				RLEngine.instance.players.unRegisterListener(
						RLPlayer.previewPlayerIndex(currentTrackIdx),
						RLPlayer.ListenableParam._SMP_LOADED, this);
			}
		}
		super.onStop();
	}

	@Override
	public void onCurrentPadControllerChanged(PadController newPadController) {
		// Listeners are removed from the old pad's preview player before switching, so its
		// callbacks stop reaching this fragment. newPadController must be non-null, because it is
		// dereferenced below without a check.
		if (currentPadController != null) {
			stopPreviewPlayer();
			PadWrapperInfo padWrapperInfo = currentPadController.getPadWrapperInfo();
			if (padWrapperInfo != null) {
				int currentTrackIdx = padWrapperInfo.colNo;
				RLEngine.instance.players.unRegisterListener(
						RLPlayer.previewPlayerIndex(currentTrackIdx),
						RLPlayer.ListenableParam.PROGRESS_PERCENT, this);
				RLEngine.instance.players.unRegisterListener(
						RLPlayer.previewPlayerIndex(currentTrackIdx),
						RLPlayer.ListenableParam.STATE, this);
				RLEngine.instance.players.unRegisterListener(
						RLPlayer.previewPlayerIndex(currentTrackIdx),
						RLPlayer.ListenableParam._SMP_LOADED, this);
			}
		}
		currentPadController = newPadController;

		long sampleId = -1;
		PadWrapperInfo padWrapperInfo = currentPadController.getPadWrapperInfo();
		if (padWrapperInfo != null) {
			int currentTrackIdx = padWrapperInfo.colNo;
			// The strings match the names of the private handler methods below, which have no
			// other callers here. Keep these strings in step with the method names when renaming.
			RLEngine.instance.players.registerTimeSyncedListener(
					RLPlayer.previewPlayerIndex(currentTrackIdx),
					RLPlayer.ListenableParam.PROGRESS_PERCENT, "previewProgressChanged", this);
			RLEngine.instance.players.registerListener(
					RLPlayer.previewPlayerIndex(currentTrackIdx),
					RLPlayer.ListenableParam.STATE, "previewStateChanged", this);
			RLEngine.instance.players.registerListener(
					RLPlayer.previewPlayerIndex(currentTrackIdx),
					RLPlayer.ListenableParam._SMP_LOADED, "onSampleLoaded", this);
			// The loaded sample id stays -1 when the new pad has no PadWrapperInfo.
			sampleId = padWrapperInfo.sampleId;
		}
		if (sampleAdapter != null) {
			sampleAdapter.setSampleIdLoaded(sampleId);
			sampleAdapter.setShouldDisableSequence(currentPadController.getGridType() == PackController.GRID_DRUM_TYPE);
		}
	}

	/**
	 * Does nothing unless there is a pad with PadWrapperInfo and an adapter. It moves the playing
	 * id into currentSampleIdStopping, so the later PLAYER_OFF callback can clear that row.
	 */
	public void stopPreviewPlayer() {
		if (currentPadController != null && sampleAdapter != null) {
			PadWrapperInfo padWrapperInfo = currentPadController.getPadWrapperInfo();
			if (padWrapperInfo != null) {
				int currentTrackIdx = padWrapperInfo.colNo;
				currentSampleIdStopping = currentSampleIdPlaying;
				currentSampleIdPlaying = -1;
				RLEngine.instance.players.setState(RLPlayer.previewPlayerIndex(currentTrackIdx), false);
			}
		}
	}

	/**
	 * Playback does not start here. The file is loaded, and onSampleLoaded starts it once the
	 * engine reports the load, using currentPreviewInfo.
	 */
	private void stopAndStartPreviewPlayer(long sampleId, int mediaType, String samplePath, int numBeats) {
		stopPreviewPlayer();
		if (currentPadController != null && sampleAdapter != null) {
			PadWrapperInfo padWrapperInfo = currentPadController.getPadWrapperInfo();
			if (padWrapperInfo != null) {
				int currentTrackIdx = padWrapperInfo.colNo;
				int playerIdx = RLPlayer.previewPlayerIndex(currentTrackIdx);
				currentSampleIdPlaying = sampleId;
				// A path with the "OBB:" prefix is replaced by the path that
				// RLUtils.copyOBBFileToSD returns. An empty result clears the playing id and
				// cancels the preview.
				if (samplePath.startsWith("OBB:")) {
					String filePathToUse = RLUtils.copyOBBFileToSD(samplePath, getContext().getApplicationContext());
					if (TextUtils.isEmpty(filePathToUse)) {
						currentSampleIdPlaying = -1;
						return;
					}
					samplePath = filePathToUse;
				}
				currentPreviewInfo = new PreviewingInfo();
				currentPreviewInfo.numBeats = numBeats;
				currentPreviewInfo.playerIdx = playerIdx;
				// Audio samples go to players.loadSample, and every other media type goes to
				// loadEventSequence on the same player index.
				if (RemixLiveDatabaseHelper.Samples.MediaType.values()[mediaType] == RemixLiveDatabaseHelper.Samples.MediaType.Audio) {
					RLEngine.instance.players.loadSample(playerIdx, samplePath);
				} else {
					RLEngine.instance.loadEventSequence(playerIdx, samplePath);
				}
			}
		}
	}

	/**
	 * Converts a 0 to 1 value into a truncated percent, so 0.537 becomes 53. Views are updated
	 * only when the percent changes. The row is found by an item id equal to the playing sample
	 * id, and off-screen rows return null and are skipped.
	 */
	private void previewProgressChanged(double normalizedProgress) {
		if (sampleAdapter != null) {
			int currentProgress = sampleAdapter.getPreviewProgress();
			int percentProgress = (int) (100 * normalizedProgress);
			if (currentProgress != percentProgress) {
				sampleAdapter.setPreviewProgress(percentProgress);
				SampleViewHolder sampleViewHolder = (SampleViewHolder) getRecyclerView().findViewHolderForItemId(currentSampleIdPlaying);
				if (sampleViewHolder != null) {
					sampleViewHolder.samplePreviewProgressBar.setProgress(percentProgress);
				}
			}
		}
	}

	/**
	 * Acts only on a state of 1 while a preview is pending. It sets BEATS from the row, sets
	 * PLAY_MODE to 1 and starts the player. Clearing currentPreviewInfo means a later load
	 * notification does not start playback again.
	 */
	private void onSampleLoaded(int state) {
		if (state == 1 && currentPreviewInfo != null) {
			RLEngine.instance.players.setParamInt(currentPreviewInfo.playerIdx, RLPlayer.SettableIntParameter.BEATS, currentPreviewInfo.numBeats);
			RLEngine.instance.players.setParamInt(currentPreviewInfo.playerIdx, RLPlayer.SettableIntParameter.PLAY_MODE, 1);
			RLEngine.instance.players.setState(currentPreviewInfo.playerIdx, true);
			currentPreviewInfo = null;
		}
	}

	/**
	 * On PLAYER_OFF the stopping id is checked first, then the playing id. A row is reset only
	 * when its id matches the adapter's current id. On PLAYER_ON the playing row's button is
	 * marked selected.
	 */
	private void previewStateChanged(int state) {
		if (sampleAdapter != null) {

			// 0: stopped, 2: playing
			if (state == RLPlayer.PLAYER_OFF) {
				if (currentSampleIdStopping > 0) {
					if (currentSampleIdStopping == sampleAdapter.getCurrentIdPlaying()) {
						sampleAdapter.setPreviewProgress(0);
						sampleAdapter.setCurrentIdPlaying(-1);
						SampleViewHolder sampleViewHolder = (SampleViewHolder) getRecyclerView().findViewHolderForItemId(currentSampleIdStopping);
						if (sampleViewHolder != null) {
							sampleViewHolder.samplePreviewProgressBar.setProgress(0);
							sampleViewHolder.samplePreviewBtn.setSelected(false);
						}
						currentSampleIdStopping = -1;
					}
				} else if (currentSampleIdPlaying > 0) {
					if (currentSampleIdPlaying == sampleAdapter.getCurrentIdPlaying()) {
						sampleAdapter.setPreviewProgress(0);
						sampleAdapter.setCurrentIdPlaying(-1);
						SampleViewHolder sampleViewHolder = (SampleViewHolder) getRecyclerView()
								.findViewHolderForItemId(currentSampleIdPlaying);
						if (sampleViewHolder != null) {
							sampleViewHolder.samplePreviewProgressBar.setProgress(0);
							sampleViewHolder.samplePreviewBtn.setSelected(false);
						}
						currentSampleIdPlaying = -1;
					}
				}
			} else if (state == RLPlayer.PLAYER_ON) {
				if (currentSampleIdPlaying > 0) {
					sampleAdapter.setCurrentIdPlaying(currentSampleIdPlaying);
					SampleViewHolder sampleViewHolder = (SampleViewHolder) getRecyclerView()
							.findViewHolderForItemId(currentSampleIdPlaying);
					if (sampleViewHolder != null) {
						sampleViewHolder.samplePreviewBtn.setSelected(true);
					}
				}
			}
		}
	}

	@Override
	public void customizeToolbar(Toolbar toolbar) {
		super.customizeToolbar(toolbar);
		// The search field is expanded when filterSearchText already holds text, and that text is
		// restored. An empty filter expands the field only when the expand-search argument was
		// set.
		toolbar.inflateMenu(R.menu.search_menu);
		if (!isFromUser) {
			toolbar.setNavigationIcon(R.drawable.vector_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					backBtnPressed();
				}
			});
		}

		Menu menu = toolbar.getMenu();
		final MenuItem sortItem = menu.findItem(R.id.action_sort);
		final MenuItem searchItem = menu.findItem(R.id.action_search);

		searchView = (SearchView) searchItem.getActionView();
		if (!TextUtils.isEmpty(filterSearchText)) {
			searchItem.expandActionView();
			searchView.setQuery(filterSearchText, false);
		} else if (shouldExpandSearch) {
			searchItem.expandActionView();
		}
		searchView.setOnQueryTextListener(mOnQueryTextListener);

		// The sort button appears only when types were given. Otherwise the sort item is hidden.
		if (types != null && types.length > 0) {
			sortBtn = (Button) sortItem.getActionView();
			sortBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
					ResourcesCompat.getDrawable(getResources(), R.drawable.dropdown_sort, null), null);
			sortBtn.setText(R.string.all);
			//retrieve a ripple Drawable to show pressed state
			int[] attrs = new int[]{R.attr.selectableItemBackground};
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
			sortBtn.setBackground(typedArray.getDrawable(0));
			typedArray.recycle();

			// List index 0 is "all types", and index i maps to types[i - 1]. For example, types
			// {"0","3"} gives the list [all types, loops, notes], and picking index 2 sets
			// specificTypeId to 3.
			final List<CharSequence> typeList = new ArrayList<>();
			//first item is for -1
			typeList.add(getString(R.string.all_types));
			//from the other ones, we use their int value to retrieve their string value
			for (String type : types) {
				int typeId = Integer.parseInt(type);
				String sortStr = getSortFromTypeId(typeId);
				typeList.add(sortStr);
			}

			sortBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.dialog_rl);
					builder.setTitle(R.string.sort_by_types);
					builder.setItems(typeList.toArray(new CharSequence[typeList.size()]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (i == 0) {
								specificTypeId = -1;
							} else {
								specificTypeId = Integer.parseInt(types[i - 1]);
							}
							getLoaderManager().restartLoader(R.id.loader_content, null, SamplesFragment.this);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();

				}
			});
			// The sort item is hidden while the search field is expanded and shown again when it
			// collapses.
			MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					sortItem.setVisible(false);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					sortItem.setVisible(true);
					return true;
				}
			});

		} else {
			sortItem.setVisible(false);
		}
	}

	@Override
	public void packControllerCreated() {
		// Subscribes to current-pad changes once PackController.instance exists.
		PackController.instance.addCurrentPadControllerListener(this, true);

	}

	@Override
	public void packControllerWillBeDestroyed() {
		// Unsubscribes before PackController.instance is destroyed.
		PackController.instance.removeCurrentPadControllerListener(this);
	}

	/**
	 * Maps type ids 0 to 3 to their labels. -1 and any other value give the "all" label.
	 */
	private String getSortFromTypeId(int typeId) {
		switch (typeId) {
			case 0:
				return getString(R.string.loops);
			case 1:
				return getString(R.string.fxs);
			case 2:
				return getString(R.string.drums);
			case 3:
				return getString(R.string.notes);
			case -1:
				return getString(R.string.all);
			default:
				return getString(R.string.all);
		}
	}

	/**
	 * Carries the player index and beat count from stopAndStartPreviewPlayer to onSampleLoaded.
	 */
	private class PreviewingInfo {
		int playerIdx;
		int numBeats;
	}
}
