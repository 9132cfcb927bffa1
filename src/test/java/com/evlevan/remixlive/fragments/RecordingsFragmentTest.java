/*
 * Tests RecordingsFragment over the session recordings content provider. Rows are inserted
 * straight through the ContentResolver, and the fragment, added to a plain AppCompatActivity only
 * by show(), must reflect them in its RecyclerView and its empty view. The second test checks how
 * a row click is routed, either to an outside listener or to a bottom sheet, and that the row
 * menu's delete removes both the row and its file.
 */
package com.evlevan.remixlive.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.SessionRecordings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RecordingsFragment with its RecordingsAdapter on the sessionRecordings table, hosted in an activity
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsFragmentTest {

	private AppCompatActivity activity;
	private RecordingsFragment fragment;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		resolver = activity.getContentResolver();
		// The fragment is created but not attached; each test calls show() when it wants the view
		// built, before or after inserting rows.
		fragment = new RecordingsFragment();
	}

	@Test
	public void showsTheRowsOfTheTableAndTheEmptyViewWhenThereAreNone() throws Exception {
		show();
		View emptyView = fragment.getView().findViewById(android.R.id.empty);
		// The list loads asynchronously, so the empty view is polled until it shows.
		assertTrue(TestData.waitUntil(() -> emptyView.getVisibility() == View.VISIBLE));
		assertEquals(activity.getString(R.string.no_recordings), ((TextView) emptyView).getText().toString());
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.progress_container).getVisibility());

		// Inserted out of order: "First" has the smaller dateAdded and appears as the first child,
		// so the list does not follow insertion order.
		insertRecording("Second", 200, null);
		insertRecording("First", 100, null);
		RecyclerView recyclerView = fragment.getRecyclerView();
		assertTrue(TestData.waitUntil(() -> recyclerView.getChildCount() == 2));
		assertEquals(View.GONE, emptyView.getVisibility());
		assertEquals("First", ((TextView) recyclerView.getChildAt(0).findViewById(R.id.record_name)).getText().toString());
		assertEquals("120", ((TextView) recyclerView.getChildAt(0).findViewById(R.id.record_bpm)).getText().toString());
	}

	@Test
	public void rowClickAndRowMenuItemReachTheFragmentsHandlers() throws Exception {
		// A short WAV file backs the row, so the test can check that delete removes it from disk.
		File recordFile = TestData.writeWav(new File(activity.getExternalFilesDir(null), "rec.wav"), 0.1f);
		insertRecording("Take", 100, recordFile.getPath());
		show();
		RecyclerView recyclerView = fragment.getRecyclerView();
		assertTrue(TestData.waitUntil(() -> recyclerView.getChildCount() == 1));
		View row = recyclerView.getChildAt(0);

		// A listener that handles the click keeps it from the fragment (SamplePackDialog)
		final int[] clicked = {-1};
		// Returning true from the listener consumes the click: position 0 is reported and no child
		// fragment is added.
		fragment.setItemClickFromFragmentListener(new RecyclerViewFragment.ItemClickFromFragmentListener() {
			@Override
			public boolean onRecyclerItemClick(RecyclerViewFragment f, RecyclerView.ViewHolder vh, int position, View view) {
				clicked[0] = position;
				return true;
			}
		});
		row.performClick();
		assertEquals(0, clicked[0]);
		assertTrue(fragment.getChildFragmentManager().getFragments().isEmpty());

		fragment.setItemClickFromFragmentListener(null);
		row.performClick();
		// The bottom sheet is added by a transaction, which runs only after
		// executePendingTransactions.
		fragment.getChildFragmentManager().executePendingTransactions();
		assertTrue(fragment.getChildFragmentManager().getFragments().get(0) instanceof RecordingBottomSheetDialogFragment);

		row.findViewById(R.id.menu_btn).performClick();
		PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's own click listener is called with the delete item, since the test never
		// shows the menu on screen.
		shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(R.id.action_delete));
		assertTrue(TestData.waitUntil(() -> recyclerView.getChildCount() == 0));
		assertEquals(View.VISIBLE, fragment.getView().findViewById(android.R.id.empty).getVisibility());
		assertFalse(recordFile.exists());
	}

	private void show() {
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
	}

	/**
	 * filePath may be null, as in the first test; duration, bpm and size are fixed values.
	 */
	private void insertRecording(String name, long dateAdded, String filePath) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("filePath", filePath);
		cv.put("duration", 1000);
		cv.put("bpm", 120);
		cv.put("size", 1);
		cv.put("dateAdded", dateAdded);
		resolver.insert(SessionRecordings.CONTENT_URI, cv);
	}
}
