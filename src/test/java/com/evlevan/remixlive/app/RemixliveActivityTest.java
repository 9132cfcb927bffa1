/*
 * Robolectric tests of RemixliveActivity running against the engine service that TestData starts.
 * start() optionally imports a "House" pack and stores its id as the last pack, builds the
 * activity, creates the service and waits until the pack's players and pad titles are loaded.
 * tearDown undoes the test-set purchases and news feed and, when a test called start, destroys the
 * activity and stops the service. Tests act through helpers that dispatch MotionEvents, click
 * views and menu items, and advance the main looper's clock with idle. They check the results in
 * RLEngine.instance and PackController.instance, the content provider, the default preferences and
 * the intents the activity started.
 */
package com.evlevan.remixlive.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.RemixLiveApplication;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Pads;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Samples;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.SessionRecordings;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Sessions;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Tracks;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.nativeInterface.RLTrack;
import com.evlevan.remixlive.news.NewsFeedManager;
import com.evlevan.remixlive.objects.ImportMediaDesc;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.objects.TimedSequenceEvent;
import com.evlevan.remixlive.rateme.RateMeManager;
import com.evlevan.remixlive.service.RLEngineService;
import com.evlevan.remixlive.utils.ParamConverterUtils;
import com.evlevan.remixlive.widget.PadsLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Remixlive screen as the app opens it: the engine service it starts, the pack, the loop and drum grids, the
 * transport, the master recording, the mixer and FX panels, the pattern record, and the parts it opens
 */
@RunWith(RobolectricTestRunner.class)
public class RemixliveActivityTest {

	/**
	 * The application context shared with the engine service and the content provider queries.
	 */
	private Context context;
	/**
	 * Default shared preferences; they persist across start calls within a test, which the
	 * launch-count and free-use tests depend on.
	 */
	private SharedPreferences preferences;
	/**
	 * Null until start runs; tearDown uses it to tell whether there is an activity and service to
	 * tear down.
	 */
	private ActivityController<RemixliveActivity> controller;
	private RemixliveActivity activity;
	/**
	 * The engine service created in start; it is stopped in tearDown after the activity.
	 */
	private ServiceController<RLEngineService> service;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@After
	public void tearDown() throws Exception {
		// Sets the in-app purchases with no SKU, so that purchases set by a test do not carry into
		// the next one.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
		TestData.setNewsFeed(context, null);
		// The activity is taken back through pause, stop and destroy in lifecycle order before its
		// service is stopped.
		if (controller != null) {
			controller.pause().stop().destroy();
			TestData.stopEngineService(service);
		}
	}

	@Test
	public void emptyStateOpensTheStoreOrSamplePacksWhoseChosenPackLoadsIntoTheLoopGrid() throws Exception {
		// Without a pack the grid container is invisible and the store and load-pack buttons are
		// offered instead.
		start(false);
		assertEquals(View.INVISIBLE, view(R.id.fragment_container).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.store_btn).getVisibility());
		click(R.id.store_btn);
		// Request code 0: the store is started for a result.
		assertStarted(InAppCategoryActivity.class, 0);
		click(R.id.load_pack_btn);
		Intent packsIntent = assertStarted(SamplePackActivity.class, 0);

		// The pack is imported only after the packs screen was requested; its list is read when
		// that activity is built below.
		long packId = importPack();
		SamplePackActivity packs = Robolectric.buildActivity(SamplePackActivity.class, packsIntent).setup().get();
		RecyclerView list = (RecyclerView) packs.findViewById(R.id.recycler_view);
		assertTrue(waitUntil(() -> TestData.rowWithText(list, R.id.pack_name_tv, "House") != null));
		TestData.rowWithText(list, R.id.pack_name_tv, "House").performClick();
		assertTrue(waitUntil(packs::isFinishing));
		// Hands the pack screen's result back to the main activity as its activity result, the way
		// the system would.
		shadowOf(activity).receiveResult(packsIntent, shadowOf(packs).getResultCode(), shadowOf(packs).getResultIntent());

