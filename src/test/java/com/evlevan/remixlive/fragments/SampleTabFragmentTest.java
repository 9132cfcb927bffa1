/*
 * Tests SampleTabFragment, a ViewPager of collection pages with a shared toolbar, against a pack
 * named "Kit" imported in setUp. One test browses packs and instruments, searches and filters by
 * type through the toolbar menu. Another previews a sample and loads a tapped sample onto the
 * focused pad, and a third edits and deletes a user sample through its row menu. Pages fill
 * asynchronously, so each check polls with TestData.waitUntil through list() and row(), which read
 * the RecyclerView of the page on screen.
 */
package com.evlevan.remixlive.fragments;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Samples;
import com.evlevan.remixlive.service.RLEngineService;
import com.evlevan.remixlive.utils.InstrumentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collection panel: its tabs of packs, loops, drums and user samples
 */
@RunWith(RobolectricTestRunner.class)
public class SampleTabFragmentTest {

	private AppCompatActivity activity;
	private ViewPager viewPager;
	private Toolbar toolbar;
	private ServiceController<RLEngineService> service;
	private long packId;

	@Before
	public void setUp() throws Exception {
		// One loop and two drums, which gives three samples in the pack's list.
		packId = TestData.importPack(RuntimeEnvironment.getApplication(), "Kit", new String[]{"loop1"}, new String[]{"kick", "snare"});
		ContentValues loop = new ContentValues();
		// Writes typeId 0 on the loop1 sample row directly, so loop1's type is fixed before any
		// test runs.
		loop.put("typeId", 0);
		RuntimeEnvironment.getApplication().getContentResolver().update(Samples.CONTENT_URI, loop, "name = 'loop1'", null);
	}

	@After
	public void tearDown() throws InterruptedException {
		// service stays null in tests that never start the engine.
		if (service != null) {
			TestData.stopEngineService(service);
		}
	}

	@Test
	public void browsesPacksAndInstrumentsSearchesAndFiltersByType() throws Exception {
		show();
		assertTrue(TestData.waitUntil(() -> row(R.id.pack_name_tv, "Kit") != null));
		row(R.id.pack_name_tv, "Kit").performClick();
		// Opening the pack lists its three samples and titles the toolbar with the pack name; the
		// navigation button returns to the pack list.
		assertTrue(TestData.waitUntil(() -> list().getChildCount() == 3 && row(R.id.sample_name, "loop1") != null));
		assertEquals("Kit", toolbar.getTitle().toString());
		navigationButton().performClick();
		assertTrue(TestData.waitUntil(() -> row(R.id.pack_name_tv, "Kit") != null));

		// Opening search expands the search action view and lists all three samples; the query
		// "sna" narrows the list to snare.
		toolbar.getMenu().performIdentifierAction(R.id.action_search_open, 0);
		assertTrue(TestData.waitUntil(() -> list() != null && list().getChildCount() == 3));
		SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
		assertTrue(toolbar.getMenu().findItem(R.id.action_search).isActionViewExpanded());
		searchView.setQuery("sna", false);
		assertTrue(TestData.waitUntil(() -> list().getChildCount() == 1 && row(R.id.sample_name, "snare") != null));

		// Page 2 lists instruments by their display name; instrument id 1 has one row, which opens
		// to kick and snare.
		viewPager.setCurrentItem(2);
		String drumInstrument = activity.getString(InstrumentUtils.getStringResIdFromInstrumentId(1));
		assertTrue(TestData.waitUntil(() -> list() != null && list().getChildCount() == 1 && row(View.NO_ID, drumInstrument) != null));
		row(View.NO_ID, drumInstrument).performClick();
		assertTrue(TestData.waitUntil(() -> list().getChildCount() == 2 && row(R.id.sample_name, "kick") != null));
		assertEquals(drumInstrument, toolbar.getTitle().toString());

		// The sort action view is a Button whose text shows the chosen type; its dialog lists the
		// types in the order given below.
		View sortBtn = toolbar.getMenu().findItem(R.id.action_sort).getActionView();
		sortBtn.performClick();
		// All types, Drums, Notes
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		// Notes leaves no sample of this instrument, and Drums brings both back.
		assertTrue(TestData.waitUntil(() -> list().getChildCount() == 0));
		assertEquals(activity.getString(R.string.notes), ((Button) sortBtn).getText().toString());
		sortBtn.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		assertTrue(TestData.waitUntil(() -> list().getChildCount() == 2));
		navigationButton().performClick();
		assertTrue(TestData.waitUntil(() -> row(View.NO_ID, drumInstrument) != null));
	}

