/*
 * Drives the pack library the way a user reaches it. Each test serves its store JSON over http
 * through TestData.serveUrl and imports local packs through the content provider. Then openLibrary
 * starts DrumliveActivity with the engine service, clicks its library button and builds
 * DrumliveLibraryActivity from the intent that click started. The tests read the tabs, rows and
 * popup menus from the view tree and click them. The main screen, the service and the library are
 * kept in fields so that tearDown can close the library first, then the main screen, then the
 * service.
 */
package com.evlevan.drumlive.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlevan.beatsnap.R;
import com.evlevan.drumlive.adapters.DrumlivePackStoreAdapter;
import com.evlevan.drumlive.billing.BeatSnapBillingController;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.service.RLEngineService;
import com.evlevan.remixlive.utils.RLUtils;
import com.mopub.mobileads.MoPubRewardedVideos;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pack library opened from the main screen: the store JSON merged with the packs of the database, or these alone
 * offline
 */
@RunWith(RobolectricTestRunner.class)
public class DrumliveLibraryActivityTest {

	private static final String PREVIEW_URL = "http://store.example/com.test.drums.mp3";

	private Context context;
	/**
	 * Set by openLibrary and left paused and stopped while the library is on screen; null in a
	 * test that never opened the library.
	 */
	private ActivityController<DrumliveActivity> main;
	/**
	 * The engine service started next to the main screen, stopped in tearDown only when main was
	 * set.
	 */
	private ServiceController<RLEngineService> service;
	private ActivityController<DrumliveLibraryActivity> libraryController;
	private DrumliveLibraryActivity library;

