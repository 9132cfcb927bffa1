/*
 * Runs ImportManager's asynchronous tasks under Robolectric and checks what they leave in the
 * content provider and on disk. The tasks covered are manual import of pack folders and zips
 * dropped in the import folder, pack export round trips, and sample import with engine analysis.
 * Each task reports through an ImportListener whose callbacks append to a list or set a flag. The
 * test then blocks in TestData.waitUntil until that condition holds before asserting.
 * exportDeleteAndImportBack chains export, pack deletion and manual import, so the round-trip
 * tests only check the rows rebuilt from the zip.
 */
package com.evlevan.remixlive.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.evlevan.common.utils.FileUtils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Grids;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Pads;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Samples;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Sessions;
import com.evlevan.remixlive.objects.ImportMediaDesc;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.objects.PackWrapperInfo;
import com.evlevan.remixlive.service.RLEngineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImportManagerTest {

	private Context context;
	private ContentResolver resolver;
	/**
	 * Folder that manual import scans; tests drop pack folders and zips here and check that
	 * imported ones are removed from it.
	 */
	private File importDir;
	/**
	 * Grid size read from resources, so expected pad and session counts follow the configured grid
	 * rather than fixed numbers.
	 */
	private int numCols;
	private int numRows;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		TestData.resetImportManager();
		importDir = new File(FileUtils.getApplicationDataDir(context), "Import_pack_here");
		importDir.mkdirs();
		numCols = context.getResources().getInteger(R.integer.numCols);
		numRows = context.getResources().getInteger(R.integer.numRows);
	}

	@Test
	public void manualImportPutsThePackFolderIntoTheDatabase() throws Exception {
		// The drum entries are laid out in order: the null leaves the third pad without a sample,
		// and kick appears twice to check that both pads share one sample row.
		TestData.writePack(new File(importDir, "Beat Kit"), "Beat Kit", numCols, numRows, new String[]{"loop1"}, new String[]{"kick", "snare", null, "kick"});

		List<Object> progress = importManualPacks();

		// Progress arrives as the number of packs found, then the name of each, then a Bundle of
		// counts, then the success flag appended by onTaskFinished.
		assertEquals(1, progress.get(0));
		assertEquals("Beat Kit", progress.get(1));
		assertEquals(1, ((Bundle) progress.get(2)).getInt("numPacksImported"));
		assertEquals(1, ((Bundle) progress.get(2)).getInt("numPackFiles"));
		assertEquals(true, progress.get(3));

		Cursor pack = resolver.query(Packs.CONTENT_URI, null, "name = ?", new String[]{"Beat Kit"}, null);
		assertTrue(pack.moveToFirst());
		long packId = pack.getLong(pack.getColumnIndex("_id"));
		assertEquals(1f, pack.getFloat(pack.getColumnIndex("drumQuantize")), 0);
		pack.close();
		// The session is looked up by grid size, so import must have created it for numCols x
		// numRows.
		Cursor session = resolver.query(Sessions.preferredSessionByPack(packId, numCols, numRows), null, null, null, null);
		assertTrue(session.moveToFirst());
		long sessionId = session.getLong(session.getColumnIndex("_id"));
		session.close();
		// gridType 1 selects the grid that holds the drum entries.
		Cursor drumGrid = resolver.query(Grids.gridsFromSessionUri(sessionId), new String[]{"_id"}, "gridType = 1", null, null);
		assertTrue(drumGrid.moveToFirst());
		// Sorting by rowNo then columnNo returns the pads in grid order, so cursor positions 0 to
		// 3 match the four drum entries.
		Cursor pads = resolver.query(Pads.padsFromGridUri(drumGrid.getLong(0)), new String[]{"sampleTrackId", "playModeId"}, null, null, "rowNo, columnNo");
		drumGrid.close();
		// every position has its pad, empty where the pack lists none
		assertEquals(numCols * numRows, pads.getCount());
		pads.moveToFirst();
		long kickId = pads.getLong(0);
		// 3 is the play mode the test expects on an imported drum pad.
		assertEquals(3, pads.getInt(1));
		pads.moveToPosition(2);
		// A null drum entry yields a pad whose sampleTrackId is -1.
		assertEquals(-1, pads.getLong(0));
		pads.moveToPosition(3);
		// The repeated kick points at the same sample row as the first one.
		assertEquals(kickId, pads.getLong(0));
		pads.close();

		Cursor samples = resolver.query(Samples.CONTENT_URI, new String[]{"filePath"}, null, null, null);
		// Three rows for loop1, kick and snare; the second kick adds none.
		assertEquals(3, samples.getCount());
		while (samples.moveToNext()) {
			File sampleFile = new File(samples.getString(0));
			assertTrue(sampleFile.exists());
			// Sample files are moved to packs/<pack name>/<subfolder>/, two levels above each
			// file.
			assertEquals("Beat Kit", sampleFile.getParentFile().getParentFile().getName());
			assertEquals("packs", sampleFile.getParentFile().getParentFile().getParentFile().getName());
		}
		samples.close();
		// The source folder is consumed once its pack has been imported.
		assertFalse(new File(importDir, "Beat Kit").exists());
	}

	@Test
	public void manualImportReadsZipsAndKeepsTheBrokenPacks() throws Exception {
		// The pack is built in the cache dir and zipped with paths relative to its root, so the
		// zip has no top-level folder.
		File zipped = TestData.writePack(new File(context.getCacheDir(), "Zip Kit"), "Zip Kit", numCols, numRows, new String[]{}, new String[]{"clap"});
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(importDir, "Zip Kit.zip")));
		for (String path : new String[]{"Zip Kit.json", "session.json", "samples/clap.json", "samples/clap.wav"}) {
			zip.putNextEntry(new ZipEntry(path));
			Files.copy(new File(zipped, path).toPath(), zip);
		}
		zip.close();
		// An empty pack json gives a candidate that fails to import.
		File broken = new File(importDir, "Broken");
		broken.mkdirs();
		new FileOutputStream(new File(broken, "Broken.json")).close();
		// A folder with audio but no pack json.
		File noPack = new File(importDir, "No pack");
		TestData.writeWav(new File(noPack, "beat.wav"), 0.1f);

		List<Object> progress = importManualPacks();

		// Three candidates: the zip and both folders.
		assertEquals(3, progress.get(0));
		// One name per candidate precedes the counts Bundle, so with three candidates it sits at
		// index 4 instead of index 2 as in the single-pack test.
		Bundle counts = (Bundle) progress.get(4);
		assertEquals(1, counts.getInt("numPacksImported"));
		assertEquals(3, counts.getInt("numPackFiles"));
		Cursor samples = resolver.query(Samples.CONTENT_URI, new String[]{"filePath"}, "name = 'clap'", null, null);
		assertTrue(samples.moveToFirst());
		assertTrue(new File(samples.getString(0)).exists());
		samples.close();
		// Only the imported zip is removed; the failed candidates stay where they were, and
		// nothing of Broken reaches the packs folder.
		assertFalse(new File(importDir, "Zip Kit.zip").exists());
		assertTrue(new File(broken, "Broken.json").exists());
		assertTrue(new File(noPack, "beat.wav").exists());
		assertFalse(new File(FileUtils.getApplicationDataDir(context), "packs/Broken").exists());
	}

	@Test
	public void anExportedPackImportsBackWithItsPadsAndSamples() throws Exception {
		// The null leaves the middle drum pad empty, so three pads carry samples: loop1, kick and
		// snare.
		long packId = TestData.importPack(context, "Kit", new String[]{"loop1"}, new String[]{"kick", null, "snare"});
		ContentValues cv = new ContentValues();
		cv.put("gain", 0.5f);
		// Only the snare pad gets gain 0.5, so the round trip must carry per-pad settings as well
		// as samples.
		resolver.update(Pads.CONTENT_URI, cv, "sampleTrackId = (SELECT _id FROM sampleTracks WHERE name = 'snare')", null);
		exportDeleteAndImportBack(packId);

		// Ordered by _id, the snare pad is the last of the three rebuilt pads that have a sample,
		// which the assertions below rely on.
		Cursor pads = resolver.query(Pads.CONTENT_URI, new String[]{"gain", "sampleTrackId", "playModeId"}, "sampleTrackId >= 0", null, "_id");
		assertEquals(3, pads.getCount());
		pads.moveToLast();
		assertEquals(0.5f, pads.getFloat(0), 0);
		assertEquals(3, pads.getInt(2));
		Cursor snare = resolver.query(ContentUris.withAppendedId(Samples.CONTENT_URI, pads.getLong(1)), new String[]{"name", "filePath", "keyId", "typeId"}, null, null, null);
		pads.close();
		snare.moveToFirst();
		assertEquals("snare", snare.getString(0));
		assertTrue(new File(snare.getString(1)).exists());
		// keyId and typeId must come back with the values the test expects of the fixture sample,
		// 21 and 2.
		assertEquals(21, snare.getInt(2));
		assertEquals(2, snare.getInt(3));
		snare.close();
	}

	@Test
	public void aSampleFileWithoutExtensionExportsAndImportsBack() throws Exception {
		long packId = TestData.importPack(context, "Kit", new String[]{}, new String[]{"kick"});
		Cursor kick = resolver.query(Samples.CONTENT_URI, new String[]{"_id", "filePath"}, "name = 'kick'", null, null);
		kick.moveToFirst();
		// Strips .wav from the stored path and renames the file to match, so export and import
		// must handle a sample name with no extension.
		File noExtension = new File(kick.getString(1).replace(".wav", ""));
		assertTrue(new File(kick.getString(1)).renameTo(noExtension));
		ContentValues cv = new ContentValues();
		cv.put("filePath", noExtension.getPath());
		resolver.update(ContentUris.withAppendedId(Samples.CONTENT_URI, kick.getLong(0)), cv, null, null);
		kick.close();
		exportDeleteAndImportBack(packId);
		// After re-import only the kick pad has a sample, so the subquery yields a single id.
		Cursor sample = resolver.query(Samples.CONTENT_URI, new String[]{"filePath"}, "_id = (SELECT sampleTrackId FROM samplePads WHERE sampleTrackId >= 0)", null, null);
		assertTrue(sample.moveToFirst());
		assertTrue(new File(sample.getString(0)).exists());
		sample.close();
	}

	@Test
	public void importedSamplesAreAnalysedByTheEngine() throws Exception {
		// Sample import runs with the engine service started; it is stopped once the task has
		// finished.
		ServiceController<RLEngineService> service = TestData.startEngineService(context);
		ImportMediaDesc mediaDesc = new ImportMediaDesc();
		mediaDesc.displayName = "My loop";
		mediaDesc.filePath = TestData.writeWav(new File(context.getCacheDir(), "loop.wav"), 2).getPath();
		ImportMediaDesc missing = new ImportMediaDesc();
		// A path that does not exist, so the second item fails.
		missing.filePath = "/nowhere/missing.wav";
		final List<Object> progress = new ArrayList<>();
		// 120 is passed as the tempo given to the imported samples.
		ImportManager.getInstance(context).launchImportSample(new ArrayList<>(Arrays.asList(mediaDesc, missing)), 120, new ImportManager.ImportListener() {
			@Override
			public void onTaskProgressInfo(Object info) {
				progress.add(info);
			}

			@Override
			public void onTaskFinished(boolean hasSucceeded) {
				progress.add(hasSucceeded);
			}
		});
		// One progress info per item plus the finished flag gives three entries.
		assertTrue(TestData.waitUntil(() -> progress.size() == 3));
		TestData.stopEngineService(service);

		// Both items report progress, but the missing file makes the whole task report failure;
		// only the readable item gets a row. The expected beats here and in the next test equal 2
		// x bpm / 60, with 2 being the length passed to writeWav: 2 x 120 / 60 = 4.
		assertEquals(Arrays.<Object>asList(1, 2, false), progress);
		Cursor sample = resolver.query(Samples.CONTENT_URI, new String[]{"name", "bpm", "beats", "isUser"}, null, null, null);
		assertEquals(1, sample.getCount());
		sample.moveToFirst();
		assertEquals("My loop", sample.getString(0));
		assertEquals(120f, sample.getFloat(1), 0);
		assertEquals(4, sample.getInt(2));
		assertEquals(1, sample.getInt(3));
		sample.close();
	}

	@Test
	public void aSampleImportedForDetectionGetsTheEngineTempoAndItsBeats() throws Exception {
		ServiceController<RLEngineService> service = TestData.startEngineService(context);
		// The engine tempo that the import should adopt.
		RLEngine.instance.setTempo(90, false);
		ImportMediaDesc mediaDesc = new ImportMediaDesc();
		mediaDesc.displayName = "My loop";
		mediaDesc.filePath = TestData.writeWav(new File(context.getCacheDir(), "loop.wav"), 2).getPath();
		// With -1 instead of a tempo, the test expects the sample to take the engine's 90 bpm and
		// beats counted at that tempo: 2 x 90 / 60 = 3.
		boolean imported = TestData.importSamples(context, new ArrayList<>(Arrays.asList(mediaDesc)), -1);
		TestData.stopEngineService(service);

		assertTrue(imported);
		assertEquals(90f, TestData.queryFloat(context, Samples.CONTENT_URI, "bpm"), 0);
		assertEquals(3f, TestData.queryFloat(context, Samples.CONTENT_URI, "beats"), 0);
	}

	/**
	 * Exports the pack, deletes it with its samples, then imports its zip back
	 */
	private void exportDeleteAndImportBack(long packId) throws InterruptedException {
		// PackWrapperInfo is built from the full pack row, so all columns are queried.
		Cursor pack = resolver.query(ContentUris.withAppendedId(Packs.CONTENT_URI, packId), null, null, null, null);
		pack.moveToFirst();
		PackWrapperInfo packInfo = new PackWrapperInfo(pack);
		pack.close();
		// Slot 0 marks that the task finished and slot 1 holds its result; an array lets the
		// anonymous listener write to them.
		final boolean[] exported = {false, false};
		ImportManager.getInstance(context).launchExportPack(new ImportManager.ImportListener() {
			@Override
			public void onTaskProgressInfo(Object info) {
			}

			@Override
			public void onTaskFinished(boolean hasSucceeded) {
				exported[0] = true;
				exported[1] = hasSucceeded;
			}
		}, packInfo);
		// Export runs asynchronously, so the test waits for onTaskFinished before reading the
		// result.
		assertTrue(TestData.waitUntil(() -> exported[0]));
		assertTrue(exported[1]);

		Bundle extras = new Bundle();
		extras.putLong("pack_id", packId);
		// Deleting the samples too makes the import recreate rows and files from the zip instead
		// of finding the old ones.
		extras.putBoolean("delete_samples", true);
		resolver.call(Packs.CONTENT_URI, RLContentProvider.METHOD_DELETE_PACK, null, extras);
		// Export writes Exports/<pack name>.zip; moving it into the import folder makes it a
		// manual-import candidate.
		File zip = new File(FileUtils.getApplicationDataDir(context), "Exports/" + packInfo.name + ".zip");
		assertTrue(zip.renameTo(new File(importDir, packInfo.name + ".zip")));
		// Index 2 holds the counts Bundle when exactly one pack is found.
		assertEquals(1, ((Bundle) importManualPacks().get(2)).getInt("numPacksImported"));
	}

	/**
	 * @return the progress infos then the success of the task
	 */
	private List<Object> importManualPacks() throws InterruptedException {
		final List<Object> progress = new ArrayList<>();
		// finished is set after the success flag is appended, so once waitUntil sees it the list
		// is complete.
		final boolean[] finished = {false};
		ImportManager.getInstance(context).launchImportManualPacks(new ImportManager.ImportListener() {
			@Override
			public void onTaskProgressInfo(Object info) {
				progress.add(info);
			}

			@Override
			public void onTaskFinished(boolean hasSucceeded) {
				progress.add(hasSucceeded);
				finished[0] = true;
			}
		});
		assertTrue(TestData.waitUntil(() -> finished[0]));
		return progress;
	}
}
