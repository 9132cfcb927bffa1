package com.evlevan.remixlive.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Pads;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.service.RLEngineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quick edit panel on the focused pad, hosted as the main screen hosts it, with the engine started and a pack loaded
 */
@RunWith(RobolectricTestRunner.class)
public class QuickEditFragmentTest {

	private Context context;
	private ServiceController<RLEngineService> service;
	private AppCompatActivity activity;
	private int drumPlayer;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		service = TestData.startEngineService(context);
		long packId = TestData.importPack(context, "Edit", new String[]{"loop1", "loop2"}, new String[]{"kick", "snare"});
		PackController.instance.loadPack(packId, null);
		drumPlayer = RLEngine.instance.numPlayersByGrid;
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getDurationInMs(drumPlayer + 1) > 0));
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new QuickEditFragment()).commitNow();
		idle();
	}

	@After
	public void tearDown() {
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
		service.destroy();
	}

	@Test
	public void panelShowsTheFocusedPadAndFollowsThePadPicked() {
		assertEquals("loop1", text(R.id.pad_title_textview));
		assertEquals("120", text(R.id.pad_details_bpm_tv));
		assertEquals("1 beat", text(R.id.pad_details_beats_tv));
		assertEquals("Am", text(R.id.pad_details_key_tv));

		PackController.instance.changePadIndexSelected(PackController.GRID_DRUM_TYPE, 1);
		assertEquals("snare", text(R.id.pad_title_textview));

		// an empty pad: no details, only the basic and record tabs
		PackController.instance.changePadIndexSelected(PackController.GRID_LOOP_TYPE, 5);
		assertEquals("", text(R.id.pad_title_textview));
		assertEquals("-", text(R.id.pad_details_bpm_tv));
		assertFalse(activity.findViewById(R.id.adsr_edit_btn).isEnabled());
		assertTrue(activity.findViewById(R.id.rec_edit_btn).isEnabled());
	}

	@Test
	public void basicTabEditsThePlayerAndSavesThePad() throws Exception {
		PackController.instance.changePadIndexSelected(PackController.GRID_DRUM_TYPE, 0);
		click(R.id.gate_btn);
		pick(R.id.link_group_btn, 3);
		click(R.id.link_launch_btn);
		pick(R.id.shock_group_btn, 2);
		View gain = activity.findViewById(R.id.gain_slider);
		touch(gain, MotionEvent.ACTION_DOWN, 0, gain.getHeight() / 2f);

		assertEquals(2, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._PLAY_MODE), 0);
		assertEquals(3, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._LINK_IDX), 0);
		assertEquals(1, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._LINK_LAUNCHER), 0);
		assertEquals(2, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._SHOCK_IDX), 0);
		assertEquals(0, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._GAIN), 0);
		assertTrue(activity.findViewById(R.id.gate_btn).isSelected());
		assertTrue(activity.findViewById(R.id.link_launch_btn).isSelected());
		assertEquals(context.getString(R.string.neg_inf), text(R.id.gain_value));
		final Uri drumPad = padUri(drumPlayer);
		assertTrue(TestData.waitUntil(() -> saved(drumPad, "shockGroup") == 2));
		assertEquals(2, saved(drumPad, "playModeId"), 0);
		assertEquals(3, saved(drumPad, "linkGroup"), 0);
		assertEquals(1, saved(drumPad, "linkLauncher"), 0);
		assertEquals(0, saved(drumPad, "gain"), 0);

		// a loop pad: quantize
		PackController.instance.changePadIndexSelected(PackController.GRID_LOOP_TYPE, 1);
		pick(R.id.quantize_btn, 3);
		assertEquals(1, TestData.playerValue(1, RLPlayer.ListenableParam._QUANTIZE), 0);
		assertEquals("1/4", text(R.id.quantize_btn));
		assertTrue(TestData.waitUntil(() -> saved(padUri(1), "quantize") == 1));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	private void pick(int id, int which) {
		click(id);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
	}

	private Uri padUri(int playerIdx) {
		PadController pad = PackController.instance.getPadControllerForPlayerIndex(playerIdx);
		return ContentUris.withAppendedId(Pads.CONTENT_URI, pad.getPadWrapperInfo().padId);
	}

	private float saved(Uri uri, String column) {
		return TestData.queryFloat(context, uri, column);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
