/*
 * Robolectric tests of RecordingsActivity and the bottom sheet that opens from one of its rows.
 * setUp writes a 3-second WAV into the record directory and registers its duration with the shadow
 * media player. It then inserts a matching SessionRecordings row, waits for the list to show it,
 * clicks the row, and keeps the sheet's root view in `sheet`. Every test starts from that open
 * sheet and checks playback, sharing, renaming and deletion. The checks read the sheet's views,
 * the started intents, the files on disk, and the provider through queryRecording.
 */
package com.evlevan.remixlive.app;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.SessionRecordings;
import com.evlevan.remixlive.fragments.RecordingBottomSheetDialogFragment;
import com.evlevan.remixlive.nativeInterface.RLEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bottom sheet of a recording, opened from a row of RecordingsActivity
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

	/**
	 * Built fresh for each test in setUp; the tests read the list and the started intents from it.
	 */
	private RecordingsActivity activity;
	/**
	 * The WAV of the single inserted recording; the rename test expects it to be gone once
	 * renamed.
	 */
	private File recordFile;
	/**
	 * Root view of the bottom sheet's dialog, so its views are looked up apart from the activity's
	 * own.
	 */
	private View sheet;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
		recordFile = TestData.writeWav(new File(RLEngine.getRecordDir(activity), "Take 1.wav"), 3);
		// The shadow player cannot decode the file, so it is told the duration: MediaInfo(3000, 0)
		// gives 3000 ms with no preparation delay, which the progress bar's maximum later
		// reflects.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recordFile.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ContentValues cv = new ContentValues();
		cv.put("name", "Take 1");
		cv.put("filePath", recordFile.getPath());
		cv.put("duration", 3000);
		cv.put("bpm", 120);
		// The byte length of the written file; the row is expected to show it as "0.25 MB".
		cv.put("size", recordFile.length());
		activity.getContentResolver().insert(SessionRecordings.CONTENT_URI, cv);

		RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view);
		// The list is filled from the provider asynchronously, so the test polls until the one row
		// is bound rather than reading it at once.
		assertTrue(TestData.waitUntil(() -> recyclerView.getChildCount() == 1));
		// the size column holds bytes
		assertEquals("0.25 MB", ((TextView) recyclerView.getChildAt(0).findViewById(R.id.record_size)).getText().toString());
		recyclerView.getChildAt(0).performClick();
		Fragment recordingsFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The row click only posts the bottom sheet transaction; running it now puts the sheet
		// fragment in the child manager before get(0) reads it.
		recordingsFragment.getChildFragmentManager().executePendingTransactions();
		RecordingBottomSheetDialogFragment bottomSheet = (RecordingBottomSheetDialogFragment) recordingsFragment.getChildFragmentManager().getFragments().get(0);
		// getRootView from a button inside the dialog reaches the top of the sheet's own view
		// tree.
		sheet = bottomSheet.getDialog().findViewById(R.id.record_play_btn).getRootView();
		assertEquals("Take 1", ((TextView) sheet.findViewById(R.id.record_name)).getText().toString());
	}

	@Test
	public void playsAndPausesTheRecordingAndSharesItThroughTheChooser() {
		View playBtn = sheet.findViewById(R.id.record_play_btn);
		playBtn.performClick();
		assertTrue(playBtn.isSelected());
		// The maximum matches the 3000 ms registered for the data source in setUp.
		assertEquals(3000, ((ProgressBar) sheet.findViewById(R.id.record_progress_bar)).getMax());
		playBtn.performClick();
		assertFalse(playBtn.isSelected());

		sheet.findViewById(R.id.record_share_btn).performClick();
		// The share button starts a chooser, and the real ACTION_SEND intent travels inside it as
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a content URI from the app's file provider, with the file name as its last
		// segment.
		assertEquals(activity.getString(R.string.file_provider_authority), stream.getAuthority());
		assertEquals("Take 1.wav", stream.getLastPathSegment());
	}

	@Test
	public void playOfARecordingWhoseFileIsGoneDoesNotStart() {
		// removed outside the app: the player cannot open it
		assertTrue(recordFile.delete());
		// Deleting the file is not enough for the shadow player, so it is told to throw
		// FileNotFoundException when this path is set as its data source; the button must then
		// stay unselected.
		ShadowMediaPlayer.addException(DataSource.toDataSource(recordFile.getPath()), new FileNotFoundException(recordFile.getPath()));
		View playBtn = sheet.findViewById(R.id.record_play_btn);
		playBtn.performClick();
		assertFalse(playBtn.isSelected());
	}

	@Test
	public void renamesTheFileAndTheRowThenDeletesThemOnConfirmation() throws Exception {
		sheet.findViewById(R.id.record_edit_name).performClick();
		AlertDialog renameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename dialog holds one EditText, found by type under its decor view.
		TestData.findView(renameDialog.getWindow().getDecorView(), EditText.class).setText("Night");
		TestData.clickDialogButton(renameDialog, DialogInterface.BUTTON_POSITIVE);
		// The rename keeps the directory and the .wav extension and swaps only the base name.
		final File renamed = new File(recordFile.getParent(), "Night.wav");
		assertTrue(renamed.exists());
		assertFalse(recordFile.exists());
		assertEquals("Night", ((TextView) sheet.findViewById(R.id.record_name)).getText().toString());
		// The provider update follows the file rename asynchronously, so the row is polled for.
		assertTrue(TestData.waitUntil(() -> "Night".equals(queryRecording("name"))));
		assertEquals(renamed.getPath(), queryRecording("filePath"));

		sheet.findViewById(R.id.record_delete).performClick();
		// The negative button cancels the delete, so the file must still exist.
		TestData.clickDialogButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(renamed.exists());

		sheet.findViewById(R.id.record_delete).performClick();
		TestData.clickDialogButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// With the positive button the file and row are removed off the main thread, so both the
		// file and the list are polled for.
		assertTrue(TestData.waitUntil(() -> !renamed.exists()));
		assertNull(queryRecording("name"));
		RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view);
		assertTrue(TestData.waitUntil(() -> recyclerView.getChildCount() == 0));
	}

	/**
	 * Reads one column of the first SessionRecordings row, or null when the table is empty; setUp
	 * inserts a single row, so "first" is that recording.
	 */
	private String queryRecording(String column) {
		Cursor c = activity.getContentResolver().query(SessionRecordings.CONTENT_URI, new String[]{column}, null, null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}
}
