/*
 * Robolectric tests drive the import of device audio against an in-memory media library. setUp
 * registers MediaProvider under the MediaStore authority and inserts three audio rows, so
 * ImportMediaActivity lists three entries. Each test ticks rows, picks a BPM mode in the import
 * dialog, and then reads the result intent and the default shared preferences. The first test also
 * starts the engine service, which tearDown stops. It also grants a test purchase, which tearDown
 * clears. importFirstRow builds a fresh activity on each call and is shared by the BPM range test.
 */
package com.evlevan.remixlive.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.fragments.SampleTabFragment;
import com.evlevan.remixlive.fragments.SamplesFragment;
import com.evlevan.remixlive.objects.ImportMediaDesc;
import com.evlevan.remixlive.service.RLEngineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Import of the device's audio, from the User tab of the collection panel
 */
@RunWith(RobolectricTestRunner.class)
public class ImportMediaActivityTest {

	/**
	 * Set only by the test that needs the engine and null otherwise, so tearDown stops the service
	 * only when one was started.
	 */
	private ServiceController<RLEngineService> service;

	@Before
	public void setUp() throws Exception {
		TestData.resetImportManager();
		// Must come before the inserts: once MediaProvider is registered for MediaStore.AUTHORITY,
		// both the resolver inserts below and the activity's queries reach its in-memory table.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Only the MIME types differ between the three rows, and the test expects the audio/amr
		// row to be listed but not tickable.
		insertAudio("Beat one", "audio/mpeg");
		insertAudio("Beat two", "audio/x-wav");
		insertAudio("Voice memo", "audio/amr");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Calling this with no SKUs after the type leaves no test purchases, so the import
		// purchase granted in the first test is not seen by later tests.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
		if (service != null) {
			TestData.stopEngineService(service);
		}
	}

	@Test
	public void theTickedAudioIsImportedAtTheBpmGiven() throws Exception {
		// Kept in the field so tearDown can stop it even if an assertion fails.
		service = TestData.startEngineService(RuntimeEnvironment.getApplication());
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		SampleTabFragment tabFragment = new SampleTabFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabFragment).commitNow();
		ViewPager viewPager = (ViewPager) tabFragment.getView().findViewById(R.id.view_pager);
		// Pager item 3 is where the import button is. The same index is passed to getItem, and the
		// result is cast to SamplesFragment.
		viewPager.setCurrentItem(3);
		SamplesFragment userSamples = (SamplesFragment) ((SampleTabFragment.SamplePagerAdapter) viewPager.getAdapter()).getItem(3);
		// The page's view does not exist right after the page is selected, so the test polls until
		// it does before looking up the button.
		assertTrue(TestData.waitUntil(() -> userSamples.getView() != null));
		View importBtn = userSamples.getView().findViewById(R.id.import_media_btn);

		// unpaid: the purchase is offered instead
		importBtn.performClick();
		// Without the import purchase, the click starts no activity for result.
		assertNull(shadowOf(host).getNextStartedActivityForResult());
		// The import SKU is granted, and queryPurchases refreshes the billing manager so the next
		// click sees it. The click then starts ImportMediaActivity with request code 100.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, "com.evlevan.livepad.importsamples");
		RemixliveBillingController.getBillingManager().queryPurchases();
		importBtn.performClick();
		ShadowActivity.IntentForResult importRequest = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(ImportMediaActivity.class.getName(), importRequest.intent.getComponent().getClassName());
		assertEquals(100, importRequest.requestCode);

