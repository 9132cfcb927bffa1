/*
 * Robolectric tests for the PackController singleton, with the engine service started before each
 * test and stopped after it. Packs are imported into the content provider through TestData, and
 * then PackController loads them, swaps grids or edits pads and tracks. Those calls finish
 * asynchronously, so each test polls with TestData.waitUntil. It waits either on a player's
 * duration in RLEngine, which is positive once a sample is loaded and negative for an empty
 * player, or on a column of the pad, pack or track row the edit must be saved to.
 */
package com.evlevan.remixlive.controllers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Pads;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Sessions;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Tracks;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.nativeInterface.RLTrack;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.service.RLEngineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PackControllerTest {

	private Context context;
	private ContentResolver resolver;
	private ServiceController<RLEngineService> service;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// Each test gets a freshly started engine service, and tearDown stops it, even when a test
		// restarts it and stores the new controller in this field.
		service = TestData.startEngineService(context);
	}

	@After
	public void tearDown() throws InterruptedException {
		TestData.stopEngineService(service);
	}

	@Test
	public void loadsThePackIntoTheEngineAndSavesPadTempoAndMixerEdits() throws Exception {
		final long packId = TestData.importPack(context, "Kit", new String[]{"loop1"}, new String[]{"kick", "snare"});
		final PackController packController = PackController.instance;
		// Loading is asynchronous; the test waits on the kick player's duration before checking
		// the pack and pad info.
		packController.loadPack(packId, null);

		final PadController kickPad = packController.getGridControllerForGridType(PackController.GRID_DRUM_TYPE).getPadControllerAt(0);
		final int kickPlayer = kickPad.getPlayerIndex();
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getDurationInMs(kickPlayer) > 0));
		assertEquals(packId, packController.packInfo.packId);
		PadWrapperInfo kickInfo = kickPad.getPadWrapperInfo();
		assertEquals("kick", kickInfo.name);
		// The imported kick sample plays for about 500 ms, allowing 20 ms either way.
		assertEquals(500, RLEngine.instance.players.getDurationInMs(kickPlayer), 20);
		assertTrue(RLEngine.instance.players.getDurationInMs(packController.getGridControllerForGridType(PackController.GRID_LOOP_TYPE).getPadControllerAt(0).getPlayerIndex()) > 0);

		kickPad.setGainValue(0.5f);
		kickPad.setPlayMode(1);
		kickPad.setQuantizeValue(0.25f);
		kickPad.setADSRValue(ADSRController.ADSRType.ATTACK, 0.3f);
		final Uri kickPadUri = ContentUris.withAppendedId(Pads.CONTENT_URI, kickInfo.padId);
		// Only the attack, the last of the four pad edits, is waited for; gain, play mode and
		// quantize are then read once from the same pad row.
		assertTrue(TestData.waitUntil(() -> queryFloat(kickPadUri, "override_attack") == 0.3f));
		assertEquals(0.5f, queryFloat(kickPadUri, "gain"), 0);
		// The play mode is stored as the integer 1 in playModeId and read back through getFloat as
		// 1.
		assertEquals(1f, queryFloat(kickPadUri, "playModeId"), 0);
		assertEquals(0.25f, queryFloat(kickPadUri, "quantize"), 0);

		packController.setBpm(130);
		// setBpm saves the tempo to the loaded pack's row, here as 130 in its bpm column.
		assertTrue(TestData.waitUntil(() -> queryFloat(ContentUris.withAppendedId(Packs.CONTENT_URI, packId), "bpm") == 130f));

		TrackController track = packController.getTrackControllerAt(1);
		// The value is set on engine track 1 first and then saved through the controller of track
		// 1, which writes 0.6 to the level column of that track's row.
		RLEngine.instance.tracks.setParam(1, RLTrack.SettableParam.VOLUME_VALUE, 0.6f);
		track.saveParam(0.6f, RLTrack.SettableParam.VOLUME_VALUE);
		final Uri trackUri = ContentUris.withAppendedId(Tracks.CONTENT_URI, track.getTrackInfo().id);
		assertTrue(TestData.waitUntil(() -> queryFloat(trackUri, "level") == 0.6f));
	}

	@Test
	public void theLastPackIsReloadedAndKeepsTheBpmOnRequest() throws Exception {
		final PackController packController = PackController.instance;
		// A null entry means the listener has not been called yet, which lets the wait tell "not
		// called" apart from a false result.
		final Boolean[] lastPackLoaded = {null};
		packController.setLastPackLoadedListener(hasBeenLoaded -> lastPackLoaded[0] = hasBeenLoaded);
		packController.loadLastPackIfNeeded();
		assertTrue(TestData.waitUntil(() -> lastPackLoaded[0] != null));
		// No pack has been imported or stored yet, so the listener reports that no last pack was
		// loaded.
		assertFalse(lastPackLoaded[0]);

		final long packId = TestData.importPack(context, "Kit", new String[]{"loop1"}, new String[]{"kick"});
		final long otherPackId = TestData.importPack(context, "Other", new String[]{}, new String[]{"snare"});
		// The pack id is committed under PACK_ID_KEY before the service restarts, so the new
		// PackController instance finds it and reloads that pack.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PackController.PACK_ID_KEY, packId).commit();
		TestData.stopEngineService(service);
		service = TestData.startEngineService(context);
		final Boolean[] reloaded = {null};
		PackController.instance.setLastPackLoadedListener(hasBeenLoaded -> reloaded[0] = hasBeenLoaded);
		PackController.instance.loadLastPackIfNeeded();
		assertTrue(TestData.waitUntil(() -> reloaded[0] != null));
		assertTrue(reloaded[0]);
		assertEquals(packId, PackController.instance.packInfo.packId);

		// With keep_bpm_key set, loading the other pack keeps the 100 bpm set just before instead
		// of taking that pack's own tempo.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("keep_bpm_key", true).commit();
		PackController.instance.setBpm(100);
		PackController.instance.loadPack(otherPackId, null);
		assertTrue(TestData.waitUntil(() -> PackController.instance.packInfo.packId == otherPackId));
		assertEquals(100f, PackController.instance.packInfo.bpm, 0);
		// loadPack stores the id of the pack it loaded under PACK_ID_KEY.
		assertEquals(otherPackId, PreferenceManager.getDefaultSharedPreferences(context).getLong(PackController.PACK_ID_KEY, -1));
	}

	@Test
	public void aPackLoadedAfterAFullPackEmptiesThePadsItDoesNotList() throws Exception {
		// Sixteen kicks fill drum pads 0 to 15, and pad 15's player having a duration shows the
		// whole grid was loaded.
		String[] full = new String[16];
		Arrays.fill(full, "kick");
		final long fullPackId = TestData.importPack(context, "Full", new String[]{}, full);
		final long twoPadsPackId = TestData.importPack(context, "Two", new String[]{}, new String[]{"snare", "snare"});
		final GridController drumGrid = PackController.instance.getGridControllerForGridType(PackController.GRID_DRUM_TYPE);
		PackController.instance.loadPack(fullPackId, null);
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getDurationInMs(drumGrid.getPadControllerAt(15).getPlayerIndex()) > 0));

		PackController.instance.loadPack(twoPadsPackId, null);
		assertTrue(TestData.waitUntil(() -> "snare".equals(drumGrid.getPadControllerAt(1).getPadWrapperInfo().name)));
		// The second pack lists only pads 0 and 1, so pads 2 to 15 must end with a negative
		// sampleId and an empty player.
		for (int i = 2; i < 16; i++) {
			PadController pad = drumGrid.getPadControllerAt(i);
			assertTrue(TestData.waitUntil(() -> pad.getPadWrapperInfo().sampleId < 0 && RLEngine.instance.players.getDurationInMs(pad.getPlayerIndex()) < 0));
		}
	}

	@Test
	public void aPackIdWithoutPackLoadsNothingAndTheNextPackStillLoads() throws Exception {
		final long packId = TestData.importPack(context, "Kit", new String[]{}, new String[]{"kick"});
		// Only one pack was imported, so packId + 1 matches no pack; this load does nothing and
		// must not stop the next load.
		PackController.instance.loadPack(packId + 1, null);
		PackController.instance.loadPack(packId, null);
		assertTrue(TestData.waitUntil(() -> PackController.instance.packInfo != null));
		assertEquals(packId, PackController.instance.packInfo.packId);
	}

	@Test
	public void aGridAppliedFromAnotherPackLoadsAndSavesThatPacksPads() throws Exception {
		final long packId = TestData.importPack(context, "Kit", new String[]{}, new String[]{"kick"});
		final long otherPackId = TestData.importPack(context, "Other", new String[]{}, new String[]{"snare"});
		final PadController pad = PackController.instance.getGridControllerForGridType(PackController.GRID_DRUM_TYPE).getPadControllerAt(0);
		PackController.instance.loadPack(packId, null);
		assertTrue(TestData.waitUntil(() -> pad.getPadWrapperInfo() != null && "kick".equals(pad.getPadWrapperInfo().name)));
		// The URI is taken while the pad still belongs to the Kit pack, so the later check reads
		// the same pad row.
		final Uri padUri = ContentUris.withAppendedId(Pads.CONTENT_URI, pad.getPadWrapperInfo().padId);

		// The session is looked up for the other pack at the grid size from R.integer.numCols and
		// R.integer.numRows, and the cursor must be on its first row before SessionWrapperInfo
		// reads it.
		Cursor session = resolver.query(Sessions.preferredSessionByPack(otherPackId,
				context.getResources().getInteger(R.integer.numCols), context.getResources().getInteger(R.integer.numRows)), null, null, null, null);
		session.moveToFirst();
		PackController.instance.loadGridFromPack(new SessionWrapperInfo(otherPackId, session), PackController.GRID_DRUM_TYPE);
		session.close();
		assertTrue(TestData.waitUntil(() -> "snare".equals(pad.getPadWrapperInfo().name)));
		// After the other pack's drum grid is applied, the pad row read earlier must hold the new
		// sample's id in sampleTrackId.
		assertTrue(TestData.waitUntil(() -> queryFloat(padUri, "sampleTrackId") == pad.getPadWrapperInfo().sampleId));
	}

	@Test
	public void aNewSequenceOnAPadWithoutARowGetsItsRowInThePacksLoopGrid() throws Exception {
		final long packId = TestData.importPack(context, "Kit", new String[]{"loop1"}, new String[]{"kick"});
		// Deleting the pad rows at column 0, row 1 leaves that loop pad with no row of its own
		// before the pack is loaded.
		resolver.delete(Pads.CONTENT_URI, "columnNo = 0 AND rowNo = 1", null);
		final GridController loopGrid = PackController.instance.getGridControllerForGridType(PackController.GRID_LOOP_TYPE);
		PackController.instance.loadPack(packId, null);
		assertTrue(TestData.waitUntil(() -> loopGrid.getPadControllerAt(0).getPadWrapperInfo() != null));
		// padIndexInGrid(0, 1) gives the grid index of the pad whose row was just deleted.
		final PadController pad = loopGrid.getPadControllerAt(RLPlayer.padIndexInGrid(0, 1));
		PackController.instance.generateNewSequenceOnPlayer(pad.getPlayerIndex(), 4);
		assertTrue(TestData.waitUntil(() -> pad.getPadWrapperInfo().sampleId >= 0));
		// Generating a sequence gives the pad a sample and a new pad row whose sampleGridId is the
		// loop grid currently loaded.
		assertEquals(loopGrid.getCurrentGridId(), queryFloat(ContentUris.withAppendedId(Pads.CONTENT_URI, pad.getPadWrapperInfo().padId), "sampleGridId"), 0);
	}

	@Test
	public void infosAppliedFromNoPadEmptyThePadAndItsPlayer() throws Exception {
		final long packId = TestData.importPack(context, "Kit", new String[]{}, new String[]{"kick"});
		final PadController pad = PackController.instance.getGridControllerForGridType(PackController.GRID_DRUM_TYPE).getPadControllerAt(0);
		PackController.instance.loadPack(packId, null);
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getDurationInMs(pad.getPlayerIndex()) > 0));
		final Uri padUri = ContentUris.withAppendedId(Pads.CONTENT_URI, pad.getPadWrapperInfo().padId);
		// Applying null infos empties the pad: its row's sampleTrackId becomes -1 and its player's
		// duration turns negative.
		pad.applyInfosAndLoadFromOtherPad(null);
		assertTrue(TestData.waitUntil(() -> queryFloat(padUri, "sampleTrackId") == -1));
		assertTrue(RLEngine.instance.players.getDurationInMs(pad.getPlayerIndex()) < 0);
	}

	/**
	 * Reads the given column of the first row as a float; with an id appended to the URI the query
	 * matches a single row.
	 */
	private float queryFloat(Uri uri, String column) {
		Cursor c = resolver.query(uri, new String[]{column}, null, null, null);
		c.moveToFirst();
		float value = c.getFloat(0);
		c.close();
		return value;
	}
}
