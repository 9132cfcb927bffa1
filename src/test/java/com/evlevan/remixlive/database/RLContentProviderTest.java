/*
 * Exercises RLContentProvider through the ContentResolver under Robolectric. It covers the call
 * methods that add, duplicate, delete, reset and import packs, and plain insert, update, delete
 * and bulkInsert with their defaults and change notifications. It also covers the URI filters that
 * select sessions, grids, pads, tracks and samples. Packs come from METHOD_ADD_NEW_PACK or from
 * TestData.importPack, and the ids of their session, drum grid and pads are found by chaining the
 * filter URIs from pack to session to grid to pads. The helpers at the end run a query, assert
 * that it returned a cursor or a row, and close the cursor, so each test only handles values.
 */
package com.evlevan.remixlive.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Grids;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Pads;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Samples;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.SessionRecordings;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Sessions;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Tracks;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.utils.RLUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RLContentProviderTest {

	private Context context;
	private ContentResolver resolver;
	private int numCols;
	private int numRows;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// Grid size read from resources, so expected pad, track and mixer channel numbers follow
		// the configured grid.
		numCols = context.getResources().getInteger(R.integer.numCols);
		numRows = context.getResources().getInteger(R.integer.numRows);
	}

	@Test
	public void addNewPackCreatesSessionGridsPadsAndTracksFoundThroughTheFilters() {
		Bundle extras = new Bundle();
		// The new pack's grids are sized from these extras.
		extras.putInt("numRows", numRows);
		extras.putInt("numCols", numCols);
		Bundle result = resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_ADD_NEW_PACK, null, extras);
		assertTrue(result.getBoolean("success"));
		String packName = result.getString("packName");
		long packId = queryLong(Packs.CONTENT_URI, "_id", "name = ?", packName);

		assertEquals(1, count(Sessions.sessionsByPack(packId), null));
		// A session is only preferred for a matching grid size; asking with one extra column finds
		// none.
		assertEquals(0, count(Sessions.preferredSessionByPack(packId, numCols + 1, numRows), null));
		long sessionId = queryLong(Sessions.preferredSessionByPack(packId, numCols, numRows), "_id", null);

		// One track per column, and two grids per session, one of them with gridType 1.
		assertEquals(numCols, count(Tracks.tracksFromSessionUri(sessionId), null));
		assertEquals(2, count(Grids.gridsFromSessionUri(sessionId), null));
		long drumGridId = queryLong(Grids.gridsFromSessionUri(sessionId), "_id", "gridType = 1");
		// Pads are ordered by _id so moveToLast reaches the last pad created.
		Cursor pads = resolver.query(Pads.padsFromGridUri(drumGridId), null, null, null, "_id");
		assertEquals(numCols * numRows, pads.getCount());
		pads.moveToLast();
		// Defaults of a new pad: no sample (-1), cut_end at 1, override_beats at -1, and
		// mixerChannel numCols - 1 for the last pad, e.g. 3 with 4 columns.
		assertEquals(-1, pads.getLong(pads.getColumnIndex("sampleTrackId")));
		assertEquals(1f, pads.getFloat(pads.getColumnIndex("cut_end")), 0);
		assertEquals(-1, pads.getInt(pads.getColumnIndex("override_beats")));
		assertEquals(numCols - 1, pads.getInt(pads.getColumnIndex("mixerChannel")));
		pads.close();

		// a second new pack gets a numbered name
		assertEquals(packName + " 1", resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_ADD_NEW_PACK, null, extras).getString("packName"));
	}

	@Test
	public void insertUpdateDeleteNotifyWithTheRowIds() {
		final List<Uri> notified = new ArrayList<>();
		// notifyForDescendants is true so notifications sent on row URIs and URIs with query
		// parameters under Samples reach this observer.
		resolver.registerContentObserver(Samples.CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				notified.add(uri);
			}
		});

		ContentValues cv = new ContentValues();
		cv.put("filePath", "/sdcard/a.wav");
		cv.put("name", "a");
		// Only filePath and name are given; the other columns come from the provider defaults
		// checked below.
		Uri sampleUri = resolver.insert(Samples.CONTENT_URI, cv);
		long sampleId = ContentUris.parseId(sampleUri);
		Cursor sample = resolver.query(sampleUri, null, null, null, null);
		sample.moveToFirst();
		assertEquals(-1, sample.getInt(sample.getColumnIndex("keyId")));
		assertEquals(1f, sample.getFloat(sample.getColumnIndex("end")), 0);
		assertEquals(0.5f, sample.getFloat(sample.getColumnIndex("decay")), 0);
		assertEquals(Samples.MediaType.Audio.ordinal(), sample.getInt(sample.getColumnIndex("mediaTypeId")));
		sample.close();

		cv.put("name", "b");
		assertEquals(1, resolver.update(sampleUri, cv, null, null));
		// the same file path cannot be inserted twice
		assertFalse(resolver.insert(Samples.CONTENT_URI, cv).getLastPathSegment().matches("\\d+"));
		assertEquals(1, resolver.delete(sampleUri, null, null));
		// Observer callbacks are posted to the main looper; idling it delivers them before the
		// list is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The notification URIs carry the affected ids and counts as query parameters: insertedId,
		// updated, deleted and sampleId.
		assertEquals(String.valueOf(sampleId), notified.get(0).getQueryParameter("insertedId"));
		assertEquals("1", notified.get(1).getQueryParameter("updated"));
		// The delete notification is taken from the end of the list rather than from a fixed
		// index.
		Uri deleted = notified.get(notified.size() - 1);
		assertEquals("1", deleted.getQueryParameter("deleted"));
		assertEquals(String.valueOf(sampleId), deleted.getQueryParameter("sampleId"));

		ContentValues recording = new ContentValues();
		recording.put("name", "rec");
		recording.put("filePath", "/sdcard/rec.m4a");
		Uri recordingUri = resolver.insert(SessionRecordings.CONTENT_URI, recording);
		Cursor recordings = resolver.query(recordingUri, new String[]{"dateAdded"}, null, null, null);
		recordings.moveToFirst();
		// The provider fills dateAdded in seconds since the epoch; a minute of slack covers the
		// time the test takes to run.
		assertTrue(Math.abs(recordings.getLong(0) - System.currentTimeMillis() / 1000) < 60);
		recordings.close();
	}

	@Test
	public void byIdUpdateAndDeleteTouchOnlyTheirRowWhateverTheSelection() {
		// Two samples at bpm 120, each with its own filePath.
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			ContentValues cv = new ContentValues();
			cv.put("filePath", "/sdcard/s" + i + ".wav");
			cv.put("name", "s" + i);
			cv.put("bpm", 120);
			ids[i] = ContentUris.parseId(resolver.insert(Samples.CONTENT_URI, cv));
		}
		Uri second = ContentUris.withAppendedId(Samples.CONTENT_URI, ids[1]);
		String[] both = {"s0", "s1"};
		ContentValues cv = new ContentValues();
		cv.put("bpm", 90);
		// The selection matches both rows, yet the id in the URI limits the update and the delete
		// to the second one, so s0 keeps bpm 120.
		assertEquals(1, resolver.update(second, cv, "name = ? OR name = ?", both));
		assertEquals(1, resolver.delete(second, "name = ? OR name = ?", both));
		assertEquals(120f, queryFloat(Samples.CONTENT_URI, "bpm", "name = 's0'"), 0);
	}

	@Test
	public void importZipThenQueriesBySamplesOfPackDistinctAndEmptyGridCounts() throws Exception {
		// The loop entries list loop1 twice around an empty slot, so the pack uses three distinct
		// samples: loop1, kick and snare.
		long packId = importPack("Drum Kit", new String[]{"loop1", null, "loop1"}, new String[]{"kick", "snare"});

		Cursor pack = resolver.query(ContentUris.withAppendedId(Packs.CONTENT_URI, packId), new String[]{"name", "keyId", "bpm",
				"loop_grid_empty_count", "drum_grid_empty_count", "authorId", "resetFile"}, null, null, null);
		pack.moveToFirst();
		assertEquals("Drum Kit", pack.getString(0));
		assertEquals(0, pack.getInt(1));
		assertEquals(120f, pack.getFloat(2), 0);
		assertEquals(2, pack.getInt(3));
		assertEquals(2, pack.getInt(4));
		assertTrue(pack.getLong(5) > 0);
		// resetFile points at the pack's json, which METHOD_RESET_PACK reloads later.
		assertTrue(pack.getString(6).endsWith("Drum Kit.json"));
		pack.close();

		// distinct=true collapses the repeated loop1, so the count is 3 rather than 4.
		Uri samplesOfPack = Packs.getSamplesByPackUri(packId).buildUpon().appendQueryParameter("distinct", "true").build();
		assertEquals(3, countRows(samplesOfPack, new String[]{"sampleTracks._id", "filePath"}));
		Cursor sample = resolver.query(Samples.CONTENT_URI, null, "name = ?", new String[]{"kick"}, null);
		sample.moveToFirst();
		assertEquals(2, sample.getInt(sample.getColumnIndex("typeId")));
		assertEquals(21, sample.getInt(sample.getColumnIndex("keyId")));
		assertTrue(new File(sample.getString(sample.getColumnIndex("filePath"))).exists());
		sample.close();
		// A distinct query over instrumentId and typeId gives one row, so every imported sample
		// shares the same pair.
		assertEquals(1, countRows(Samples.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build(), new String[]{"instrumentId", "typeId"}));

		long sessionId = queryLong(Sessions.sessionsByPack(packId), "_id", null);
		Cursor session = resolver.query(ContentUris.withAppendedId(Sessions.CONTENT_URI, sessionId), null, null, null, null);
		session.moveToFirst();
		assertEquals(4, session.getInt(session.getColumnIndex("effectId")));
		session.close();
		assertEquals(0.8f, queryFloat(Tracks.tracksFromSessionUri(sessionId), "level", "columnNo = 1"), 0.001f);
	}

	@Test
	public void bulkInsertOfPadsResolvesSampleFilePaths() {
		// A sample identified by filePath only; the pad below refers to it by that path.
		ContentValues sample = new ContentValues();
		sample.put("filePath", "/sdcard/kick.wav");
		long sampleId = ContentUris.parseId(resolver.insert(Samples.CONTENT_URI, sample));
		ContentValues grid = new ContentValues();
		grid.put("gridType", 1);
		// The grid row needs only its type for this test.
		long gridId = ContentUris.parseId(resolver.insert(Grids.CONTENT_URI, grid));

		ContentValues[] pads = new ContentValues[2];
		for (int i = 0; i < 2; i++) {
			pads[i] = new ContentValues();
			pads[i].put("sampleGridId", gridId);
			pads[i].put("columnNo", i);
			pads[i].put("rowNo", 0);
		}
		// With retrieve_sample, a path string in sampleTrackId is replaced by the id of the sample
		// with that filePath; pad 1 sets none and keeps -1.
		pads[0].put("sampleTrackId", "/sdcard/kick.wav");
		Uri uri = Pads.CONTENT_URI.buildUpon().appendQueryParameter("retrieve_sample", "true").build();
		// bulkInsert returns the number of pads inserted.
		assertEquals(2, resolver.bulkInsert(uri, pads));

		assertEquals(sampleId, queryLong(Pads.padsFromGridUri(gridId), "sampleTrackId", "columnNo = 0"));
		assertEquals(-1, queryLong(Pads.padsFromGridUri(gridId), "sampleTrackId", "columnNo = 1"));
	}

	@Test
	public void generateEmptyGridAndDuplicatePack() throws Exception {
		long packId = importPack("Kit", new String[]{"loop1"}, new String[]{"kick"});
		Cursor sessionCursor = resolver.query(Sessions.sessionsByPack(packId), null, null, null, null);
		sessionCursor.moveToFirst();
		// The SessionWrapperInfo is parcelled into the call extras to name the session that
		// receives the new grid.
		SessionWrapperInfo sessionInfo = new SessionWrapperInfo(packId, sessionCursor);
		sessionCursor.close();

		Bundle extras = new Bundle();
		extras.putInt("grid_type", 0);
		extras.putParcelable("session_info", sessionInfo);
		// grid_type 0 with the session adds a grid of numCols x numRows pads, raising the session
		// from two grids to three.
		long gridId = resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_GENERATE_EMPTY_GRID, null, extras).getLong("grid_id");
		assertEquals(numCols * numRows, count(Pads.padsFromGridUri(gridId), null));
		assertEquals(3, count(Grids.gridsFromSessionUri(sessionInfo.sessionId), null));

		extras = new Bundle();
		extras.putLong("pack_id", packId);
		// Duplicating copies the session with all three grids and its tracks.
		Bundle result = resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_DUPLICATE_PACK, null, extras);
		long copyId = result.getLong("pack_id");
		assertTrue(copyId != packId);
		Cursor copy = resolver.query(ContentUris.withAppendedId(Packs.CONTENT_URI, copyId), null, null, null, null);
		copy.moveToFirst();
		// The copy gets the source name with a number suffix and is flagged as a user pack.
		assertEquals("Kit 1", copy.getString(copy.getColumnIndex("displayName")));
		assertEquals(1, copy.getInt(copy.getColumnIndex("isUser")));
		copy.close();
		long copySessionId = queryLong(Sessions.sessionsByPack(copyId), "_id", null);
		assertEquals(3, count(Grids.gridsFromSessionUri(copySessionId), null));
		assertEquals(numCols, count(Tracks.tracksFromSessionUri(copySessionId), null));
		long copyDrumGrid = queryLong(Grids.gridsFromSessionUri(copySessionId), "_id", "gridType = 1");
		// Pads in the copy point at the same sample row as the source, so samples are not
		// duplicated.
		assertEquals(queryLong(Samples.CONTENT_URI, "_id", "name = 'kick'"), queryLong(Pads.padsFromGridUri(copyDrumGrid), "sampleTrackId", "columnNo = 0"));
	}

	@Test
	public void deletePackCascadesAndDeletesOnlyItsOwnSamples() throws Exception {
		long packId = importPack("Kit", new String[]{"loop1"}, new String[]{"kick"});
		long otherPackId = importPack("Other", new String[]{}, new String[]{"snare"});
		String snarePath = queryString(Samples.CONTENT_URI, "filePath", "name = 'snare'");
		// the Kit pack also uses the sample of the Other pack
		long otherSampleId = queryLong(Samples.CONTENT_URI, "_id", "name = 'snare'");
		long sessionId = queryLong(Sessions.sessionsByPack(packId), "_id", null);
		long drumGrid = queryLong(Grids.gridsFromSessionUri(sessionId), "_id", "gridType = 1");
		ContentValues cv = new ContentValues();
		cv.put("sampleTrackId", otherSampleId);
		// Puts the Other pack's snare on pad column 1, row 0 of the Kit drum grid.
		resolver.update(Pads.padsFromGridUri(drumGrid), cv, "columnNo = 1 AND rowNo = 0", null);
		String kickPath = queryString(Samples.CONTENT_URI, "filePath", "name = 'kick'");

		Bundle extras = new Bundle();
		extras.putLong("pack_id", packId);
		extras.putBoolean("delete_samples", true);
		// With delete_samples true, the call removes the session, grids, pads and tracks plus
		// kick's row and file, but snare stays because the Other pack still owns it.
		assertTrue(resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_DELETE_PACK, null, extras).getBoolean("success"));

		assertEquals(0, count(Sessions.sessionsByPack(packId), null));
		assertEquals(0, count(Grids.gridsFromSessionUri(sessionId), null));
		assertEquals(0, count(Pads.padsFromGridUri(drumGrid), null));
		assertEquals(0, count(Tracks.tracksFromSessionUri(sessionId), null));
		assertEquals(0, count(Samples.CONTENT_URI, "name = 'kick'"));
		assertFalse(new File(kickPath).exists());
		assertEquals(1, count(Samples.CONTENT_URI, "name = 'snare'"));
		assertTrue(new File(snarePath).exists());

		extras.putLong("pack_id", otherPackId);
		// Without delete_samples, the Other pack's snare row stays even though no pack uses it any
		// more.
		extras.putBoolean("delete_samples", false);
		assertTrue(resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_DELETE_PACK, null, extras).getBoolean("success"));
		assertEquals(1, count(Samples.CONTENT_URI, "name = 'snare'"));
		// Deleting a pack id that no longer exists returns no success value.
		assertNull(resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_DELETE_PACK, null, extras).get("success"));
	}

	@Test
	public void resetPackReloadsItsFile() throws Exception {
		long packId = importPack("Kit", new String[]{"loop1"}, new String[]{"kick"});
		long sessionId = queryLong(Sessions.sessionsByPack(packId), "_id", null);
		long drumGrid = queryLong(Grids.gridsFromSessionUri(sessionId), "_id", "gridType = 1");
		ContentValues cv = new ContentValues();
		cv.put("gain", 0.25f);
		// A null selection changes every pad of the drum grid.
		resolver.update(Pads.padsFromGridUri(drumGrid), cv, null, null);

		Bundle extras = new Bundle();
		extras.putLong("pack_id", packId);
		// The reset source is the pack's stored resetFile.
		extras.putString("reset_file", queryString(ContentUris.withAppendedId(Packs.CONTENT_URI, packId), "resetFile", null));
		assertTrue(resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_RESET_PACK, null, extras).getBoolean("success"));

		// The pad is back at gain 1 under the same grid id, and no second pack was created, so the
		// reset reloads the pack in place.
		assertEquals(1f, queryFloat(Pads.padsFromGridUri(drumGrid), "gain", "columnNo = 0 AND rowNo = 0"), 0);
		assertEquals(1, count(Packs.CONTENT_URI, null));
	}

	@Test
	public void importFreePacksStoresThePacksOfTheExpansionFileAndNothingOfAPackThatDoesNotParse() throws Exception {
		// The packs are written to the cache first and then copied entry by entry into the
		// expansion file.
		File packs = new File(context.getCacheDir(), "obb");
		TestData.writePack(new File(packs, "Beat"), "Beat default", numCols, numRows, new String[]{"loop1"}, new String[]{"kick"});
		TestData.writePack(new File(packs, "Cut"), "Cut", numCols, numRows, new String[]{"loop2"}, new String[0]);
		File cutJson = new File(packs, "Cut/Cut.json");
		byte[] json = Files.readAllBytes(cutJson.toPath());
		// Cutting the Cut json in half makes it fail to parse.
		Files.write(cutJson.toPath(), Arrays.copyOf(json, json.length / 2));
		// Registers external storage so the app's OBB directory resolves.
		ShadowEnvironment.addExternalDir("sdcard");
		context.getObbDir().mkdirs();
		// The expansion file is named main.1.<package name>.obb inside the OBB directory.
		ZipOutputStream obb = new ZipOutputStream(new FileOutputStream(new File(context.getObbDir(), "main.1." + context.getPackageName() + ".obb")));
		for (String path : new String[]{"Beat/Beat default.json", "Beat/session.json", "Beat/samples/loop1.json", "Beat/samples/loop1.wav",
				"Beat/samples/kick.json", "Beat/samples/kick.wav", "Cut/Cut.json", "Cut/session.json", "Cut/samples/loop2.json", "Cut/samples/loop2.wav"}) {
			obb.putNextEntry(new ZipEntry(path));
			obb.write(Files.readAllBytes(new File(packs, path).toPath()));
		}
		obb.close();

		Bundle extras = new Bundle();
		// pack_names holds folder prefixes inside the expansion file, so only Beat is imported on
		// the first call.
		extras.putStringArray("pack_names", new String[]{"Beat/"});
		Bundle result = resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_IMPORT_FREE_PACKS, null, extras);
		assertTrue(result.getBoolean("success"));
		long packId = queryLong(Packs.CONTENT_URI, "_id", "name = ?", "Beat default");
		assertEquals(packId, result.getLong("packToLoad"));
		// Files stay inside the expansion file and are referenced by an OBB: prefix followed by
		// their entry path.
		assertEquals("OBB:Beat/Beat default.json", queryString(ContentUris.withAppendedId(Packs.CONTENT_URI, packId), "resetFile", null));
		long sessionId = queryLong(Sessions.sessionsByPack(packId), "_id", null);
		long drumGrid = queryLong(Grids.gridsFromSessionUri(sessionId), "_id", "gridType = 1");
		assertEquals(numCols * numRows, count(Pads.padsFromGridUri(drumGrid), null));
		assertEquals(queryLong(Samples.CONTENT_URI, "_id", "name = 'kick'"), queryLong(Pads.padsFromGridUri(drumGrid), "sampleTrackId", "columnNo = 0 AND rowNo = 0"));
		assertEquals("OBB:Beat/samples/kick.wav", queryString(Samples.CONTENT_URI, "filePath", "name = 'kick'"));
		// Two samples: loop1 and kick.
		assertEquals(2, count(Samples.CONTENT_URI, null));

		extras.putStringArray("pack_names", new String[]{"Cut/"});
		// Importing the broken pack returns null and leaves the pack, session and sample counts
		// unchanged, so none of it is kept.
		assertNull(resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_IMPORT_FREE_PACKS, null, extras));
		assertEquals(1, count(Packs.CONTENT_URI, null));
		assertEquals(1, count(Sessions.CONTENT_URI, null));
		assertEquals(2, count(Samples.CONTENT_URI, null));
	}

	@Test
	public void aSampleThatFailsToCopyOutOfTheExpansionFileIsNotLeftTruncated() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard");
		context.getObbDir().mkdirs();
		File obbFile = new File(context.getObbDir(), "main.1." + context.getPackageName() + ".obb");
		String entry = "Beat/samples/kick.wav";
		// The entry holds 10000 zero bytes, compressed by the default method.
		ZipOutputStream obb = new ZipOutputStream(new FileOutputStream(obbFile));
		obb.putNextEntry(new ZipEntry(entry));
		obb.write(new byte[10000]);
		obb.close();
		// the entry's compressed data, after its local header and name, starts with an invalid block
		RandomAccessFile broken = new RandomAccessFile(obbFile, "rw");
		broken.seek(30 + entry.length());
		// 0xFF sets the block type bits of the first deflate block to the reserved value, so
		// inflating fails at once.
		broken.write(0xFF);
		broken.close();

		// Both calls must return null; a partial file kept by the first attempt would make the
		// second one differ.
		assertNull(RLUtils.copyOBBFileToSD("OBB:" + entry, context));
		assertNull(RLUtils.copyOBBFileToSD("OBB:" + entry, context));
	}

	//-----------------------------------------------------------------HELPERS
	private long importPack(String name, String[] loopSamples, String[] drumSamples) throws Exception {
		return TestData.importPack(context, name, loopSamples, drumSamples);
	}

	/**
	 * Counts rows with an explicit projection, for queries whose distinct result depends on the
	 * chosen columns.
	 */
	private int countRows(Uri uri, String[] projection) {
		Cursor c = resolver.query(uri, projection, null, null, null);
		assertNotNull(c);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Counts the rows of a query over all columns; assertNotNull fails the test when the provider
	 * returns no cursor.
	 */
	private int count(Uri uri, String selection) {
		Cursor c = resolver.query(uri, null, selection, null, null);
		assertNotNull(c);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Queries one column and fails the test when there is no row; the cursor is left on the first
	 * row for the caller, which must close it. An empty args array is passed as null selection
	 * args.
	 */
	private Cursor queryFirst(Uri uri, String column, String selection, String... args) {
		Cursor c = resolver.query(uri, new String[]{column}, selection, args.length == 0 ? null : args, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	/**
	 * Reads the first row's value as a long and closes the cursor.
	 */
	private long queryLong(Uri uri, String column, String selection, String... args) {
		Cursor c = queryFirst(uri, column, selection, args);
		long value = c.getLong(0);
		c.close();
		return value;
	}

	private float queryFloat(Uri uri, String column, String selection) {
		Cursor c = queryFirst(uri, column, selection);
		float value = c.getFloat(0);
		c.close();
		return value;
	}

	private String queryString(Uri uri, String column, String selection) {
		Cursor c = queryFirst(uri, column, selection);
		String value = c.getString(0);
		c.close();
		return value;
	}
}