		// Built from the captured intent, so the activity runs as the button launched it.
		ImportMediaActivity activity = Robolectric.buildActivity(ImportMediaActivity.class, importRequest.intent).setup().get();
		RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view);
		// One row for each inserted audio.
		assertTrue(TestData.waitUntil(() -> recyclerView.getChildCount() == 3));
		View memoRow = TestData.rowWithText(recyclerView, R.id.media_title, "Voice memo");
		// While nothing is ticked, the import menu action stays disabled.
		assertFalse(memoRow.isEnabled());
		assertEquals(View.INVISIBLE, memoRow.findViewById(R.id.media_checkbox).getVisibility());
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertFalse(menu.findItem(R.id.action_import).isEnabled());

		// The search item is expanded before its query is set. Of the three titles, only "Beat
		// two" contains "two", so one row remains.
		menu.findItem(R.id.action_search).expandActionView();
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("two", false);
		assertTrue(TestData.waitUntil(() -> recyclerView.getChildCount() == 1));
		View twoRow = TestData.rowWithText(recyclerView, R.id.media_title, "Beat two");
		twoRow.performClick();
		assertTrue(((CheckBox) twoRow.findViewById(R.id.media_checkbox)).isChecked());
		// The import action is enabled after the tick, and the query is still "two" afterwards.
		assertTrue(TestData.waitUntil(() -> menu.findItem(R.id.action_import).isEnabled()));
		assertEquals("two", ((SearchView) menu.findItem(R.id.action_search).getActionView()).getQuery().toString());

		// The import action opens the BPM dialog. The BPM text field stays disabled until the
		// manual radio button is checked.
		shadowOf(activity).clickMenuItem(R.id.action_import);
		AlertDialog bpmDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText bpmEdit = (EditText) bpmDialog.findViewById(R.id.bpm_edit_text);
		assertFalse(bpmEdit.isEnabled());
		((RadioGroup) bpmDialog.findViewById(R.id.bpm_choice_group)).check(R.id.radio_manual_bpm);
		assertTrue(bpmEdit.isEnabled());
		bpmEdit.setText("60");
		// Confirming with 60 finishes the activity, stores 60 under bpm_written, and returns one
		// descriptor in import_ids along with the bpm extra.
		TestData.clickDialogButton(bpmDialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(60, PreferenceManager.getDefaultSharedPreferences(activity).getInt("bpm_written", 0));
		Intent result = shadowOf(activity).getResultIntent();
		ArrayList<ImportMediaDesc> importIds = result.getParcelableArrayListExtra("import_ids");
		assertEquals(1, importIds.size());
		assertEquals("Beat two", importIds.get(0).displayName);
		assertEquals(60, result.getIntExtra("bpm", -1));

		// what RemixliveActivity does with the result
		assertTrue(TestData.importSamples(host, importIds, result.getIntExtra("bpm", -1)));
		// After the import, the user sample list shows "Beat two" with its BPM of 60.
		RecyclerView userList = userSamples.getRecyclerView();
		assertTrue(TestData.waitUntil(() -> TestData.rowWithText(userList, R.id.sample_name, "Beat two") != null));
		assertEquals("60", ((TextView) TestData.rowWithText(userList, R.id.sample_name, "Beat two").findViewById(R.id.sample_bpm)).getText().toString());
	}

	@Test
	public void bpmOutOfRangeIsLeftToDetectionAndTheModeIsRemembered() throws Exception {
		// A manual value of 500 returns -1. bpm_written then reads as its default of 120, unlike
		// the 60 stored in the first test.
		assertEquals(-1, importFirstRow(R.id.radio_manual_bpm, "500"));
		assertEquals(120, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("bpm_written", 120));
		// Automatic mode with no text also returns -1, and the chosen mode is stored as 0 under
		// bpm_import_mode.
		assertEquals(-1, importFirstRow(R.id.radio_automatic_bpm, null));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("bpm_import_mode", -1));
	}

	/**
	 * Imports the first row of ImportMediaActivity with the BPM mode (and text) given
	 *
	 * @return the bpm of the result
	 */
	private static int importFirstRow(int bpmModeId, String bpmText) throws Exception {
		// Built without an intent, unlike the one launched from the sample tab.
		ImportMediaActivity activity = Robolectric.buildActivity(ImportMediaActivity.class).setup().get();
		RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view);
		assertTrue(TestData.waitUntil(() -> recyclerView.getChildCount() == 3));
		// Ticks the first laid-out child, whichever audio the list shows first.
		recyclerView.getChildAt(0).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_import);
		AlertDialog bpmDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioGroup) bpmDialog.findViewById(R.id.bpm_choice_group)).check(bpmModeId);
		if (bpmText != null) {
			((EditText) bpmDialog.findViewById(R.id.bpm_edit_text)).setText(bpmText);
		}
		TestData.clickDialogButton(bpmDialog, DialogInterface.BUTTON_POSITIVE);
		// The default of 0 keeps a missing extra apart from the -1 returned when detection is left
		// to the app.
		return shadowOf(activity).getResultIntent().getIntExtra("bpm", 0);
	}

	private static void insertAudio(String title, String mimeType) throws Exception {
		// Writes a WAV file at cache/Music/<title>.wav and stores its path in DATA. Every file on
		// disk is therefore WAV, whatever MIME type the row claims.
		File file = TestData.writeWav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Music/" + title + ".wav"), 2);
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Audio.Media.TITLE, title);
		cv.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
		cv.put(MediaStore.Audio.Media.ARTIST, "Artist");
		cv.put(MediaStore.Audio.Media.ALBUM, "Album");
		cv.put(MediaStore.Audio.Media.ALBUM_ID, 1);
		cv.put(MediaStore.Audio.Media.DURATION, 2000);
		cv.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
		cv.put(MediaStore.Audio.Media.DATA, file.getPath());
		// The resolver routes this to MediaProvider.insert, which adds one row to the audio table.
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
	}

	/**
	 * The device's media library: its audio table, in memory
	 */
	public static final class MediaProvider extends ContentProvider {

		/**
		 * Created in onCreate and lives as long as this provider instance.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so rows last only for this provider.
			db = SQLiteDatabase.create(null);
			// The column names match the keys insertAudio puts. Because _id is an INTEGER PRIMARY
			// KEY, each insert gets a new row id.
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT, album TEXT,"
					+ " album_id INTEGER, duration INTEGER, mime_type TEXT, _data TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The URI is ignored, so any query under the authority reads the audio table, with no
			// grouping.
			return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// db.insert returns the new row id, or -1 on failure, and that id is appended to the
			// given URI.
			return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
		}

		/**
		 * getType, delete and update change nothing and return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
