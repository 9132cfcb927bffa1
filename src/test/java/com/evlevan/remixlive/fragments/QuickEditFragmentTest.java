/*
 * Drives the quick edit fragment in Robolectric against a running engine service and a freshly
 * imported pack named "Edit" with two loop and two drum samples. setUp starts the service, loads
 * the pack, waits for its audio, then adds the fragment to a plain activity. Each test focuses a
 * pad through PackController and works the views through the click, pick and touch helpers. It
 * then checks the value on the engine player with TestData.playerValue and, by polling, the column
 * written to the pads, samples or tracks table. buy() simulates purchases and tearDown clears
 * them, so paid features start locked in every test.
 */
package com.evlevan.remixlive.fragments;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.app.WaveformActivity;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.PadController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Pads;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Samples;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Tracks;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.objects.TimedSequenceEvent;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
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
	/**
	 * Set to numPlayersByGrid; the tests use it as the engine player of the first drum pad (kick)
	 * and add one for the second (snare).
	 */
	private int drumPlayer;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		service = TestData.startEngineService(context);
		// The loops fill loop pads 0 and 1 and the drums fill drum pads 0 and 1; the other pads
		// stay empty, as the tests on loop pad 5 rely on.
		long packId = TestData.importPack(context, "Edit", new String[]{"loop1", "loop2"}, new String[]{"kick", "snare"});
		PackController.instance.loadPack(packId, null);
		drumPlayer = RLEngine.instance.numPlayersByGrid;
		// Loading is asynchronous, so the panel is built only after the second drum pad's player
		// reports a positive duration, which the tests take as the pack being playable.
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getDurationInMs(drumPlayer + 1) > 0));
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// commitNow attaches the fragment synchronously so its views can be found at once; idle()
		// then runs main-looper work posted while it was created.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new QuickEditFragment()).commitNow();
		idle();
	}

	@After
	public void tearDown() throws Exception {
		// Passing only the SKU type with no product clears the purchases set by buy(), so the next
		// test starts unpaid.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
		TestData.stopEngineService(service);
	}

	@Test
	public void panelShowsTheFocusedPadAndFollowsThePadPicked() {
		// After loading, the focused pad is loop pad 0, and its sample's details fill the header.
		assertEquals("loop1", text(R.id.pad_title_textview));
		assertEquals("120", text(R.id.pad_details_bpm_tv));
		assertEquals("1 beat", text(R.id.pad_details_beats_tv));
		assertEquals("Am", text(R.id.pad_details_key_tv));

		// Changing the selection in PackController alone, with no view click, is enough for the
		// panel to refresh.
		PackController.instance.changePadIndexSelected(PackController.GRID_DRUM_TYPE, 1);
		assertEquals("snare", text(R.id.pad_title_textview));

		// an empty pad: no details, only the basic and record tabs
		PackController.instance.changePadIndexSelected(PackController.GRID_LOOP_TYPE, 5);
		assertEquals("", text(R.id.pad_title_textview));
		// An empty pad shows a dash in place of its BPM.
		assertEquals("-", text(R.id.pad_details_bpm_tv));
		assertFalse(activity.findViewById(R.id.adsr_edit_btn).isEnabled());
		assertTrue(activity.findViewById(R.id.rec_edit_btn).isEnabled());
	}

	@Test
	public void basicTabEditsThePlayerAndSavesThePad() throws Exception {
		// Focuses the kick pad, so every edit below goes to drumPlayer.
		PackController.instance.changePadIndexSelected(PackController.GRID_DRUM_TYPE, 0);
		click(R.id.gate_btn);
		pick(R.id.link_group_btn, 3);
		click(R.id.link_launch_btn);
		pick(R.id.shock_group_btn, 2);
		View gain = activity.findViewById(R.id.gain_slider);
		// A single ACTION_DOWN at x = 0 on the gain slider drives gain to its minimum, 0, which
		// the value label shows as negative infinity.
		touch(gain, MotionEvent.ACTION_DOWN, 0, gain.getHeight() / 2f);

		// Mapping checked here: gate gives play mode 2, link group item 3 gives index 3, shock
		// group item 2 gives index 2, and the launch toggle gives 1.
		assertEquals(2, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._PLAY_MODE), 0);
		assertEquals(3, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._LINK_IDX), 0);
		assertEquals(1, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._LINK_LAUNCHER), 0);
		assertEquals(2, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._SHOCK_IDX), 0);
		assertEquals(0, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._GAIN), 0);
		assertTrue(activity.findViewById(R.id.gate_btn).isSelected());
		assertTrue(activity.findViewById(R.id.link_launch_btn).isSelected());
		assertEquals(context.getString(R.string.neg_inf), text(R.id.gain_value));
		final Uri drumPad = padUri(drumPlayer);
		// Pad saves don't land at once, so the test polls one column until it shows the change and
		// then reads the others directly.
		assertTrue(TestData.waitUntil(() -> saved(drumPad, "shockGroup") == 2));
		assertEquals(2, saved(drumPad, "playModeId"), 0);
		assertEquals(3, saved(drumPad, "linkGroup"), 0);
		assertEquals(1, saved(drumPad, "linkLauncher"), 0);
		assertEquals(0, saved(drumPad, "gain"), 0);

		// a loop pad: quantize
		PackController.instance.changePadIndexSelected(PackController.GRID_LOOP_TYPE, 1);
		// Quantize menu item 3 maps to player value 1, labelled "1/4".
		pick(R.id.quantize_btn, 3);
		assertEquals(1, TestData.playerValue(1, RLPlayer.ListenableParam._QUANTIZE), 0);
		assertEquals("1/4", text(R.id.quantize_btn));
		assertTrue(TestData.waitUntil(() -> saved(padUri(1), "quantize") == 1));
	}

	@Test
	public void mixTabEditsThePlayerAndSavesThePadTransposeOnlyOnceBought() throws Exception {
		// The mix tab's content is usable only after idle() lets the posted view work run.
		click(R.id.mix_edit_btn);
		idle();
		// Repeat item 2 gives 0.25, shown as "1/16".
		pick(R.id.repeat_freq_btn, 2);
		click(R.id.reverse_btn);
		// Time stretch starts on, so the click turns it off, which is saved as 0.
		assertEquals(context.getString(R.string.on), text(R.id.time_stretch_btn));
		click(R.id.time_stretch_btn);
		View pan = activity.findViewById(R.id.pan_slider);
		// Touching at the slider's full width sets pan to its maximum, 1.
		touch(pan, MotionEvent.ACTION_DOWN, pan.getWidth(), pan.getHeight() / 2f);
		// Without the transpose purchase this click leaves pitch at 0, both on the player and in
		// the saved row, as checked below.
		click(R.id.transpose_plus_btn);

		assertEquals(0.25, TestData.playerValue(0, RLPlayer.ListenableParam._REPEAT), 0);
		assertEquals(1, TestData.playerValue(0, RLPlayer.ListenableParam._REVERSE), 0);
		assertEquals(1, TestData.playerValue(0, RLPlayer.ListenableParam._PAN), 0);
		assertEquals(0, TestData.playerValue(0, RLPlayer.ListenableParam._PITCH), 0);
		assertEquals("1/16", text(R.id.repeat_freq_btn));
		assertEquals(context.getString(R.string.on), text(R.id.reverse_btn));
		assertEquals(context.getString(R.string.off), text(R.id.time_stretch_btn));
		final Uri loopPad = padUri(0);
		assertTrue(TestData.waitUntil(() -> saved(loopPad, "pan") == 1));
		assertEquals(0.25, saved(loopPad, "repeat"), 0);
		assertEquals(1, saved(loopPad, "reverse"), 0);
		assertEquals(0, saved(loopPad, "timeStretch"), 0);
		assertEquals(0, saved(loopPad, "pitch"), 0);

		// Once buy() has refreshed the billing state, the same button raises pitch from 0 to 1.
		buy("com.evlevan.livepad.transpose");
		click(R.id.transpose_plus_btn);
		assertEquals(1, TestData.playerValue(0, RLPlayer.ListenableParam._PITCH), 0);
		assertEquals(context.getString(R.string.transpose_with_value, 1), text(R.id.transpose_text_view));
		assertTrue(TestData.waitUntil(() -> saved(loopPad, "pitch") == 1));
	}

	@Test
	public void adsrTabEditsTheEnvelopeOnceAdvancedEditingIsBought() throws Exception {
		// Opening the ADSR tab loads the pad's waveform; the view's private peaks array must hold
		// a positive first value.
		click(R.id.adsr_edit_btn);
		idle();
		float[] peaks = ReflectionHelpers.getField(activity.findViewById(R.id.waveform), "peaks");
		assertTrue(peaks.length > 0 && peaks[0] > 0);

		// unpaid, the editing and "more" ask to buy advanced editing
		click(R.id.decay_btn);
		click(R.id.plus_btn);
		click(R.id.more_btn);
		// Each locked action leaves state unchanged: decay stays unselected at its default of 0.5,
		// and no activity is started.
		assertFalse(activity.findViewById(R.id.decay_btn).isSelected());
		assertEquals(0.5, TestData.playerValue(0, RLPlayer.ListenableParam._DECAY), 0);
		assertNull(shadowOf(activity).getNextStartedActivity());

		buy("com.evlevan.livepad.advancedsampleediting");
		// Once bought, plus and minus step the selected parameter by 0.01: decay goes from 0.5 to
		// 0.51 and sustain from 1 to 0.99.
		click(R.id.decay_btn);
		click(R.id.plus_btn);
		click(R.id.sustain_btn);
		click(R.id.minus_btn);
		click(R.id.attack_btn);
		View adsrView = activity.findViewById(R.id.adsr_view);
		// A press at (10, 10) and then a move a quarter of the view's width to the right drags
		// attack to about 0.25, which the description shows as 125 ms.
		touch(adsrView, MotionEvent.ACTION_DOWN, 10, 10);
		touch(adsrView, MotionEvent.ACTION_MOVE, 10 + adsrView.getWidth() / 4f, 10);
		assertTrue(activity.findViewById(R.id.attack_btn).isSelected());
		assertEquals(0.51, TestData.playerValue(0, RLPlayer.ListenableParam._DECAY), 1e-6);
		assertEquals(0.99, TestData.playerValue(0, RLPlayer.ListenableParam._SUSTAIN), 1e-6);
		assertEquals(0.25, TestData.playerValue(0, RLPlayer.ListenableParam._ATTACK), 1e-3);
		assertEquals(context.getString(R.string.attack_value, context.getString(R.string.value_ms, "125")), text(R.id.adsr_desc));
		final Uri loopPad = padUri(0);
		// Attack is compared with a margin because the drag yields only an approximate value.
		assertTrue(TestData.waitUntil(() -> saved(loopPad, "override_attack") > 0.24f));
		assertEquals(0.51, saved(loopPad, "override_decay"), 1e-6);
		assertEquals(0.99, saved(loopPad, "override_sustain"), 1e-6);

		// Reset restores attack 0, decay 0.5 and sustain 1 on the player and writes them back to
		// the pad row.
		click(R.id.reset_btn);
		assertEquals(0, TestData.playerValue(0, RLPlayer.ListenableParam._ATTACK), 0);
		assertEquals(0.5, TestData.playerValue(0, RLPlayer.ListenableParam._DECAY), 0);
		assertEquals(1, TestData.playerValue(0, RLPlayer.ListenableParam._SUSTAIN), 0);
		assertTrue(TestData.waitUntil(() -> saved(loopPad, "override_attack") == 0));
		assertEquals(0.5, saved(loopPad, "override_decay"), 0);
	}

	@Test
	public void moreOpensTheWaveformEditorOfThePadForItsStartEndAndCutPoints() throws Exception {
		// Bought first, so "more" on the ADSR tab starts an activity instead of asking to buy.
		buy("com.evlevan.livepad.advancedsampleediting");
		PackController.instance.changePadIndexSelected(PackController.GRID_DRUM_TYPE, 0);
		click(R.id.adsr_edit_btn);
		click(R.id.more_btn);
		// Robolectric only records the started intent; the test builds WaveformActivity from it
		// itself.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WaveformActivity.class.getName(), intent.getComponent().getClassName());
		// The pad is passed as a parcelable PadWrapperInfo under "pad_info_key".
		assertEquals("kick", ((PadWrapperInfo) intent.getParcelableExtra("pad_info_key")).name);

		WaveformActivity editor = Robolectric.buildActivity(WaveformActivity.class, intent).setup().get();
		idle();
		float[] peaks = ReflectionHelpers.getField(editor.findViewById(R.id.waveform), "peaks");
		assertTrue(peaks.length > 0 && peaks[0] > 0);
		// Selects start then plus, end then minus, and cut start then plus; each button must have
		// a click listener for performClick to return true.
		for (int id : new int[]{R.id.start_btn, R.id.plus_btn, R.id.end_btn, R.id.minus_btn, R.id.cut_start_btn, R.id.plus_btn}) {
			assertTrue(editor.findViewById(id).performClick());
		}
		// Cut start is the last button selected, and the description then shows the start_value
		// text with 5 ms.
		assertTrue(editor.findViewById(R.id.cut_start_btn).isSelected());
		assertEquals(context.getString(R.string.start_value, context.getString(R.string.value_ms, "5")), ((TextView) editor.findViewById(R.id.adsr_desc)).getText().toString());
		// Each step is 0.01: start and cut start reach 0.01 and end reaches 0.99, on the drum
		// player and in its pad row.
		assertEquals(0.01, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._START), 1e-6);
		assertEquals(0.99, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._END), 1e-6);
		assertEquals(0.01, TestData.playerValue(drumPlayer, RLPlayer.ListenableParam._CUT_START), 1e-6);
		final Uri drumPad = padUri(drumPlayer);
		assertTrue(TestData.waitUntil(() -> saved(drumPad, "cut_start") > 0));
		assertEquals(0.01, saved(drumPad, "override_start"), 1e-6);
		assertEquals(0.99, saved(drumPad, "override_end"), 1e-6);
	}

	@Test
	public void aSequencePadShowsItsEventsAndItsReplayQuantize() throws Exception {
		// drum hits recorded as a sequence into the focused loop pad, as the main screen's pattern record does
		PackController.instance.startPadRecording(0, false, 1, true);
		// startPadRecording on loop player 0 arms a recording; the test waits for the engine to
		// report PLAYER_RECORD_ON before it sends any hits.
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getPlayerState(0) == RLPlayer.PLAYER_RECORD_ON));
		// Two hits on drumPlayer with idle() between them; afterwards the recorded pad's title
		// starts with "Pattern".
		RLEngine.instance.trackEvent(drumPlayer, 0);
		idle();
		RLEngine.instance.trackEvent(drumPlayer, 1);
		assertTrue(TestData.waitUntil(() -> text(R.id.pad_title_textview).startsWith("Pattern")));

		// For this pad the ADSR tab shows the sequence editor in place of the envelope editor.
		click(R.id.adsr_edit_btn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_sequence_edit).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.content_adsr_edit).getVisibility());
		// sequenceEvents is keyed by source player; after the two trackEvent calls it holds the
		// drum player with a single event.
		SparseArray<List<TimedSequenceEvent>> events = ReflectionHelpers.getField(activity.findViewById(R.id.sequence_midi_view), "sequenceEvents");
		assertEquals(drumPlayer, events.keyAt(0));
		assertEquals(1, events.valueAt(0).size());

		// For this pad the basic tab shows replay quantize; item 2 gives 0.25, labelled "1/16".
		click(R.id.basic_edit_btn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.replay_quantize_btn).getVisibility());
		pick(R.id.replay_quantize_btn, 2);
		assertEquals(0.25, TestData.playerValue(0, RLPlayer.ListenableParam._REPLAY_QUANTIZE), 0);
		assertEquals("1/16", text(R.id.replay_quantize_btn));
		assertTrue(TestData.waitUntil(() -> saved(padUri(0), "replaySequenceQuantize") == 0.25f));
	}

	@Test
	public void sampleInfoEditsTheSampleRowAndUnloadEmptiesThePad() throws Exception {
		// Sample info opens the details frame for the sample on loop pad 0.
		click(R.id.sample_info_btn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sample_details_frame).getVisibility());
		click(R.id.rename_btn);
		// Rename opens an AlertDialog; the test finds its EditText in the decor view, and the
		// positive button applies the name.
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		TestData.findView(rename.getWindow().getDecorView(), EditText.class).setText("Bass line");
		TestData.clickDialogButton(rename, DialogInterface.BUTTON_POSITIVE);
		// Key item 3 shows as "D#" and is saved as keyId 3; instrument item 2 is saved as
		// instrumentId 2.
		pick(R.id.sample_info_key_value, 3);
		pick(R.id.sample_info_instrument_value, 2);

		assertEquals("Bass line", text(R.id.pad_title_textview));
		assertEquals("D#", text(R.id.pad_details_key_tv));
		assertEquals(context.getString(InstrumentUtils.getStringResIdFromInstrumentId(2)), text(R.id.sample_info_instrument_value));
		// Key, instrument and name are columns of the samples row, not the pad row, so they are
		// read through the sample's id.
		final Uri sample = ContentUris.withAppendedId(Samples.CONTENT_URI, PackController.instance.getPadControllerForPlayerIndex(0).getPadWrapperInfo().sampleId);
		assertTrue(TestData.waitUntil(() -> saved(sample, "instrumentId") == 2));
		assertEquals(3, saved(sample, "keyId"), 0);
		Cursor row = context.getContentResolver().query(sample, new String[]{"name"}, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("Bass line", row.getString(0));
		row.close();

		final Uri loopPad = padUri(0);
		// Unload empties the player, whose duration then reads -1; it also clears the title, hides
		// the sample info button and sets the pad's sampleTrackId to -1.
		click(R.id.unload_btn);
		assertEquals(-1, RLEngine.instance.players.getDurationInMs(0));
		assertEquals("", text(R.id.pad_title_textview));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.sample_info_btn).getVisibility());
		assertTrue(TestData.waitUntil(() -> saved(loopPad, "sampleTrackId") == -1));
	}

	@Test
	public void recordTabRecordsANewSampleIntoThePadWithinTheFreeUses() throws Exception {
		// Recording needs the RECORD_AUDIO permission, which is granted on the shadow application.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Sets the count of recordings already made to 4; the next recording raises it to 5, after
		// which a further start is refused, as the second half of the test shows.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("num_recs", 4).commit();
		// Loop pad 5 is empty, so the recording becomes its sample.
		PackController.instance.changePadIndexSelected(PackController.GRID_LOOP_TYPE, 5);
		click(R.id.rec_edit_btn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_record_edit).getVisibility());
		// Length item 0 is labelled "1".
		pick(R.id.pad_rec_length_btn, 0);
		assertEquals("1", text(R.id.pad_rec_length_btn));

		click(R.id.pad_rec_start_btn);
		// The stop button appears first; once recording ends, the title starts with "Record" and
		// player 5 has a positive duration.
		assertTrue(TestData.waitUntil(() -> activity.findViewById(R.id.pad_rec_stop_btn).getVisibility() == View.VISIBLE));
		assertTrue(TestData.waitUntil(() -> text(R.id.pad_title_textview).startsWith("Record")));
		assertTrue(RLEngine.instance.players.getDurationInMs(5) > 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pad_rec_start_btn).getVisibility());
		long sampleId = PackController.instance.getPadControllerForPlayerIndex(5).getPadWrapperInfo().sampleId;
		// The pad row ends up pointing at the new sample's id.
		assertTrue(TestData.waitUntil(() -> saved(padUri(5), "sampleTrackId") == sampleId));
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("num_recs", 0));

		// the free uses are over: asks to buy unlimited recording
		click(R.id.pad_rec_start_btn);
		idle();
		// The refused start never puts player 5 into PLAYER_RECORD_WAITON, and the count stays at
		// 5.
		assertNotEquals(RLPlayer.PLAYER_RECORD_WAITON, RLEngine.instance.players.getPlayerState(5));
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("num_recs", 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pad_rec_start_btn).getVisibility());
	}

	@Test
	public void colorButtonPicksTheTrackColorOnceBoughtAndTheDrumPadsChannel() throws Exception {
		// On the loop pad the color button shows the color grid behind a disabling frame until the
		// color purchase is made.
		click(R.id.pad_details_color_btn);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_colors_disable_frame).getVisibility());
		buy("com.evlevan.livepad.editcolors");
		assertEquals(View.GONE, activity.findViewById(R.id.edit_colors_disable_frame).getVisibility());
		// Clicking the grid's child at index 3 selects it and saves colorId 3 on the first track's
		// row, not on the pad's row.
		View color = ((ViewGroup) activity.findViewById(R.id.color_grid)).getChildAt(3);
		color.performClick();
		assertTrue(color.isSelected());
		final Uri track = ContentUris.withAppendedId(Tracks.CONTENT_URI, PackController.instance.getTrackControllerAt(0).getTrackInfo().id);
		assertTrue(TestData.waitUntil(() -> saved(track, "colorId") == 3));

		PackController.instance.changePadIndexSelected(PackController.GRID_DRUM_TYPE, 0);
		// On a drum pad the same button picks a mixer channel instead: item 2 shows as "3" and is
		// saved as mixerChannel 2.
		pick(R.id.pad_details_color_btn, 2);
		assertEquals("3", text(R.id.pad_details_color_btn));
		assertTrue(TestData.waitUntil(() -> saved(padUri(drumPlayer), "mixerChannel") == 2));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * performClick returns true only when a click listener ran, so the assertion fails if the view
	 * has none.
	 */
	private void click(int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/**
	 * Clicks a view that opens a list AlertDialog, then clicks list position which, passing it as
	 * the item id too.
	 */
	private void pick(int id, int which) {
		click(id);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
	}

	/**
	 * Sets the fake purchases to this one SKU and calls queryPurchases so the billing controller
	 * reloads them.
	 */
	private static void buy(String sku) {
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, sku);
		RemixliveBillingController.getBillingManager().queryPurchases();
	}

	/**
	 * Builds the content URI of the pads row behind a player index from its PadWrapperInfo padId.
	 */
	private Uri padUri(int playerIdx) {
		PadController pad = PackController.instance.getPadControllerForPlayerIndex(playerIdx);
		return ContentUris.withAppendedId(Pads.CONTENT_URI, pad.getPadWrapperInfo().padId);
	}

	/**
	 * Reads one column of the row at uri as a float; used inside waitUntil to poll for saves.
	 */
	private float saved(Uri uri, String column) {
		return TestData.queryFloat(context, uri, column);
	}

	/**
	 * Advances the main looper's clock by 100 ms and runs the tasks due by then, including posted
	 * view updates.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Dispatches one MotionEvent at (x, y) with the same down and event time, then recycles it,
	 * since obtained events come from a pool.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