		// The pack loads asynchronously, so the test waits for the second loop pad's title before
		// checking the rest.
		assertTrue(waitUntil(() -> "loop2".equals(padTitle(1))));
		assertEquals("House", text(R.id.pack_name_tv));
		assertEquals("120", text(R.id.bpm_text_view));
		assertEquals("loop1", padTitle(0));
		// The third loop slot was imported as null, so that pad shows an empty title.
		assertEquals("", padTitle(2));
		assertEquals(View.VISIBLE, view(R.id.fragment_container).getVisibility());
		assertEquals(View.GONE, view(R.id.load_pack_btn).getVisibility());
		// The chosen pack is stored as the last pack, the key that start(true) also sets.
		assertEquals(packId, preferences.getLong(PackController.PACK_ID_KEY, 0));
	}

	@Test
	public void everyThirdSessionOffersABundleUnpaidAndEveryTenthLaunchAsksForARating() throws Exception {
		// Preset so that this launch shows both the bundle ad and the rating dialog; the launch
		// after it, with the same preferences, shows neither.
		preferences.edit().putInt(RemixliveActivity.LAST_SESSION_INDEX_KEY, 2).putInt(RateMeManager.LAUNCH_COUNT_KEY, 9).commit();
		start(false);
		// Request code -1: the ad is started with a plain startActivity, not for a result.
		Intent adIntent = assertStarted(FullAdActivity.class, -1);
		assertEquals(0, adIntent.getIntExtra("ad_type", -1));
		// The rating dialog's positive button opens the app's Play Store page.
		TestData.clickDialogButton((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()), rate.getData());

		FullAdActivity ad = Robolectric.buildActivity(FullAdActivity.class, adIntent).setup().get();
		assertEquals(context.getString(R.string.essential_fx_bundle), ((TextView) ad.findViewById(R.id.full_ad_title)).getText().toString());
		ad.findViewById(R.id.full_ad_buy_btn).performClick();
		// Lets the billing flow started by the buy button run; the test purchases hold no such
		// SKU, so it ends unpaid.
		idle(100);
		assertFalse(RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.essentialfx"));
		ad.findViewById(R.id.full_ad_close_btn).performClick();
		assertTrue(ad.isFinishing());

		// next launch: neither
		tearDown();
		start(false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Passes when there is no dialog at all or the latest one is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loopPadPlaysAndStopsTheToggleShowsTheDrumGridAndEditDragCopiesOrSwapsPads() throws Exception {
		start(true);
		View pad = pad(0);
		tap(pad);
		// A tap only requests the start: the player waits first and turns on later, and the pad's
		// selection follows the player's state.
		assertEquals(RLPlayer.PLAYER_WAITON, RLEngine.instance.players.getPlayerState(0));
		assertTrue(waitUntil(() -> RLEngine.instance.players.getPlayerState(0) == RLPlayer.PLAYER_ON && pad.isSelected()));
		tap(pad);
		// The stop is likewise requested first (WAITOFF) and done later (OFF).
		assertEquals(RLPlayer.PLAYER_WAITOFF, RLEngine.instance.players.getPlayerState(0));
		assertTrue(waitUntil(() -> RLEngine.instance.players.getPlayerState(0) == RLPlayer.PLAYER_OFF && !pad.isSelected()));

		click(R.id.grid_toggle);
		assertTrue(fragment(RemixliveActivity.FRAGMENT_GRID_DRUM_TAG).isVisible());
		assertFalse(fragment(RemixliveActivity.FRAGMENT_GRID_LOOP_TAG).isVisible());
		assertEquals("kick", padTitle(0));
		// The quantize button shows 1 for the drum grid and 4 again once the loop grid is back.
		assertEquals(ParamConverterUtils.getRepresentableStringFromFloat(1), text(R.id.quantize_pack_btn));
		click(R.id.grid_toggle);
		assertEquals(ParamConverterUtils.getRepresentableStringFromFloat(4), text(R.id.quantize_pack_btn));
		assertTrue(fragment(RemixliveActivity.FRAGMENT_GRID_LOOP_TAG).isVisible());

		// edit mode: the focused pad dragged from its top quarter is copied, from its bottom quarter swapped
		click(R.id.edit_btn);
		// Pad 0 is focused by default, so it is copied from its top quarter onto pad 2.
		drag(0, 2, true);
		assertTrue(waitUntil(() -> "loop1".equals(padTitle(2))));
		// The tap focuses pad 1, because drag sends the current player index as the source.
		tap(pad(1));
		drag(1, 3, false);
		assertTrue(waitUntil(() -> "loop2".equals(padTitle(3)) && "".equals(padTitle(1))));
		assertEquals("loop1", padTitle(0));
		long loop1 = sampleId("loop1");
		// After the move, pad 1's saved row holds a negative sample id while pads 2 and 3 hold the
		// copied and moved samples.
		assertTrue(waitUntil(() -> savedSample(0, 2) == loop1 && savedSample(0, 3) == sampleId("loop2") && savedSample(0, 1) < 0));
		assertEquals(loop1, savedSample(0, 0));
	}

	@Test
	public void editDragDropsOnThePadLastToGetTheDragStart() throws Exception {
		start(true);
		click(R.id.edit_btn);
		// Pad 15 receives only the drop; the start and end go to the pads' parent, and the copy
		// must still land on pad 15.
		drag(0, 15, true);
		assertTrue(waitUntil(() -> "loop1".equals(padTitle(15))));
	}

	@Test
	public void clockStartsAndStopsBpmFollowsPlusMinusTapTempoAndResetAndTheMetronomeToggles() throws Exception {
		start(true);
		click(R.id.master_clock);
		assertEquals(1, TestData.engineValue(RLEngine.ListenableParam.MASTER_CLOCK_STATE), 0);
		click(R.id.master_clock);
		assertEquals(0, TestData.engineValue(RLEngine.ListenableParam.MASTER_CLOCK_STATE), 0);

		click(R.id.plus_btn);
		click(R.id.plus_btn);
		click(R.id.minus_btn);
		// From the pack's 120 BPM: +1, +1, -1 gives 121.
		assertEquals(121, TestData.engineValue(RLEngine.ListenableParam._TEMPO), 1e-6);
		assertEquals("121", text(R.id.bpm_text_view));
		// double tap: the pack's BPM
		View bpm = view(R.id.bpm_text_view);
		touch(bpm, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(bpm, MotionEvent.ACTION_UP, 0.5f, 0.5f);
		// 50 ms between the two taps keeps them a double tap, which restores the pack's BPM.
		idle(50);
		touch(bpm, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(bpm, MotionEvent.ACTION_UP, 0.5f, 0.5f);
		assertEquals("120", text(R.id.bpm_text_view));

		// single tap: the tap tempo popup, a tap every 400 ms is 150 BPM
		idle(500);
		tap(bpm);
		idle(500);
		Dialog popup = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 4; i++) {
			popup.findViewById(R.id.bpm_tap_btn).performClick();
			// Four taps 400 ms apart: 60000 / 400 = 150 BPM.
			idle(400);
		}
		assertEquals(150, TestData.engineValue(RLEngine.ListenableParam._TEMPO), 1e-3);
		assertEquals("150", text(R.id.bpm_text_view));
		// The reset button restores the pack's 120.
		popup.findViewById(R.id.bpm_reset_btn).performClick();
		assertEquals("120", text(R.id.bpm_text_view));

		click(R.id.bpm_metronome);
		assertTrue(view(R.id.bpm_metronome).isSelected());
		click(R.id.bpm_metronome);
		assertFalse(view(R.id.bpm_metronome).isSelected());
	}

	@Test
	public void recRecordsTheMasterMixIntoTheRecordingsAndDiscardsATakeUnderOneSecond() throws Exception {
		start(true);
		click(R.id.record_btn);
		assertTrue(waitUntil(() -> view(R.id.record_btn).isSelected()));
		long startTime = SystemClock.uptimeMillis();
		// Runs the take for more than 1.5 s, past the one-second minimum, on the Robolectric
		// clock.
		assertTrue(waitUntil(() -> SystemClock.uptimeMillis() - startTime > 1500));
		click(R.id.record_btn);
		// The take is named after the pack plus a number, "House 1", and the toast is polled for
		// because saving is asynchronous.
		assertTrue(waitUntil(() -> context.getString(R.string.success_record, "House 1").equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, count(SessionRecordings.CONTENT_URI));
		assertFalse(view(R.id.record_btn).isSelected());
		File recordDir = new File(RLEngine.getRecordDir(context));
		// More than 1024 bytes shows that the master mix was encoded into the file, not just a
		// header.
		assertTrue(new File(recordDir, "House 1.m4a").length() > 1024);

		click(R.id.record_btn);
		assertTrue(waitUntil(() -> view(R.id.record_btn).isSelected()));
		// A 300 ms take is under one second, so it must leave neither a row nor a file behind.
		idle(300);
		click(R.id.record_btn);
		assertTrue(waitUntil(() -> !view(R.id.record_btn).isSelected()));
		idle(500);
		assertEquals(1, count(SessionRecordings.CONTENT_URI));
		// Only the first take's file remains in the record directory.
		assertEquals(1, recordDir.list().length);
	}

	@Test
	public void mixerColumnSetsTheTracksVolumeFilterAndMuteAndSavesThem() throws Exception {
		start(true);
		// The idle lets the mixer panel lay out, since the touch positions depend on view sizes.
		click(R.id.eq_btn);
		idle(100);
		View column = ((ViewGroup) view(R.id.linear_mixer_container)).getChildAt(0);
		View volume = column.findViewById(R.id.volume_slider);
		// The thumb radius is a quarter of the slider's smaller side, and the track runs from one
		// thumb radius to height minus one.
		float thumbRadius = Math.min(volume.getWidth(), volume.getHeight()) * 0.25f;
		// Touches 75% of the way down the track, and the volume is expected to read 0.25 from it.
		touchAt(volume, MotionEvent.ACTION_DOWN, volume.getWidth() / 2f, thumbRadius + 0.75f * (volume.getHeight() - 2 * thumbRadius));
		View filter = column.findViewById(R.id.filter_knob);
		// Drags the knob upward from its bottom edge to 10% of its height, 90% of its height in
		// all; the expected filter value is 0.3.
		touchAt(filter, MotionEvent.ACTION_DOWN, 0, filter.getHeight());
		touchAt(filter, MotionEvent.ACTION_MOVE, 0, filter.getHeight() * 0.1f);
		touchAt(filter, MotionEvent.ACTION_UP, 0, filter.getHeight() * 0.1f);
		column.findViewById(R.id.mute_btn).performClick();

		assertEquals(0.25, TestData.trackValue(0, RLTrack.ListenableParam.VOLUME), 1e-6);
		assertEquals(0.3, TestData.trackValue(0, RLTrack.ListenableParam.FILTER), 1e-6);
		assertEquals(1, TestData.trackValue(0, RLTrack.ListenableParam.MUTE_ENABLED), 0);
		assertTrue(column.findViewById(R.id.mute_btn).isSelected());
		Uri track = ContentUris.withAppendedId(Tracks.CONTENT_URI, PackController.instance.getTrackControllerAt(0).getTrackInfo().id);
		// The track's level, mute and filter are saved to its Tracks row asynchronously, so the
		// three are polled together.
		assertTrue(waitUntil(() -> TestData.queryFloat(context, track, "level") == 0.25f && TestData.queryFloat(context, track, "isMute") == 1
				&& Math.abs(TestData.queryFloat(context, track, "filter") - 0.3f) < 1e-6));
	}

	@Test
	public void fxPanelSelectsPlaysLocksAndRepeatsOnTheMasterAndATrackAndALockedFxStaysUnpaid() throws Exception {
		start(true);
		click(R.id.fx_btn);
		TextView fxName = (TextView) view(R.id.fx_name_btn);
		RecyclerView fxList = (RecyclerView) view(R.id.recycler_view);
		View fxGrid = view(R.id.fx_grid_view);
		// The panel opens on the master bus with reverb selected.
		assertTrue(view(R.id.master_btn).isSelected());
		assertEquals(context.getString(R.string.fx_name_reverb), fxName.getText().toString());

		// flanger is sold: the purchase ends unpaid and nothing changes; filter is free
		fxName.performClick();
		idle(100);
		// Flanger is a paid FX: the row click starts a purchase that stays unpaid, so the list
		// stays open and the name unchanged.
		fxRow(fxList, RLEngine.Fx_Type.FLANGER).performClick();
		idle(100);
		assertEquals(View.VISIBLE, fxList.getVisibility());
		assertEquals(context.getString(R.string.fx_name_reverb), fxName.getText().toString());
		// Filter is free, so the click selects it and closes the list.
		fxRow(fxList, RLEngine.Fx_Type.FILTER).performClick();
		assertEquals(View.GONE, fxList.getVisibility());
		assertEquals(context.getString(R.string.fx_name_filter), fxName.getText().toString());

		// master: on while touched, saved in the session on release
		Uri session = ContentUris.withAppendedId(Sessions.CONTENT_URI, PackController.instance.sessionInfo.sessionId);
		// The FX is on only while the grid is touched, and the move sets its X to 0.75.
		touch(fxGrid, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(fxGrid, MotionEvent.ACTION_MOVE, 0.75f, 0.5f);
		assertEquals(1, TestData.engineValue(RLEngine.ListenableParam.FX_ENABLED), 0);
		assertTrue(fxGrid.isActivated());
		touch(fxGrid, MotionEvent.ACTION_UP, 0.75f, 0.5f);
		assertEquals(0, TestData.engineValue(RLEngine.ListenableParam.FX_ENABLED), 0);
		// On release the FX turns off and its X value and type id are written to the session row.
		assertTrue(waitUntil(() -> TestData.queryFloat(context, session, "effectXParam") == 0.75f));
		assertEquals(RLEngine.Fx_Type.FILTER.ordinal(), TestData.queryFloat(context, session, "effectId"), 0);
		// locked: stays on
		click(R.id.fx_lock_btn);
		assertEquals(1, TestData.engineValue(RLEngine.ListenableParam.FX_ENABLED), 0);
		assertEquals(View.VISIBLE, view(R.id.fx_master_lock_indicator).getVisibility());
		repeat(2);

		// track 1
		View trackBtn = TestData.findView(view(R.id.vumeter_tracks_container), Button.class);
		trackBtn.performClick();
		assertTrue(trackBtn.isSelected());
		assertFalse(view(R.id.master_btn).isSelected());
		// The track holds its own FX choice, delay, apart from the master's filter.
		assertEquals(context.getString(R.string.fx_name_delay), fxName.getText().toString());
		touch(fxGrid, MotionEvent.ACTION_DOWN, 0.25f, 0.5f);
		assertEquals(1, TestData.trackValue(0, RLTrack.ListenableParam.FX_ENABLED), 0);
		touch(fxGrid, MotionEvent.ACTION_UP, 0.25f, 0.5f);
		assertEquals(0, TestData.trackValue(0, RLTrack.ListenableParam.FX_ENABLED), 0);
		Uri track = ContentUris.withAppendedId(Tracks.CONTENT_URI, PackController.instance.getTrackControllerAt(0).getTrackInfo().id);
		// The track's X value is saved to its Tracks row, not to the session.
		assertTrue(waitUntil(() -> TestData.queryFloat(context, track, "effectXParam") == 0.25f));
		repeat(0);
	}

	@Test
	public void settingsOpenFromTheDrawerAndTheirChangesReachTheScreenAndTheEngine() throws Exception {
		start(false);
		nav(R.id.nav_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, assertStarted(SettingsActivity.class, -1)).setup().get();
		// the list is bound from a message
		idle(10);

		pickPreference(settings, "master_clock_key", 5);
		// Item 5 of the master clock list gives the clock view 8 beats, read through its private
		// field.
		assertEquals(8, (int) ReflectionHelpers.getField(view(R.id.master_clock), "numBeats"));
		pickPreference(settings, "snap_beat_edit", 3);
		assertEquals(1f, preferences.getFloat("snap_beat_edit", 0), 0);
		// Item 3 stores 1 as the snap beat and passes it on to the engine.
		assertEquals(1, TestData.engineValue(RLEngine.ListenableParam._SNAP_EDIT_BEAT), 0);
		pickPreference(settings, "metronome_volume", 4);
		assertEquals(100, preferences.getInt("metronome_volume", 0));
		assertTrue(RLEngine.instance.getPlayFollow());
		// Item -1 clicks the checkbox preference without a dialog, which turns play-follow off.
		pickPreference(settings, "should_play_follow", -1);
		assertFalse(RLEngine.instance.getPlayFollow());
	}

	@Test
	public void patternRecordsDrumHitsIntoTheChosenLoopPadWithUndoAndOverdubWithinTheFreeUses() throws Exception {
		start(true);
		click(R.id.grid_record_pattern);
		assertTrue(waitUntil(() -> view(R.id.record_pattern_bar).getVisibility() == View.VISIBLE));
		// Pattern recording shows the drum grid, whose hits are recorded into a loop pad.
		assertTrue(fragment(RemixliveActivity.FRAGMENT_GRID_DRUM_TAG).isVisible());

		// the target: loop pad 3, picked in the pad selection
		click(R.id.select_pad_btn);
		DialogFragment selection = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PadSelection");
		idle(100);
		PadsLayout selectionPads = TestData.findView(selection.getDialog().getWindow().getDecorView(), PadsLayout.class);
		// The selection dialog opens focused on its pad 0, and tapping pad 3 closes it.
		assertTrue(selectionPads.getPadAt(0).isFocused());
		tap(selectionPads.getPadAt(3));
		idle(100);
		assertFalse(selection.isAdded());
		// Loop pad 3's player index, the grid type with column 3 and row 0.
		int target = RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, 3, 0);
		assertEquals(target, PackController.instance.getCurrentLoopPadController().getPlayerIndex());
		// The pattern pad's column tag follows the chosen pad.
		assertEquals(3, (int) view(R.id.pad_loop_selected_pv).getTag(R.id.colum_tag));

		// 2 beats: two hits undone, then one hit
		click(R.id.pad_rec_length_btn);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		assertEquals("2", text(R.id.pad_rec_length_btn));
		click(R.id.pad_rec_start_btn);
		// The first start announces 5 remaining free sequences.
		assertEquals(context.getString(R.string.remaining_pattern_record, "5 sequences"), ShadowToast.getTextOfLatestToast());
		assertTrue(waitUntil(() -> RLEngine.instance.players.getPlayerState(target) == RLPlayer.PLAYER_RECORD_ON));
		tap(pad(0));
		tap(pad(1));
		// The reset undoes both hits, so one event remains after the last tap.
		click(R.id.reset_btn);
		tap(pad(1));
		assertTrue(waitUntil(() -> isSequence(target) && view(R.id.save_and_load_btn).isEnabled()));
		assertEquals(1, events(target));

		// overdub keeps the hits
		click(R.id.pad_sequence_overdub);
		assertEquals(context.getString(R.string.on), text(R.id.pad_sequence_overdub));
		click(R.id.pad_rec_start_btn);
		assertTrue(waitUntil(() -> RLEngine.instance.players.getPlayerState(target) == RLPlayer.PLAYER_RECORD_ON));
		tap(pad(0));
		// With overdub on, the second pass adds to the first: 1 + 1 = 2 events once the player is
		// back on.
		assertTrue(waitUntil(() -> RLEngine.instance.players.getPlayerState(target) == RLPlayer.PLAYER_ON && events(target) == 2));

		// after the free uses: asks to buy, records nothing
		preferences.edit().putInt(RemixliveActivity.NUM_SEQUENCE_REC_PREF_KEY, 5).commit();
		click(R.id.pad_rec_start_btn);
		idle(100);
		assertFalse(PackController.instance.isInPadRecording());
	}

	@Test
	public void saveAndLoadSavesTheTakeAsANewPatternLoadedIntoThePickedPadWithinTheFreeUses() throws Exception {
		start(true);
		click(R.id.grid_record_pattern);
		assertTrue(waitUntil(() -> view(R.id.record_pattern_bar).getVisibility() == View.VISIBLE));
		// The take goes into whatever loop pad is current when pattern recording opens.
		int take = PackController.instance.getCurrentLoopPadController().getPlayerIndex();
		recordOneHit(take);
		String takePath = padInfo(take).filePath;

		// into loop pad 3, picked in the pad selection
		int target = RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, 3, 0);
		pickInPadSelection(R.id.save_and_load_btn, 3);
		assertTrue(waitUntil(() -> isSequence(target) && TestData.playerValue(target, RLPlayer.ListenableParam._SMP_LOADED) == 1));
		PadWrapperInfo pattern = padInfo(target);
		// Saving writes a new .mid file into the record sample directory, while the take pad keeps
		// its own file.
		assertEquals(new File(RLEngine.getRecordSampleDir(context), "Pattern 2.mid").getPath(), pattern.filePath);
		assertEquals(1, events(target));
		assertEquals(takePath, padInfo(take).filePath);
		// The save button is disabled until there is a new take to save.
		assertFalse(view(R.id.save_and_load_btn).isEnabled());
		assertTrue(waitUntil(() -> savedSample(PackController.GRID_LOOP_TYPE, RLPlayer.padIndexInGrid(3, 0)) == pattern.sampleId));
		// The saved pattern is a user sample of media type Sequence with the new file's path.
		Cursor sample = context.getContentResolver().query(ContentUris.withAppendedId(Samples.CONTENT_URI, pattern.sampleId), new String[]{"filePath", "mediaTypeId", "isUser"}, null, null, null);
		assertTrue(sample.moveToFirst());
		assertEquals(pattern.filePath, sample.getString(0));
		assertEquals(Samples.MediaType.Sequence.ordinal(), sample.getInt(1));
		assertEquals(1, sample.getInt(2));
		sample.close();

		// the select pad button only selects it, and a tap plays it
		pickInPadSelection(R.id.select_pad_btn, 3);
		assertEquals(target, PackController.instance.getCurrentLoopPadController().getPlayerIndex());
		tap(view(R.id.pad_loop_selected_pv));
		// A tap on the pattern pad starts the selected player, which waits first; the second tap
		// stops it again.
		assertEquals(RLPlayer.PLAYER_WAITON, RLEngine.instance.players.getPlayerState(target));
		tap(view(R.id.pad_loop_selected_pv));

		// after the free uses: asks to buy, loads nothing
		recordOneHit(target);
		// With the counter at 3, saving and loading is past its free uses, so pad 2 receives
		// nothing and the take stays unsaved.
		preferences.edit().putInt(RemixliveActivity.NUM_SEQUENCE_REC_PREF_KEY, 3).commit();
		pickInPadSelection(R.id.save_and_load_btn, 2);
		idle(500);
		assertFalse(isSequence(RLPlayer.playerIndex(PackController.GRID_LOOP_TYPE, 2, 0)));
		assertTrue(view(R.id.save_and_load_btn).isEnabled());
	}

	@Test
	public void drawerOpensTheOtherPartsShowsTheNewsBadgeAndImportsOnceBought() throws Exception {
		// the app started with a news feed
		TestData.setNewsFeed(context, TestData.NEWS_FEED);
		((RemixLiveApplication) context).newsFeedManager = new NewsFeedManager(context);
		TestData.finishAsyncTasks();
		start(true);
		Object drawerIcon = ((Toolbar) view(R.id.toolbar)).getNavigationIcon();
		// The drawer icon's badge is read through its private fields: enabled once the feed is in,
		// with the text "3".
		assertTrue(waitUntil(() -> ReflectionHelpers.<Boolean>getField(drawerIcon, "enabled")));
		assertEquals("3", ReflectionHelpers.getField(drawerIcon, "text"));
		DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START, false);
		idle(100);
		// Opening the drawer clears the toolbar badge, stores the newest news date, and moves the
		// badge to the news menu item.
		assertFalse(ReflectionHelpers.<Boolean>getField(drawerIcon, "enabled"));
		assertTrue(preferences.getLong(RemixliveActivity.MENU_MOST_RECENT_NEWS_DATE_KEY, -1) > 0);
		Object newsIcon = ((NavigationView) view(R.id.nav_view)).getMenu().findItem(R.id.nav_news).getIcon();
		assertTrue(ReflectionHelpers.<Boolean>getField(newsIcon, "enabled"));

		nav(R.id.nav_sample_packs);
		assertStarted(SamplePackActivity.class, 0);
		// Tapping the pack name opens the same pack list as the drawer item.
		click(R.id.pack_name_tv);
		assertStarted(SamplePackActivity.class, 0);
		nav(R.id.nav_store);
		assertStarted(InAppCategoryActivity.class, 0);
		nav(R.id.nav_recordings);
		assertStarted(RecordingsActivity.class, -1);
		nav(R.id.nav_news);
		assertStarted(NewsFeedActivity.class, -1);
		nav(R.id.nav_help);
		assertEquals(context.getString(R.string.issue_youtube_tutorials), ShadowToast.getTextOfLatestToast());

		// import: unpaid it asks to buy; bought, it opens the import and imports what it returns
		nav(R.id.nav_import);
		idle(100);
		// Unpaid, the import item starts nothing and asks to buy instead.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, "com.evlevan.livepad.importsamples");
		// Refreshes the billing manager's purchases so that the newly set SKU counts as bought.
		RemixliveBillingController.getBillingManager().queryPurchases();
		nav(R.id.nav_import);
		Intent importIntent = assertStarted(ImportMediaActivity.class, RemixliveActivity.IMPORT_MUSIC_REQUEST_CODE);
		ImportMediaDesc media = new ImportMediaDesc();
		media.filePath = TestData.writeWav(new File(context.getExternalCacheDir(), "mine.wav"), 1).getPath();
		media.displayName = "mine";
		ArrayList<ImportMediaDesc> medias = new ArrayList<>();
		medias.add(media);
		// Resets the import manager's state before the activity result is delivered.
		TestData.resetImportManager();
		// The result carries the media to import and a BPM, as the import screen returns them.
		shadowOf(activity).receiveResult(importIntent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("import_ids", medias).putExtra("bpm", 120));
		assertTrue(waitUntil(() -> context.getString(R.string.success_samples_import).equals(ShadowToast.getTextOfLatestToast())));
		// The imported sample is in the Samples table under its display name.
		assertTrue(waitUntil(() -> sampleId("mine") >= 0));
	}

	@Test
	public void editAndCollectionPanelsActOnThePadFocusedInTheGrid() throws Exception {
		start(true);
		click(R.id.edit_btn);
		assertEquals(View.VISIBLE, view(R.id.optional_container).getVisibility());
		// The edit panel shows the focused pad; tapping another pad in edit mode focuses it
		// without playing it.
		assertEquals("loop1", text(R.id.pad_title_textview));
		tap(pad(1));
		assertEquals("loop2", text(R.id.pad_title_textview));
		assertEquals(RLPlayer.PLAYER_OFF, RLEngine.instance.players.getPlayerState(1));

		click(R.id.collection_btn);
		assertTrue(fragment(RemixliveActivity.FRAGMENT_COLLECTION_TAG).isVisible());
		assertFalse(fragment(RemixliveActivity.FRAGMENT_EDIT_TAG).isVisible());
		// In the collection panel the tapped pad is the target, and picking pack then sample loads
		// it there.
		tap(pad(2));
		assertTrue(waitUntil(() -> collectionRow(R.id.pack_name_tv, "House") != null));
		collectionRow(R.id.pack_name_tv, "House").performClick();
		assertTrue(waitUntil(() -> collectionRow(R.id.sample_name, "loop2") != null));
		collectionRow(R.id.sample_name, "loop2").performClick();
		assertTrue(waitUntil(() -> "loop2".equals(padTitle(2))));

		click(R.id.grid_btn);
		assertEquals(View.GONE, view(R.id.optional_container).getVisibility());
		// Back in grid mode a tap plays the pad again.
		tap(pad(2));
		assertEquals(RLPlayer.PLAYER_WAITON, RLEngine.instance.players.getPlayerState(2));
	}

	@Test
	public void masterVumeterFallsBackToNothingWhenTheLoopStops() throws Exception {
		start(true);
		View vumeter = view(R.id.master_vumeter);
		// The meter's level rect, read once by reflection and then polled as it changes.
		android.graphics.RectF level = ReflectionHelpers.getField(vumeter, "bounds");
		tap(pad(0));
		assertTrue(waitUntil(() -> level.width() * level.height() > 0));
		tap(pad(0));
		assertTrue(waitUntil(() -> RLEngine.instance.players.getPlayerState(0) == RLPlayer.PLAYER_OFF));
		idle(100);
		// After the loop stops, the drawn level area falls to zero.
		assertEquals(0, level.width() * level.height(), 0);
	}

	@Test
	public void aPatternPlayingOnAfterItsRecordLosesTheRecordColour() throws Exception {
		start(true);
		click(R.id.grid_record_pattern);
		assertTrue(waitUntil(() -> view(R.id.record_pattern_bar).getVisibility() == View.VISIBLE));
		int take = PackController.instance.getCurrentLoopPadController().getPlayerIndex();
		recordOneHit(take);
		assertTrue(waitUntil(() -> RLEngine.instance.players.getPlayerState(take) == RLPlayer.PLAYER_ON));
		View pad = view(R.id.pad_loop_selected_pv);
		assertTrue(pad.isSelected());
		// Once the recorded pattern plays on, the pad is drawn as playing and no longer as
		// recording.
		assertFalse(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(pad, "padLayerDrawable"), "drawRecordOn"));
	}

	@Test
	public void patternPadFollowsTheNewlyFocusedLoopPadAndNoLongerTheOldOne() throws Exception {
		start(true);
		// With the clock running, a tapped loop pad waits for the next bar before it turns on.
		click(R.id.master_clock);
		idle(100);
		// loop pad 0 waits for the next bar while loop pad 1 is focused in the edit mode
		tap(pad(0));
		click(R.id.edit_btn);
		tap(pad(1));
		View patternPad = view(R.id.pad_loop_selected_pv);
		// The pattern pad follows the newly focused pad 1.
		assertEquals(1, (int) patternPad.getTag(R.id.colum_tag));
		assertTrue(waitUntil(() -> RLEngine.instance.players.getPlayerState(0) == RLPlayer.PLAYER_ON));
		idle(100);
		// When pad 0 turns on, the pattern pad, now on pad 1, is not selected by it.
		assertFalse(patternPad.isSelected());
	}

	//-----------------------------------------------------------------HELPERS
	private long importPack() throws Exception {
		// A "House" pack with loops on the first two of four loop slots and kick and snare on the
		// drum slots.
		return TestData.importPack(context, "House", new String[]{"loop1", "loop2", null, null}, new String[]{"kick", "snare"});
	}

	/**
	 * Opens the screen and creates the engine service it started; with a pack: the last pack, loop1 and loop2 on the
	 * first loop pads, kick and snare on the first drum pads
	 */
	private void start(boolean withPack) throws Exception {
		if (withPack) {
			// Stored as the last pack, so the activity loads it on start.
			preferences.edit().putLong(PackController.PACK_ID_KEY, importPack()).commit();
		}
		controller = Robolectric.buildActivity(RemixliveActivity.class).setup();
		activity = controller.get();
		// The service is created after the activity, which started it.
		service = TestData.startEngineService(context);
		if (withPack) {
			// The load is asynchronous: the engine must report a duration for player
			// numPlayersByGrid + 1, and loop pad 1 must show "loop2".
			assertTrue(waitUntil(() -> RLEngine.instance.players.getDurationInMs(RLEngine.instance.numPlayersByGrid + 1) > 0 && "loop2".equals(padTitle(1))));
		}
		// Lets the UI work posted during start run before the test begins.
		idle(100);
	}

	private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls the condition and returns whether it became true, as TestData decides.
		return TestData.waitUntil(condition);
	}

	private View view(int id) {
		// Null before start, since the activity is set there.
		return activity.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		// past the next frame (15 ms): a pending layout holds back the fragment transactions posted by the click
		idle(20);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void nav(int itemId) {
		((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
		// The menu action's work is posted, so the looper is advanced past it.
		idle(10);
	}

	private Intent assertStarted(Class<? extends Activity> activityClass, int requestCode) {
		// The ForResult queue and the plain queue each hold every start; popping both keeps them
		// in step for the next call.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(started.intent, shadowOf(activity).getNextStartedActivity());
		assertEquals(activityClass.getName(), started.intent.getComponent().getClassName());
		// A plain startActivity is recorded with -1, a start for result with its code.
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	/**
	 * @return the pad of the pads fragment on screen
	 */
	private View pad(int index) {
		// Takes the first visible fragment whose root view is a PadsLayout, which is the loop or
		// drum grid on screen; null if there is none.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.isVisible() && fragment.getView() instanceof PadsLayout) {
				return ((PadsLayout) fragment.getView()).getPadAt(index);
			}
		}
		return null;
	}

	private String padTitle(int index) {
		// The pad's title is only in a private field, read by reflection.
		return ReflectionHelpers.getField(pad(index), "padTitleString");
	}

	/**
	 * The system's drag and drop of the focused pad (touched in its top quarter to copy it, its bottom quarter to
	 * move it) onto another pad: the start and the end go to every pad, the drop to the pad under it
	 */
	private void drag(int from, int to, boolean copy) {
		touch(pad(from), MotionEvent.ACTION_DOWN, 0.5f, copy ? 0.1f : 0.9f);
		// The clip data carries the current player index, so the pad being dragged must already be
		// the focused one.
		Intent data = new Intent().putExtra("index", PackController.instance.getCurrentPlayerIndex()).putExtra("shouldCopy", copy);
		ClipData clipData = ClipData.newIntent("", data);
		View pads = (View) pad(from).getParent();
		for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
			DragEvent event = DragEventBuilder.newBuilder().setAction(action).setClipData(clipData).setLocalState(pad(from)).build();
			(action == DragEvent.ACTION_DROP ? pad(to) : pads).dispatchDragEvent(event);
		}
	}

	/**
	 * @return the sample saved at the pad's position in the current grid of that type
	 */
	private long savedSample(int gridType, int padIndex) {
		// Looks up the current grid of that type, then its pad row at the index's column and row;
		// 0 when there is no such row.
		long gridId = PackController.instance.getGridControllerForGridType(gridType).getCurrentGridId();
		Cursor c = context.getContentResolver().query(Pads.padsFromGridUri(gridId), new String[]{"sampleTrackId"}, "columnNo = ? AND rowNo = ?",
				new String[]{String.valueOf(RLPlayer.colIndex(padIndex)), String.valueOf(RLPlayer.rowIndex(padIndex))}, null);
		long sampleId = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return sampleId;
	}

	private long sampleId(String name) {
		Cursor c = context.getContentResolver().query(Samples.CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{name}, null);
		// The id of the first sample with that name, or -1 when none exists.
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	private int count(Uri uri) {
		// Counts every row at the URI, with no selection.
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private static View fxRow(RecyclerView fxList, RLEngine.Fx_Type fxType) {
		// the list starts at the value after NONE
		return fxList.findViewHolderForAdapterPosition(fxType.ordinal() - 1).itemView;
	}

	/**
	 * Holds the beat repeat button, checks it is on, releases it
	 */
	private void repeat(int index) {
		View beatRepeat = view(R.id.beat_repeat_layout);
		View button = ((ViewGroup) beatRepeat).getChildAt(index);
		// The centre of the chosen button as a fraction of the whole layout's width, which is what
		// touch takes.
		float x = (button.getLeft() + button.getWidth() / 2f) / beatRepeat.getWidth();
		touch(beatRepeat, MotionEvent.ACTION_DOWN, x, 0.5f);
		assertTrue(button.isSelected());
		touch(beatRepeat, MotionEvent.ACTION_UP, x, 0.5f);
		assertFalse(button.isSelected());
	}

	@Test
	public void highQualityRecordingCanBeTurnedOnOnlyOnceBought() throws Exception {
		// Item -1 only clicks the checkbox; unpaid, the click leaves the preference off.
		pickPreference(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "hq_recording_key", -1);
		assertFalse(preferences.getBoolean("hq_recording_key", false));

		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, "com.evlevan.livepad.hqrecording");
		RemixliveBillingController.getBillingManager().queryPurchases();
		// A fresh settings screen is built after the purchase query, so it sees the bought SKU.
		pickPreference(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "hq_recording_key", -1);
		assertTrue(preferences.getBoolean("hq_recording_key", false));
	}

	/**
	 * Clicks the preference in the settings list; a list preference's dialog then gets the item picked
	 */
	private static void pickPreference(SettingsActivity settings, String key, int item) throws InterruptedException {
		ListView listView = settings.getListView();
		Preference preference = settings.findPreference(key);
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Matches by identity against the adapter's items, then clicks that position.
			if (listView.getAdapter().getItem(i) == preference) {
				listView.performItemClick(null, i, i);
			}
		}
		if (item >= 0) {
			android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog's list must be attached before an item can be clicked in it, and the wait
			// after the click is for the dismiss.
			assertTrue(waitUntil(() -> dialog.getWindow().getDecorView().isAttachedToWindow()));
			shadowOf(dialog).clickOnItem(item);
			assertTrue(waitUntil(() -> !dialog.isShowing()));
		}
	}

	/**
	 * Records a pattern of 2 beats with one hit on the first drum pad into the player
	 */
	private void recordOneHit(int playerIdx) throws InterruptedException {
		click(R.id.pad_rec_length_btn);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		click(R.id.pad_rec_start_btn);
		assertTrue(waitUntil(() -> RLEngine.instance.players.getPlayerState(playerIdx) == RLPlayer.PLAYER_RECORD_ON));
		tap(pad(0));
		// The take is done when the player holds a sequence and the save button is enabled.
		assertTrue(waitUntil(() -> isSequence(playerIdx) && view(R.id.save_and_load_btn).isEnabled()));
	}

	/**
	 * Opens the pad selection with the button and taps the pad there
	 */
	private void pickInPadSelection(int buttonId, int padIndex) {
		click(buttonId);
		DialogFragment selection = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PadSelection");
		// Lets the selection dialog show before its pads are looked up.
		idle(100);
		tap(TestData.findView(selection.getDialog().getWindow().getDecorView(), PadsLayout.class).getPadAt(padIndex));
		// Lets the tap's handling finish and the dialog close.
		idle(100);
	}

	private static PadWrapperInfo padInfo(int playerIdx) {
		return PackController.instance.getPadControllerForPlayerIndex(playerIdx).getPadWrapperInfo();
	}

	private boolean isSequence(int playerIdx) {
		PadWrapperInfo padInfo = PackController.instance.getPadControllerForPlayerIndex(playerIdx).getPadWrapperInfo();
		// True only for a pad with info, a non-negative sample id and the Sequence media type.
		return padInfo != null && padInfo.sampleId >= 0 && padInfo.mediaType == Samples.MediaType.Sequence;
	}

	private static int events(int playerIdx) {
		SparseArray<List<TimedSequenceEvent>> events = RLEngine.instance.getTimedEvents(playerIdx);
		int count = 0;
		// The timed events are keyed in a SparseArray, so the lists of all keys are summed.
		for (int i = 0; i < events.size(); i++) {
			count += events.valueAt(i).size();
		}
		return count;
	}

	/**
	 * @return the row showing the text in the sample browser's page on screen
	 */
	private View collectionRow(int textViewId, String text) {
		ViewPager pages = (ViewPager) fragment(RemixliveActivity.FRAGMENT_COLLECTION_TAG).getView().findViewById(R.id.view_pager);
		// Reads the list on the pager's current page; the list is null until that page has made
		// its view.
		RecyclerView list = ((RecyclerViewFragment) ((FragmentPagerAdapter) pages.getAdapter()).getItem(pages.getCurrentItem())).getRecyclerView();
		return list == null ? null : TestData.rowWithText(list, textViewId, text);
	}

	private static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(view, MotionEvent.ACTION_UP, 0.5f, 0.5f);
	}

	private static void touch(View view, int action, float x, float y) {
		// Takes x and y as fractions of the view's width and height.
		touchAt(view, action, view.getWidth() * x, view.getHeight() * y);
	}

	private static void touchAt(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with the same down and event time and no meta state, recycled
		// after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void idle(long millis) {
		// Moves the main looper's clock forward by that much and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