	/**
	 * Each test runs in a new Application, so the ImportManager singleton would otherwise still
	 * hold the previous test's one.
	 */
	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestData.resetImportManager();
	}

	@After
	public void tearDown() throws InterruptedException {
		// The library goes first, while the main screen and engine it was opened from still exist.
		if (libraryController != null) {
			libraryController.pause().stop().destroy();
		}
		if (main != null) {
			main.pause().stop().destroy();
			// Lets the database worker finish what the pack loading queued, so that none of it
			// reaches the next test's database, then destroys the service.
			TestData.stopEngineService(service);
		}
	}

	@Test
	public void packsAreListedUnderTheirCategoryTabsFilteredByTabAndSearch() throws Exception {
		serveStore();
		TestData.importPack(context, "house", new String[]{null}, new String[]{"kick"});
		TestData.importPack(context, "free", new String[]{null}, new String[]{"kick"});
		TestData.importPack(context, "mine", new String[]{null}, new String[]{"kick"});
		// Three rows: the active store packs house, drums and free (com.test.old is
		// inactive_android); the local-only mine is not among them.
		openLibrary(3);

		// genre 2 has two packs, genre 1's single pack goes to Other
		assertEquals(Arrays.asList("All", "Downloaded", "Hip Hop", "Other"), tabs());
		assertEquals(Arrays.asList("Deep", "Kit", "Starter"), shown());
		clickTab("Hip Hop");
		assertEquals(Arrays.asList("Kit", "Starter"), shown());
		clickTab("Other");
		assertEquals(Collections.singletonList("Deep"), shown());
		clickTab("Downloaded");
		// Imported packs that match a store entry show its title (house is Deep, free is Starter);
		// mine, which has none, keeps its own name.
		assertEquals(Arrays.asList("Deep", "Starter", "mine"), shown());

		// the search filters the tab's packs by title, description or category
		clickTab("All");
		// The search view only exists once the item is expanded, so expandActionView comes before
		// getActionView.
		MenuItem searchItem = ((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
		searchItem.expandActionView();
		SearchView search = (SearchView) searchItem.getActionView();
		// The query is set without submitting it: the filter follows the text as it changes, and
		// matching ignores case ("starter" finds Starter).
		search.setQuery("starter", false);
		assertEquals(Collections.singletonList("Starter"), shown());
		// "drums" is not in Kit's title but in its description, "<b>com.test.drums</b>".
		search.setQuery("drums", false);
		assertEquals(Collections.singletonList("Kit"), shown());
		// Neither Deep's title nor its description contains "techno", so only its category (genre
		// 1) can match.
		search.setQuery("techno", false);
		assertEquals(Collections.singletonList("Deep"), shown());
		search.setQuery("", false);
		assertEquals(Arrays.asList("Deep", "Kit", "Starter"), shown());
	}

	@Test
	public void aFreeLocalPackLoadsInTheMainScreenAPremiumOneOffersPremiumARewardedOneAsksTheAdService() throws Exception {
		serveStore();
		TestData.importPack(context, "house", new String[]{null}, new String[]{"kick"});
		final long free = TestData.importPack(context, "free", new String[]{null}, new String[]{"kick"});
		openLibrary(3);
		// Nothing is loaded yet: the packs were imported, not opened, so the play button is still
		// disabled.
		assertFalse(main.get().findViewById(R.id.play_btn).isEnabled());

		// unpaid: the premium pack opens Go Premium
		assertEquals(View.VISIBLE, row("Deep").findViewById(R.id.premium_logo).getVisibility());
		row("Deep").performClick();
		assertEquals(BeatSnapGoPremiumActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());

		// the rewarded pack asks for a video, which the ad service never fills: nothing is unlocked or downloaded
		assertEquals(View.VISIBLE, row("Kit").findViewById(R.id.rewarded_layout).getVisibility());
		// The count before the click, so the assertion checks for exactly one new video request.
		int adRequests = MoPubRewardedVideos.getLoadRequestCount();
		row("Kit").performClick();
		idle(1000);
		assertEquals(adRequests + 1, MoPubRewardedVideos.getLoadRequestCount());
		assertFalse(BeatSnapBillingController.isPackRewardedUnlocked("com.test.drums"));
		assertEquals(View.VISIBLE, row("Kit").findViewById(R.id.rewarded_layout).getVisibility());
		// A download would make the progress bar indeterminate; it is not, so no download started.
		assertFalse(((ProgressBar) row("Kit").findViewById(R.id.pack_download_progress)).isIndeterminate());
		assertNull(shadowOf(library).getNextStartedActivity());
		assertFalse(library.isFinishing());

		// the free pack loads and the library closes on the main screen, its kick on the first drum pad
		row("Starter").performClick();
		assertTrue(library.isFinishing());
		// openLibrary left the main screen paused and stopped; restarting and resuming it is what
		// happens when the finishing library uncovers it, and that is when it loads the chosen
		// pack.
		main.restart().resume();
		assertTrue(TestData.waitUntil(() -> PackController.instance.packInfo != null && PackController.instance.packInfo.packId == free
				&& main.get().findViewById(R.id.play_btn).isEnabled()
				&& RLEngine.instance.players.getPlayerState(RLPlayer.playerIndex(PackController.GRID_DRUM_TYPE, 0, 0)) == RLPlayer.PLAYER_OFF));
	}

	@Test
	public void offlineTheRowMenuResetsAndDeletesLocalPacksButNotTheLoadedOneAndAboutOpens() throws Exception {
		long beat = TestData.importPack(context, "beat", new String[]{null}, new String[]{"kick"});
		long other = TestData.importPack(context, "other", new String[]{null}, new String[]{"kick"});
		// Stores beat as the loaded pack, which is the one the row menu must not offer to delete.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PackController.PACK_ID_KEY, beat).commit();
		// No active network makes the library skip the store and list only the database packs.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openLibrary(2);

		// offline: the local packs under Downloaded
		assertEquals(Collections.singletonList("Downloaded"), tabs());
		// Sorted because these two rows are not checked in any order.
		assertEquals(Arrays.asList("beat", "other"), sorted(shown()));

		// the loaded pack cannot be deleted
		assertEquals(Arrays.asList(R.id.action_open, R.id.action_reset), rowMenu("beat"));
		assertEquals(Arrays.asList(R.id.action_open, R.id.action_reset, R.id.action_delete), rowMenu("other"));

		ContentValues renamed = new ContentValues();
		renamed.put("displayName", "renamed");
		// Renames other in the database behind the library's back; the wait below shows that the
		// list follows database changes.
		context.getContentResolver().update(Packs.CONTENT_URI, renamed, "_id = ?", new String[]{String.valueOf(other)});
		assertTrue(TestData.waitUntil(() -> listed().contains("renamed")));
		assertEquals(Arrays.asList("beat", "renamed"), sorted(shown()));
		rowMenu("renamed");
		// Reset undoes the rename: the pack is listed as other again.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_reset, 0);
		assertTrue(TestData.waitUntil(() -> listed().contains("other")));
		assertEquals(Arrays.asList("beat", "other"), sorted(shown()));

		rowMenu("other");
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_delete, 0);
		// Waits on the adapter, not on the rows, since the rows only change once the adapter has
		// dropped the pack.
		assertTrue(TestData.waitUntil(() -> listed().size() == 1));
		assertEquals(Collections.singletonList("beat"), shown());

		shadowOf(library).clickMenuItem(R.id.action_about);
		Intent about = shadowOf(library).getNextStartedActivity();
		assertEquals(BeatSnapAboutActivity.class.getName(), about.getComponent().getClassName());
		// Building the About activity from the same intent checks that it can start with what the
		// library gives it.
		assertNotNull(Robolectric.buildActivity(BeatSnapAboutActivity.class, about).setup().get());
	}

	@Test
	public void previewPlaysAndStopsOnItsRowUntilItsEnd() throws Exception {
		serveStore();
		// The shadow player needs media info for this URL to prepare it: 2000 ms long, prepared
		// with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PREVIEW_URL), new ShadowMediaPlayer.MediaInfo(2000, 0));
		openLibrary(3);
		final View play = row("Kit").findViewById(R.id.preview_play);
		final ProgressBar progress = (ProgressBar) row("Kit").findViewById(R.id.pack_preview_progress);

		play.performClick();
		idle(100);
		assertTrue(play.isSelected());
		// Only the clicked row's button is selected; the other rows stay idle.
		assertFalse(row("Deep").findViewById(R.id.preview_play).isSelected());
		idle(1000);
		// The progress maximum is the preview's duration in ms.
		assertEquals(2000, progress.getMax());
		assertTrue(progress.getProgress() > 0);

		play.performClick();
		idle(100);
		assertFalse(play.isSelected());
		// Stopping by hand rewinds the progress to 0.
		assertEquals(0, progress.getProgress());

		// played to its end
		play.performClick();
		idle(100);
		assertTrue(play.isSelected());
		// The main looper's clock, not real time, reaches the 2000 ms end, and then the button is
		// unselected without a click.
		assertTrue(TestData.waitUntil(() -> !play.isSelected()));
	}

	@Test
	public void aDownloadedPackWhoseStoreEntryHasNoBannerIsListedWithTheOthers() throws Exception {
		// TestData's store JSON has no banner artwork
		TestData.serveUrl(RLUtils.URL_JSON_INAPP, TestData.storeJson().toString());
		TestData.importPack(context, "free", new String[]{null}, new String[]{"kick"});
		openLibrary(3);
		clickTab("Downloaded");
		// With no title override the store title is the sku itself, and the downloaded pack is
		// still listed under it.
		assertEquals(Collections.singletonList("com.test.free"), shown());
	}

	//-----------------------------------------------------------------HELPERS

	/**
	 * Serves the store JSON of the tests with BeatSnap's keys: banners and previews; house is Deep (premium), drums is
	 * Kit (rewarded), free is Starter
	 */
	private static void serveStore() throws Exception {
		// The first three inapp entries of storeJson are house, drums and free, in that order,
		// matching titles.
		JSONObject store = TestData.storeJson();
		JSONArray inApps = store.getJSONArray("inapp");
		String[] titles = {"Deep", "Kit", "Starter"};
		for (int i = 0; i < titles.length; i++) {
			JSONObject pack = inApps.getJSONObject(i);
			String url = "http://store.example/" + pack.getString("inapplink");
			// cellartwork_652 is the banner; audio_preview_url gives drums the PREVIEW_URL the
			// preview test registers.
			pack.put("title", titles[i]).put("cellartwork_652", url + ".png").put("audio_preview_url", url + ".mp3");
		}
		// Index 1 is com.test.drums, the Kit row.
		inApps.getJSONObject(1).put("video_rewardable", 1);
		TestData.serveUrl(RLUtils.URL_JSON_INAPP, store.toString());
	}

	/**
	 * Starts the main screen with its engine and opens the library from its button, waiting for the rows
	 */
	private void openLibrary(final int rows) throws InterruptedException {
		main = Robolectric.buildActivity(DrumliveActivity.class).setup();
		// The engine and PackController come from this service, which a loaded pack needs.
		service = TestData.startEngineService(context);
		idle(500);
		// Empties the started activities, so the next getNextStartedActivity after the library
		// click returns the library's intent.
		while (shadowOf(main.get()).getNextStartedActivity() != null) {
			// the popups of the launch counter
		}
		main.get().findViewById(R.id.library_btn).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Pauses and stops the main screen as the library covering it would, before the library is
		// built.
		main.pause().stop();
		libraryController = Robolectric.buildActivity(DrumliveLibraryActivity.class, intent).setup();
		library = libraryController.get();
		// Waits for the adapter to hold that many packs, then checks that as many rows are laid
		// out.
		assertTrue(TestData.waitUntil(() -> listed().size() == rows));
		assertEquals(rows, shown().size());
	}

	private List<String> tabs() {
		ViewGroup buttons = (ViewGroup) library.findViewById(R.id.buttons_linear);
		List<String> tabs = new ArrayList<>();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			tabs.add(((TextView) buttons.getChildAt(i)).getText().toString());
		}
		return tabs;
	}

	private void clickTab(String text) {
		ViewGroup buttons = (ViewGroup) library.findViewById(R.id.buttons_linear);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (text.equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
				buttons.getChildAt(i).performClick();
			}
		}
		// A missing tab gives indexOf -1, getChildAt returns null and the test fails; a present
		// one must end up selected.
		assertTrue(buttons.getChildAt(tabs().indexOf(text)).isSelected());
	}

	/**
	 * @return the titles of the rows, in order
	 */
	private List<String> shown() {
		// past the row animations
		idle(500);
		// Reads the laid out rows only, unlike listed, which reads the adapter and works before
		// any layout.
		RecyclerView list = (RecyclerView) library.findViewById(R.id.recycler_view);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.pack_name_tv)).getText().toString());
		}
		return titles;
	}

	/**
	 * @return the titles of the adapter's packs
	 */
	private List<String> listed() {
		DrumlivePackStoreAdapter adapter = (DrumlivePackStoreAdapter) ((RecyclerView) library.findViewById(R.id.recycler_view)).getAdapter();
		List<String> titles = new ArrayList<>();
		// The adapter is null until the library sets it, which then gives an empty list.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.add(adapter.getPackAt(i).title);
		}
		return titles;
	}

	private View row(String title) {
		// Null when no laid out row shows that title.
		return TestData.rowWithText((RecyclerView) library.findViewById(R.id.recycler_view), R.id.pack_name_tv, title);
	}

	/**
	 * Opens the row's popup menu
	 *
	 * @return its item ids
	 */
	private List<Integer> rowMenu(String title) {
		row(title).findViewById(R.id.menu_btn).performClick();
		// The popup that the row's menu button just opened.
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			ids.add(menu.getItem(i).getItemId());
		}
		return ids;
	}

	private static List<String> sorted(List<String> list) {
		// Sorts the given list in place and returns that same list.
		Collections.sort(list);
		return list;
	}

	/**
	 * Advances the main looper by steps of 10 ms: the paused frames run one at each step
	 */
	private static void idle(long millis) {
		// Rounds up to whole steps: 1000 ms runs 100 steps, 105 ms runs 11.
		for (long i = 0; i < millis; i += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
