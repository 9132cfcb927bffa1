/*
 * Robolectric tests that drive SamplePackActivity through its options menu, each row's popup menu
 * and the dialogs these open. They then check the outcome in the content provider, on disk, in the
 * activity's result or in PackController. Each test calls start() before row(), popupMenuItem() or
 * the query helpers, because those read the activity and recyclerView fields that start() sets.
 * List updates, database writes and imports finish later than the call that causes them, so
 * results are polled with TestData.waitUntil rather than asserted at once.
 */
package com.evlevan.remixlive.app;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Samples;
import com.evlevan.remixlive.objects.PackWrapperInfo;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.objects.TrackWrapperInfo;
import com.evlevan.remixlive.service.RLEngineService;
import com.evlevan.remixlive.utils.ParamConverterUtils;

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
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample pack screen: its list, the result of a tap, its menu and the rows' popup menus
 */
@RunWith(RobolectricTestRunner.class)
public class SamplePackActivityTest {

	private SamplePackActivity activity;
	private RecyclerView recyclerView;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one begins with the import manager reset by TestData.
		TestData.resetImportManager();
	}

	@After
	public void tearDown() {
		// Passing only the SKU type, with no SKU names, leaves no in-app purchase, which undoes
		// the import purchase granted in the import test.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
	}

	@Test
	public void aTappedPackReturnsItsSessionWhichPackControllerLoads() throws Exception {
		// Only this test loads a pack into PackController, and it is the only one here that starts
		// the engine service; the service is stopped on the last line of the test.
		ServiceController<RLEngineService> service = TestData.startEngineService(RuntimeEnvironment.getApplication());
		// The arguments are the pack name, its loop sample names and its drum sample names; the
		// returned id is the pack's row id.
		long packId = TestData.importPack(RuntimeEnvironment.getApplication(), "Kit", new String[]{"loop1"}, new String[]{"kick"});
		start();
		// Rows are bound after the activity is set up, so the test polls until a row showing "Kit"
		// exists instead of looking it up once.
		assertTrue(TestData.waitUntil(() -> row("Kit") != null));
		assertEquals("120", ((TextView) row("Kit").findViewById(R.id.pack_bpm)).getText().toString());

		// A tap on the row finishes the activity with RESULT_OK and puts the session, the pack and
		// the master track into the result intent as parcelable extras.
		row("Kit").performClick();
		assertTrue(TestData.waitUntil(() -> activity.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		SessionWrapperInfo session = result.getParcelableExtra("session_key");
		PackWrapperInfo pack = result.getParcelableExtra("pack_key");
		TrackWrapperInfo masterTrack = result.getParcelableExtra("master_track_info");
		assertEquals(packId, session.packId);
		assertEquals(packId, pack.packId);
		// The master track's id is the session's id, which ties the track to the session it came
		// with.
		assertEquals(session.sessionId, masterTrack.id);
		assertEquals(0.2f, masterTrack.fxParamX, 0.001);

		// what RemixliveActivity does with the result
		PackController.instance.loadSessionFromPack(pack, session, masterTrack, false);
		assertTrue(TestData.waitUntil(() -> PackController.instance.sessionInfo != null
				&& PackController.instance.getGridControllerForGridType(PackController.GRID_DRUM_TYPE).getPadControllerAt(0).getPadWrapperInfo() != null));
		assertEquals(packId, PackController.instance.packInfo.packId);
		assertEquals("kick", PackController.instance.getGridControllerForGridType(PackController.GRID_DRUM_TYPE).getPadControllerAt(0).getPadWrapperInfo().name);
		TestData.stopEngineService(service);
	}

	@Test
	public void newPackIsRenamedAndItsQuantizeEdited() throws Exception {
		start();
		// The menu action adds a pack whose display name is the R.string.new_pack text, so that
		// text is used to find its row.
		shadowOf(activity).clickMenuItem(R.id.action_new_pack);
		String newPack = activity.getString(R.string.new_pack);
		assertTrue(TestData.waitUntil(() -> row(newPack) != null));

		popupMenuItem(newPack, R.id.action_rename);
		AlertDialog renameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename dialog's only checked input is an EditText, found by type in the dialog's
		// view tree.
		TestData.findView(renameDialog.getWindow().getDecorView(), EditText.class).setText("Mine");
		TestData.clickDialogButton(renameDialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestData.waitUntil(() -> row("Mine") != null));

		popupMenuItem("Mine", R.id.action_edit_quantize);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		// The id of the renamed pack is not returned by any call here, so it is read back from the
		// provider by its display name.
		Uri packUri = ContentUris.withAppendedId(Packs.CONTENT_URI, packId("Mine"));
		assertTrue(TestData.waitUntil(() -> queryFloat(packUri, "quantize") == ParamConverterUtils.getPadParamValueFromIndex(2, 0)));
		assertTrue(TestData.waitUntil(() -> activity.getResources().getStringArray(R.array.quantize_pack_values)[2]
				.equals(((TextView) row("Mine").findViewById(R.id.pack_quantize)).getText().toString())));
	}

	@Test
	public void duplicatedPackAndOriginalAreDeletedWithOrWithoutTheirSamples() throws Exception {
		TestData.importPack(RuntimeEnvironment.getApplication(), "Kit", new String[]{"loop1"}, new String[]{"kick"});
		start();
		assertTrue(TestData.waitUntil(() -> row("Kit") != null));
		// Duplicating "Kit" adds a pack named "Kit 1", and the sample table still holds 2 rows
		// afterwards, the same as for the one imported pack with one loop and one drum.
		popupMenuItem("Kit", R.id.action_duplicate);
		assertTrue(TestData.waitUntil(() -> row("Kit 1") != null));
		assertEquals(2, count(Samples.CONTENT_URI));

		popupMenuItem("Kit", R.id.action_delete);
		// With the dialog's checkbox left unchecked, deleting the original removes its row but
		// leaves both sample rows in place.
		TestData.clickDialogButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestData.waitUntil(() -> row("Kit") == null));
		assertEquals(2, count(Samples.CONTENT_URI));

		// The kick's file path is read before the last delete, since the sample row is gone
		// afterwards and the file is then checked on disk.
		Cursor kick = activity.getContentResolver().query(Samples.CONTENT_URI, new String[]{"filePath"}, "name = 'kick'", null, null);
		kick.moveToFirst();
		File kickFile = new File(kick.getString(0));
		kick.close();
		popupMenuItem("Kit 1", R.id.action_delete);
		AlertDialog deleteDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Ticking the checkbox before confirming makes the delete remove the samples as well: the
		// sample count drops to 0 and the kick file no longer exists.
		TestData.findView(deleteDialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
		TestData.clickDialogButton(deleteDialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestData.waitUntil(() -> row("Kit 1") == null));
		assertEquals(0, count(Samples.CONTENT_URI));
		assertFalse(kickFile.exists());
	}

	@Test
	public void resetRestoresTheFactoryPack() throws Exception {
		long packId = TestData.importPack(RuntimeEnvironment.getApplication(), "Kit", new String[]{"loop1"}, new String[]{"kick"});
		start();
		assertTrue(TestData.waitUntil(() -> row("Kit") != null));
		popupMenuItem("Kit", R.id.action_edit_quantize);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Uri packUri = ContentUris.withAppendedId(Packs.CONTENT_URI, packId);
		assertTrue(TestData.waitUntil(() -> queryFloat(packUri, "quantize") != 4f));

		popupMenuItem("Kit", R.id.action_reset);
		assertTrue(TestData.waitUntil(() -> queryFloat(packUri, "quantize") == 4f));
	}

	@Test
	public void importingPacksAsksToBuyThenImportsThePublicImportFolder() throws Exception {
		// The pack is written into the Import_pack_here folder under the application data
		// directory, the folder the import action reads from.
		File packDir = TestData.writePack(new File(FileUtils.getApplicationDataDir(RuntimeEnvironment.getApplication()), "Import_pack_here/Beat Kit"), "Beat Kit",
				2, 2, new String[]{"loop1"}, new String[]{"kick"});
		start();
		shadowOf(activity).clickMenuItem(R.id.action_import_pack);
		// Idling the main looper for 100 ms lets anything the click posted run before the test
		// checks that nothing was imported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(packDir.exists());
		assertEquals(0, count(Packs.CONTENT_URI));

		// Granting the import SKU and then querying purchases refreshes the billing state, so the
		// second click on the same menu item goes ahead with the import.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, "com.evlevan.livepad.importsamples");
		RemixliveBillingController.getBillingManager().queryPurchases();
		shadowOf(activity).clickMenuItem(R.id.action_import_pack);
		String imported = activity.getResources().getQuantityString(R.plurals.num_packs_imported, 1, 1);
		// The toast text is the plural string for one imported pack, and after the import the
		// folder is gone from disk.
		assertTrue(TestData.waitUntil(() -> imported.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(TestData.waitUntil(() -> row("Beat Kit") != null));
		assertFalse(packDir.exists());
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views exist when the
	 * recycler view is looked up.
	 */
	private void start() {
		activity = Robolectric.buildActivity(SamplePackActivity.class).setup().get();
		recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view);
		assertNotNull(recyclerView);
	}

	/**
	 * Returns null when no row shows the name, which the delete checks rely on to see a pack
	 * disappear.
	 */
	private View row(String packName) {
		return TestData.rowWithText(recyclerView, R.id.pack_name_tv, packName);
	}

	/**
	 * The row's menu button opens a popup, and its click listener is called directly with the item
	 * of the given id rather than by tapping the shown menu.
	 */
	private void popupMenuItem(String packName, int itemId) {
		row(packName).findViewById(R.id.menu_btn).performClick();
		PopupMenu popupMenu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popupMenu).getOnMenuItemClickListener().onMenuItemClick(popupMenu.getMenu().findItem(itemId));
	}

	/**
	 * Takes the first pack row whose displayName matches; the name must exist, because the cursor
	 * is read without checking moveToFirst.
	 */
	private long packId(String name) {
		Cursor c = activity.getContentResolver().query(Packs.CONTENT_URI, new String[]{"_id"}, "displayName = ?", new String[]{name}, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/**
	 * Reads the given column of the first row as a float; with an id appended to the URI the query
	 * matches a single row.
	 */
	private float queryFloat(Uri uri, String column) {
		Cursor c = activity.getContentResolver().query(uri, new String[]{column}, null, null, null);
		c.moveToFirst();
		float value = c.getFloat(0);
		c.close();
		return value;
	}

	/**
	 * A null projection and no selection count every row under the URI.
	 */
	private int count(Uri uri) {
		Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