	@Test
	public void previewPlaysAndStopsAndATappedSampleLoadsOnTheFocusedPad() throws Exception {
		loadPack();
		// Focuses drum pad 1, which holds snare, so tapping kick later replaces it.
		PackController.instance.changePadIndexSelected(PackController.GRID_DRUM_TYPE, 1);
		PadController focusedPad = PackController.instance.getGridControllerForGridType(PackController.GRID_DRUM_TYPE).getPadControllerAt(1);
		assertEquals("snare", focusedPad.getPadWrapperInfo().name);
		show();
		assertTrue(TestData.waitUntil(() -> row(R.id.pack_name_tv, "Kit") != null));
		row(R.id.pack_name_tv, "Kit").performClick();
		assertTrue(TestData.waitUntil(() -> row(R.id.sample_name, "kick") != null));

		View previewBtn = row(R.id.sample_name, "kick").findViewById(R.id.sample_preview_btn);
		// The preview button's selected state follows playback: the first click starts it, the
		// second stops it, the third starts it again.
		previewBtn.performClick();
		assertTrue(TestData.waitUntil(previewBtn::isSelected));
		previewBtn.performClick();
		assertTrue(TestData.waitUntil(() -> !previewBtn.isSelected()));
		previewBtn.performClick();
		assertTrue(TestData.waitUntil(previewBtn::isSelected));
		// Moving to another page stops the running preview.
		viewPager.setCurrentItem(1);
		assertTrue(TestData.waitUntil(() -> !previewBtn.isSelected()));
		viewPager.setCurrentItem(0);

		assertTrue(TestData.waitUntil(() -> row(R.id.sample_name, "kick") != null));
		// Tapping the row itself, not its preview button, loads kick onto the focused pad with the
		// sample row's id.
		row(R.id.sample_name, "kick").performClick();
		assertTrue(TestData.waitUntil(() -> "kick".equals(focusedPad.getPadWrapperInfo().name)));
		assertEquals(querySampleId("kick"), focusedPad.getPadWrapperInfo().sampleId);
	}

	@Test
	public void userSampleBpmIsSetWithinItsRangeAndTheSampleDeleted() throws Exception {
		service = TestData.startEngineService(RuntimeEnvironment.getApplication());
		File sampleFile = TestData.writeWav(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "samples/mine.wav"), 2);
		ContentValues cv = new ContentValues();
		cv.put("name", "mine");
		cv.put("filePath", sampleFile.getPath());
		cv.put("bpm", 100);
		cv.put("beats", 4);
		// The test relies on this user sample showing up on page 3.
		cv.put("isUser", true);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Samples.CONTENT_URI, cv);
		show();
		viewPager.setCurrentItem(3);
		assertTrue(TestData.waitUntil(() -> list() != null && list().getChildCount() == 1 && row(R.id.sample_name, "mine") != null));

		popupMenuItem("mine", R.id.action_set_bpm);
		// 500 is refused with the bpm_set_wrong_value toast and leaves bpm at 100; 60 is then
		// accepted.
		setBpm("500");
		assertEquals(activity.getString(R.string.bpm_set_wrong_value), ShadowToast.getTextOfLatestToast());
		assertEquals(100, queryBpm(), 0);
		popupMenuItem("mine", R.id.action_set_bpm);
		setBpm("60");
		assertTrue(TestData.waitUntil(() -> queryBpm() == 60));
		// Accepting bpm 60 also changes beats from 4 to 2.
		assertEquals(2, queryInt("beats"));

		popupMenuItem("mine", R.id.action_delete);
		// Delete removes the row and the WAV file and shows a toast with the sample's name.
		assertTrue(TestData.waitUntil(() -> list().getChildCount() == 0));
		assertFalse(sampleFile.exists());
		assertEquals(activity.getString(R.string.success_delete_sample, "mine"), ShadowToast.getTextOfLatestToast());
		assertNull(row(R.id.sample_name, "mine"));
	}

	private void loadPack() throws InterruptedException {
		service = TestData.startEngineService(RuntimeEnvironment.getApplication());
		PackController.instance.loadPack(packId, null);
		// Returns once drum pad 1 has pad info, so the test can read its name.
		assertTrue(TestData.waitUntil(() -> PackController.instance.getGridControllerForGridType(PackController.GRID_DRUM_TYPE)
				.getPadControllerAt(1).getPadWrapperInfo() != null));
	}

	private void show() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		SampleTabFragment fragment = new SampleTabFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		viewPager = (ViewPager) fragment.getView().findViewById(R.id.view_pager);
		toolbar = (Toolbar) fragment.getView().findViewById(R.id.toolbar);
	}

	/**
	 * @return the list of the page in view
	 */
	private RecyclerView list() {
		// Casts the adapter's item at the current position to AbstractCollectionFragment and
		// returns its RecyclerView, which can be null before the page's view exists.
		AbstractCollectionFragment page = (AbstractCollectionFragment) ((SampleTabFragment.SamplePagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
		return page.getRecyclerView();
	}

	private View row(int textViewId, String text) {
		// Null until the page has a list; otherwise the row whose view with textViewId shows text,
		// found by TestData.rowWithText.
		return list() == null ? null : TestData.rowWithText(list(), textViewId, text);
	}

	private View navigationButton() {
		// The first ImageButton that TestData.findView finds in the toolbar is taken as its
		// navigation button.
		return TestData.findView(toolbar, ImageButton.class);
	}

	private void popupMenuItem(String sampleName, int itemId) {
		// Opens the row's popup, then calls its click listener directly with the chosen item.
		row(R.id.sample_name, sampleName).findViewById(R.id.menu_btn).performClick();
		PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(itemId));
	}

	private void setBpm(String bpm) throws InterruptedException {
		// Puts the text in the dialog's bpm field and presses the positive button; accepting or
		// refusing the value is left to the dialog's handler.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.bpm_edit_text)).setText(bpm);
		TestData.clickDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private float queryBpm() {
		// Reads bpm as an int and widens it to float.
		return queryInt("bpm");
	}

	private int queryInt(String column) {
		// Looks up the sample named 'mine' inserted by the user sample test and uses the first
		// matching row.
		Cursor c = activity.getContentResolver().query(Samples.CONTENT_URI, new String[]{column}, "name = 'mine'", null, null);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	private long querySampleId(String name) {
		// Binds the name as an argument and returns the first matching _id.
		Cursor c = activity.getContentResolver().query(Samples.CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{name}, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}
}
