/*
 * Runs the app's long pack work on one background thread and reports back on the main thread, as a
 * process-wide singleton. Every task (store download imports, content provider pack calls, manual
 * imports, exports and sample imports) goes through the single-thread executor, so tasks run one
 * at a time in the order they were submitted. Store downloads are recorded by id with
 * putNewDownload; when DownloadManager broadcasts a completion, the receiver looks up the sku,
 * unzips and imports the pack on the executor, then drops the id and notifies the download
 * listener on the main thread. Imports end in the content provider's import call on an unpacked
 * folder. Exports walk sessions, tracks, grids and pads through provider queries into JSON zip
 * entries, collecting the samples to write last.
 */
package com.evlevan.remixlive.database;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.support.v4.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.common.utils.KeyUtils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Grids;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Pads;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Samples;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Sessions;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Tracks;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.objects.ImportMediaDesc;
import com.evlevan.remixlive.objects.PackWrapperInfo;
import com.evlevan.remixlive.utils.ParamConverterUtils;
import com.evlevan.remixlive.utils.RLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Runs the pack imports, exports and the other long pack operations of the content provider off the UI thread,
 * and imports the packs downloaded from the store
 */
public final class ImportManager {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still build and
     * register one instance.
     */
    private static ImportManager instance;

    /**
     * Holds the application context, so the singleton does not keep any activity alive.
     */
    private final Context context;
    /**
     * Every listener callback is posted through this handler, so listeners always run on the main
     * thread and in posting order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread means two tasks never write pack folders or call the provider at the same
     * time; a long export delays a download import queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps DownloadManager ids to the sku of the pack being downloaded. An id is removed only on
     * the main thread after its import attempt, and completion broadcasts for ids not in here are
     * ignored.
     */
    private final LongSparseArray<String> packDownloads = new LongSparseArray<>();
    /**
     * A single listener: setting another replaces it, and null means nobody is told when a
     * download is done.
     */
    private DownloadListener downloadListener;

    /**
     * Callers must pass a non-null listener to the tasks that take one, as the posted callbacks
     * call it without a check.
     */
    public interface ImportListener {
        /**
         * @param info progress of the task, on the UI thread
         */
        void onTaskProgressInfo(Object info);

        /**
         * Posted exactly once at the end of each task, after all its progress posts, which share
         * the same handler and so arrive first.
         */
        void onTaskFinished(boolean hasSucceeded);
    }

    public interface DownloadListener {
        /**
         * success is false when the download did not complete successfully, or when unzipping or
         * the provider import failed.
         */
        void onDownloadDone(long downloadId, String sku, boolean success);
    }

    /**
     * Whatever context is passed, only its application context is kept, and only on the first
     * call.
     */
    public static synchronized ImportManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImportManager(context.getApplicationContext());
        }
        return instance;
    }

    private ImportManager(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 a receiver registered at runtime must state whether it is exported; it is
        // exported here so the system DownloadManager's broadcast can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(downloadReceiver, filter);
        }
    }

    //-----------------------------------------------------------------DOWNLOADS
    public void putNewDownload(long downloadId, String sku) {
        // A second put with the same id replaces the sku; the same sku may be stored under several
        // ids.
        packDownloads.put(downloadId, sku);
    }

    /**
     * @return the id of the ongoing download of this sku, -1 when there is none
     */
    public long getDownloadIDFromSku(String sku) {
        // Linear scan of the values; LongSparseArray keeps keys sorted, so if a sku appears under
        // several ids the smallest id is returned. TextUtils.equals also treats two nulls as
        // equal.
        for (int i = 0; i < packDownloads.size(); i++) {
            if (TextUtils.equals(packDownloads.valueAt(i), sku)) {
                return packDownloads.keyAt(i);
            }
        }
        return -1;
    }

    public LongSparseArray<String> getCopyPackDownloadsArray() {
        // Returns a snapshot, so later puts and removals do not change what the caller iterates.
        return packDownloads.clone();
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * DownloadManager sends this broadcast for every download in the system, including ones not
     * started here; the sku lookup filters those out.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which is looked up like any other id.
            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            final String sku = packDownloads.get(downloadId);
            if (sku != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The unzip and provider import block, so they run on the executor rather
                        // than in onReceive.
                        final boolean success = importDownload(downloadId, sku);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Removal waits for the import, so getDownloadIDFromSku keeps
                                // reporting the download as ongoing until the pack is really
                                // installed.
                                packDownloads.remove(downloadId);
                                if (downloadListener != null) {
                                    downloadListener.onDownloadDone(downloadId, sku, success);
                                }
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Finds the downloaded file through DownloadManager, unzips it into the packs folder and
     * imports it with the sku as product id. For example, a local URI ending in MyPack.zip is
     * unpacked into the packs folder's MyPack subfolder.
     */
    private boolean importDownload(long downloadId, String sku) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        String localUri = null;
        if (cursor != null) {
            // Only a successful download yields a local URI; a failed, pending or unknown id
            // leaves localUri null and the method returns false.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            }
            cursor.close();
        }
        if (localUri == null) {
            return false;
        }
        // The local URI is a file URI here, so its path is the path of the zip on disk.
        File zipFile = new File(Uri.parse(localUri).getPath());
        // The zip is no directory, so the folder takes the file name minus its last extension:
        // "drums.v2.zip" gives "drums.v2".
        File packFolder = new File(RLEngine.getPacksDirFile(context), baseName(zipFile));
        // a pack downloaded again is unzipped over its folder, which stays
        boolean newPackFolder = !packFolder.exists();
        try {
            unzip(zipFile, packFolder);
            // The zip is removed once unpacked whatever the import result; the unpacked folder is
            // left in place even when the import returns false.
            zipFile.delete();
            return importPackFolder(packFolder, sku);
        } catch (IOException e) {
            e.printStackTrace();
            zipFile.delete();
            // Only a folder this attempt created is removed; a pack folder that existed before
            // keeps whatever was written into it.
            if (newPackFolder) {
                deleteRecursively(packFolder);
            }
            return false;
        }
    }

    //-----------------------------------------------------------------PACK OPERATIONS
    public void launchResetPack(long packId, String resetFile) {
        // These launch methods return at once; the provider's result is only checked for logging,
        // and callers receive nothing back.
        Bundle extras = new Bundle();
        extras.putLong("pack_id", packId);
        extras.putString("reset_file", resetFile);
        launchProviderCall(RLContentProvider.METHOD_RESET_PACK, extras, "Cannot reset pack : " + packId);
    }

    public void launchRemovePack(long packId, boolean deleteSamples) {
        Bundle extras = new Bundle();
        extras.putLong("pack_id", packId);
        extras.putBoolean("delete_samples", deleteSamples);
        launchProviderCall(RLContentProvider.METHOD_DELETE_PACK, extras, "Cannot delete pack : " + packId);
    }

    public void launchDuplicatePack(long packId, String packName) {
        Bundle extras = new Bundle();
        extras.putLong("pack_id", packId);
        launchProviderCall(RLContentProvider.METHOD_DUPLICATE_PACK, extras, "Cannot duplicate pack : " + packName);
    }

    public void launchAddNewPack() {
        Bundle extras = new Bundle();
        // The grid size comes from resources, so the new pack gets the app's default row and
        // column counts.
        extras.putInt("numRows", context.getResources().getInteger(R.integer.numRows));
        extras.putInt("numCols", context.getResources().getInteger(R.integer.numCols));
        launchProviderCall(RLContentProvider.METHOD_ADD_NEW_PACK, extras, "Cannot add a new pack");
    }

    /**
     * Runs the named provider method on the executor, keeping its order with the other tasks. A
     * null result or a false "success" only logs errorLog to Crashlytics.
     */
    private void launchProviderCall(final String method, final Bundle extras, final String errorLog) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bundle result = context.getContentResolver().call(Packs.CONTENT_URI, method, null, extras);
                if (result == null || !result.getBoolean("success")) {
                    Crashlytics.log(errorLog);
                }
            }
        });
    }

    /**
     * Imports each pack folder or pack zip file found in the public import folder, then removes it from there.
     * Progress: the number of packs found (Integer), the name of the pack importing (String),
     * then a Bundle with numPacksImported and numPackFiles
     */
    public void launchImportManualPacks(final ImportListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String importDirPath = RLEngine.getPublicImportDir(context);
                File packsDir = RLEngine.getPacksDirFile(context);
                // Without an import folder or packs folder there is nothing to do: the task ends
                // with false and posts no progress.
                if (TextUtils.isEmpty(importDirPath) || packsDir == null) {
                    postFinished(listener, false);
                    return;
                }
                ArrayList<File> packFiles = new ArrayList<>();
                // Only top-level entries are looked at: directories and files ending in ".zip" in
                // any letter case; anything else stays untouched.
                for (File file : new File(importDirPath).listFiles()) {
                    if (file.isDirectory() || file.getName().toLowerCase().endsWith(".zip")) {
                        packFiles.add(file);
                    }
                }
                // The first progress is the number of packs found as an Integer, posted even when
                // it is zero.
                postProgress(listener, packFiles.size());
                int numPacksImported = 0;
                for (File packFile : packFiles) {
                    // A folder keeps its name and a zip loses its extension, so a "Beat" folder
                    // and a "Beat.zip" file both target the same pack folder and the later one
                    // replaces the earlier.
                    String packName = baseName(packFile);
                    postProgress(listener, packName);
                    File packFolder = new File(packsDir, packName);
                    try {
                        // Clearing the target first makes a re-import replace an installed pack's
                        // files rather than merge with them.
                        deleteRecursively(packFolder);
                        if (packFile.isDirectory()) {
                            copyRecursively(packFile, packFolder);
                        } else {
                            unzip(packFile, packFolder);
                        }
                        // Manual packs have no store sku, so the product id is null.
                        if (importPackFolder(packFolder, null)) {
                            numPacksImported++;
                            // The source is removed only after a successful import, so failed
                            // packs stay in the import folder to be tried again.
                            deleteRecursively(packFile);
                        } else {
                            deleteRecursively(packFolder);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Drops a partial copy or unzip so no half-written pack folder remains.
                        deleteRecursively(packFolder);
                    }
                }
                // For example, 3 packs found and 2 imported gives numPacksImported 2 and
                // numPackFiles 3; with none found this Bundle is not posted.
                if (!packFiles.isEmpty()) {
                    Bundle numPackInfo = new Bundle();
                    numPackInfo.putInt("numPacksImported", numPacksImported);
                    numPackInfo.putInt("numPackFiles", packFiles.size());
                    postProgress(listener, numPackInfo);
                }
                // Reports true even when some or all packs failed; the counts in the Bundle are
                // the only sign of that.
                postFinished(listener, true);
            }
        });
    }

    /**
     * Writes the pack (its json, its sessions' json, its samples and their json) into a zip file of the public
     * export folder, in the form the manual import reads
     */
    public void launchExportPack(final ImportListener listener, final PackWrapperInfo packInfo) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String exportDir = RLEngine.getPublicExportDir(context);
                boolean success = false;
                if (!TextUtils.isEmpty(exportDir)) {
                    // The zip is named after the pack; a file already there with that name is
                    // overwritten by the FileOutputStream.
                    File zipFile = new File(exportDir, packInfo.name + ".zip");
                    try {
                        exportPack(packInfo, zipFile);
                        success = true;
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        // A half-written zip is removed, so a failed export leaves no file behind.
                        zipFile.delete();
                    }
                }
                // false when there is no export folder or the export threw.
                postFinished(listener, success);
            }
        });
    }

    /**
     * Adds audio files to the user samples, their beats and bpm analysed by the engine.
     * Progress: the index (from 1) of the sample importing (Integer)
     *
     * @param bpm the bpm of the samples, -1 to detect it
     */
    public void launchImportSample(final ArrayList<ImportMediaDesc> importMediaDescs, final int bpm, final ImportListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                for (int i = 0; i < importMediaDescs.size(); i++) {
                    // Progress counts from 1: the second sample posts 2.
                    postProgress(listener, i + 1);
                    ImportMediaDesc mediaDesc = importMediaDescs.get(i);
                    // Filled by the engine; the slots are read through the players'
                    // ANALYSIS_RESULT_* indexes.
                    float[] results = new float[4];
                    // A sample the engine cannot analyse is skipped and turns the final result
                    // false, but the remaining samples are still imported.
                    if (!RLEngine.instance.players.analyseSample(mediaDesc.filePath, bpm, results)) {
                        success = false;
                        continue;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("name", mediaDesc.displayName);
                    cv.put("filePath", mediaDesc.filePath);
                    cv.put("bpm", results[RLEngine.instance.players.ANALYSIS_RESULT_BPM]);
                    // The beat count is stored as an int, truncating the float result.
                    cv.put("beats", (int) results[RLEngine.instance.players.ANALYSIS_RESULT_BEATS]);
                    cv.put("duration", results[RLEngine.instance.players.ANALYSIS_RESULT_DURATION]);
                    cv.put("isUser", true);
                    context.getContentResolver().insert(Samples.CONTENT_URI, cv);
                }
                postFinished(listener, success);
            }
        });
    }

    //-----------------------------------------------------------------PRIVATE METHODS
    private boolean importPackFolder(File packFolder, String productId) {
        // Asks the provider to import an already unpacked folder, passed under the "unzipFile"
        // key; productId is the store sku for downloads and null for manual imports. A null result
        // counts as failure.
        Bundle extras = new Bundle();
        extras.putString("unzipFile", packFolder.getPath());
        extras.putString("productId", productId);
        Bundle result = context.getContentResolver().call(Packs.CONTENT_URI, RLContentProvider.METHOD_IMPORT_ZIP, null, extras);
        return result != null && result.getBoolean("success");
    }

    /**
     * Zip layout: one session_<id>.json per session, a <pack name>.json listing them, and for each
     * sample used samples/<name> with samples/<base name>.json. sampleNames is filled while the
     * sessions are exported, so each sample is written once, after them, however many pads use it.
     */
    private void exportPack(PackWrapperInfo packInfo, File zipFile) throws IOException, JSONException {
        Map<Long, String> sampleNames = new HashMap<>();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            JSONObject packObject = new JSONObject();
            packObject.put("name", packInfo.name);
            // Descriptive fields the pack JSON carries are written empty, as the pack table is not
            // read for them here.
            packObject.put("short_description", "");
            packObject.put("long_description", "");
            packObject.put("copyright", "");
            packObject.put("about_this_bank_url", "");
            packObject.put("audio_preview_url", "");
            // Stored as the standard key text converted from the key index, not as the index.
            packObject.put("key", KeyUtils.getStandardKeyFromIndex(packInfo.keyId));
            packObject.put("bpm", packInfo.bpm);
            packObject.put("quantize", packInfo.quantize);
            packObject.put("drumQuantize", packInfo.drumQuantize);
            packObject.put("user", 1);
            packObject.put("productId", packInfo.productId);
            JSONArray sessionFiles = new JSONArray();
            Cursor sessionCursor = context.getContentResolver().query(Sessions.sessionsByPack(packInfo.packId), null, null, null, null);
            try {
                while (sessionCursor.moveToNext()) {
                    // Named after the session row id, e.g. "session_12.json", and the same name
                    // goes into the pack's sessions array so the two match.
                    String sessionFileName = "session_" + sessionCursor.getLong(sessionCursor.getColumnIndex("_id")) + ".json";
                    sessionFiles.put(sessionFileName);
                    JSONObject sessionObject = exportSession(sessionCursor, sampleNames);
                    writeZipEntry(zip, sessionFileName, sessionObject.toString().getBytes("UTF-8"));
                }
            } finally {
                sessionCursor.close();
            }
            packObject.put("sessions", sessionFiles);
            // Written after the loop because only then is the sessions array complete.
            writeZipEntry(zip, packInfo.name + ".json", packObject.toString().getBytes("UTF-8"));
            // HashMap order, so sample entries appear in no set order.
            for (Map.Entry<Long, String> sample : sampleNames.entrySet()) {
                exportSample(zip, sample.getKey(), sample.getValue());
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Builds one session's JSON from three levels of provider queries: its tracks, its grids and
     * each grid's pads. Pads add any sample they use to sampleNames.
     */
    private JSONObject exportSession(Cursor sessionCursor, Map<Long, String> sampleNames) throws JSONException {
        long sessionId = sessionCursor.getLong(sessionCursor.getColumnIndex("_id"));
        JSONObject sessionObject = new JSONObject();
        sessionObject.put("row_number", sessionCursor.getInt(sessionCursor.getColumnIndex("rowCount")));
        sessionObject.put("column_number", sessionCursor.getInt(sessionCursor.getColumnIndex("columnCount")));
        putEffect(sessionObject, sessionCursor);

        JSONArray tracks = new JSONArray();
        // Tracks are sorted by column number so the tracks array follows the columns.
        Cursor trackCursor = context.getContentResolver().query(Tracks.tracksFromSessionUri(sessionId), null, null, null, "columnNo");
        try {
            while (trackCursor.moveToNext()) {
                JSONObject trackObject = new JSONObject();
                trackObject.put("col", trackCursor.getInt(trackCursor.getColumnIndex("columnNo")));
                trackObject.put("level", trackCursor.getDouble(trackCursor.getColumnIndex("level")));
                trackObject.put("filter", trackCursor.getDouble(trackCursor.getColumnIndex("filter")));
                putEffect(trackObject, trackCursor);
                tracks.put(trackObject);
            }
        } finally {
            trackCursor.close();
        }
        sessionObject.put("tracks", tracks);

        JSONArray grids = new JSONArray();
        Cursor gridCursor = context.getContentResolver().query(Grids.gridsFromSessionUri(sessionId), null, null, null, null);
        try {
            while (gridCursor.moveToNext()) {
                JSONObject gridObject = new JSONObject();
                gridObject.put("grid_type", gridCursor.getInt(gridCursor.getColumnIndex("gridType")));
                JSONArray pads = new JSONArray();
                // Each grid runs its own pad query, so a session with n grids makes n pad queries.
                Cursor padCursor = context.getContentResolver().query(Pads.padsFromGridUri(gridCursor.getLong(gridCursor.getColumnIndex("_id"))), null, null, null, null);
                try {
                    while (padCursor.moveToNext()) {
                        pads.put(exportPad(padCursor, sampleNames));
                    }
                } finally {
                    padCursor.close();
                }
                gridObject.put("pads", pads);
                grids.put(gridObject);
            }
        } finally {
            gridCursor.close();
        }
        sessionObject.put("grids", grids);
        return sessionObject;
    }

    /**
     * Renames columns on the way out: rowNo becomes "line", playModeId "playMode" and shockGroup
     * "chokeGroup". sampleName is "" when the sample id is negative or its row is not found.
     */
    private JSONObject exportPad(Cursor padCursor, Map<Long, String> sampleNames) throws JSONException {
        JSONObject padObject = new JSONObject();
        padObject.put("col", padCursor.getInt(padCursor.getColumnIndex("columnNo")));
        padObject.put("line", padCursor.getInt(padCursor.getColumnIndex("rowNo")));
        padObject.put("mixerChannel", padCursor.getInt(padCursor.getColumnIndex("mixerChannel")));
        padObject.put("gain", padCursor.getDouble(padCursor.getColumnIndex("gain")));
        padObject.put("pan", padCursor.getDouble(padCursor.getColumnIndex("pan")));
        padObject.put("pitch", padCursor.getInt(padCursor.getColumnIndex("pitch")));
        padObject.put("playMode", padCursor.getInt(padCursor.getColumnIndex("playModeId")));
        padObject.put("quantize", padCursor.getDouble(padCursor.getColumnIndex("quantize")));
        padObject.put("reverse", padCursor.getInt(padCursor.getColumnIndex("reverse")));
        padObject.put("repeat", padCursor.getDouble(padCursor.getColumnIndex("repeat")));
        padObject.put("chokeGroup", padCursor.getInt(padCursor.getColumnIndex("shockGroup")));
        padObject.put("linkGroup", padCursor.getInt(padCursor.getColumnIndex("linkGroup")));
        padObject.put("linkLauncher", padCursor.getInt(padCursor.getColumnIndex("linkLauncher")));
        long sampleId = padCursor.getLong(padCursor.getColumnIndex("sampleTrackId"));
        String sampleName = "";
        if (sampleId >= 0) {
            sampleName = sampleNames.get(sampleId);
            if (sampleName == null) {
                // Only the first pad using a sample queries its file path; later pads reuse the
                // cached name.
                Cursor sampleCursor = context.getContentResolver().query(ContentUris.withAppendedId(Samples.CONTENT_URI, sampleId), new String[]{"filePath"}, null, null, null);
                if (sampleCursor.moveToFirst()) {
                    String fileName = sampleCursor.getString(0);
                    // lastIndexOf gives -1 when there is no '/', so adding 1 keeps the whole
                    // string.
                    fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                    // The prefix counts the samples already named, keeping zip names distinct when
                    // two samples share a file name: the first "kick.wav" becomes "0_kick.wav",
                    // another "kick.wav" "1_kick.wav".
                    sampleName = sampleNames.size() + "_" + fileName;
                    sampleNames.put(sampleId, sampleName);
                } else {
                    // A missing row is not cached, so each pad pointing at it queries again.
                    sampleName = "";
                }
                sampleCursor.close();
            }
        }
        padObject.put("sampleName", sampleName);
        return padObject;
    }

    /**
     * Writes one sample's JSON and its audio into the zip; a sample whose row is gone is skipped
     * silently.
     */
    private void exportSample(ZipOutputStream zip, long sampleId, String sampleName) throws IOException, JSONException {
        Cursor sampleCursor = context.getContentResolver().query(ContentUris.withAppendedId(Samples.CONTENT_URI, sampleId), null, null, null, null);
        try {
            if (!sampleCursor.moveToFirst()) {
                return;
            }
            String filePath = sampleCursor.getString(sampleCursor.getColumnIndex("filePath"));
            // A path prefixed "OBB:" lives in the expansion file and is first copied out to a real
            // file; if that copy fails the IOException aborts the whole export.
            if (filePath.startsWith("OBB:")) {
                filePath = RLUtils.copyOBBFileToSD(filePath, context);
                if (filePath == null) {
                    throw new IOException("Cannot copy the sample out of the expansion file : " + sampleName);
                }
            }
            JSONObject sampleObject = new JSONObject();
            sampleObject.put("displayName", sampleCursor.getString(sampleCursor.getColumnIndex("name")));
            sampleObject.put("duration", sampleCursor.getDouble(sampleCursor.getColumnIndex("duration")));
            sampleObject.put("bpm", sampleCursor.getDouble(sampleCursor.getColumnIndex("bpm")));
            sampleObject.put("beats", sampleCursor.getInt(sampleCursor.getColumnIndex("beats")));
            sampleObject.put("mediaTypeId", sampleCursor.getInt(sampleCursor.getColumnIndex("mediaTypeId")));
            sampleObject.put("user", sampleCursor.getInt(sampleCursor.getColumnIndex("isUser")) != 0);
            // The type id and key index are converted to their string forms for the file.
            sampleObject.put("type", ParamConverterUtils.getStringFromTypeId(sampleCursor.getInt(sampleCursor.getColumnIndex("typeId"))));
            sampleObject.put("instrumentId", sampleCursor.getInt(sampleCursor.getColumnIndex("instrumentId")));
            sampleObject.put("key", KeyUtils.getStandardKeyFromIndex(sampleCursor.getInt(sampleCursor.getColumnIndex("keyId"))));
            for (String column : new String[]{"start", "end", "attack", "decay", "sustain"}) {
                sampleObject.put(column, sampleCursor.getDouble(sampleCursor.getColumnIndex(column)));
            }
            // The "release" column goes out under the key "releas".
            sampleObject.put("releas", sampleCursor.getDouble(sampleCursor.getColumnIndex("release")));

            // The JSON is named from the zip name minus its extension: "0_kick.wav" gives
            // samples/0_kick.json.
            String jsonName = baseName(sampleName) + ".json";
            writeZipEntry(zip, "samples/" + jsonName, sampleObject.toString().getBytes("UTF-8"));
            // The entry is opened by hand rather than through writeZipEntry so the audio is
            // streamed in chunks instead of being read whole into memory.
            zip.putNextEntry(new ZipEntry("samples/" + sampleName));
            InputStream in = new FileInputStream(filePath);
            try {
                writeStream(in, zip);
            } finally {
                in.close();
            }
            zip.closeEntry();
        } finally {
            sampleCursor.close();
        }
    }

    /**
     * effectId is used as the ordinal of RLEngine.Fx_Type and the constant's name is written; the
     * lock flag is written as a boolean from a non-zero int.
     */
    private static void putEffect(JSONObject object, Cursor cursor) throws JSONException {
        object.put("effect_name", RLEngine.Fx_Type.values()[cursor.getInt(cursor.getColumnIndex("effectId"))].name());
        object.put("effect_x", cursor.getDouble(cursor.getColumnIndex("effectXParam")));
        object.put("effect_y", cursor.getDouble(cursor.getColumnIndex("effectYParam")));
        object.put("effect_lock", cursor.getInt(cursor.getColumnIndex("effectLockParam")) != 0);
    }

    /**
     * Writes a whole in-memory entry: open, write, close, so the next putNextEntry starts cleanly.
     */
    private static void writeZipEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * Each entry's canonical path must lie under the destination or the whole unzip fails. The
     * trailing separator keeps sibling folders out: with destination /packs/Beat, an entry
     * resolving to /packs/Beat2/x does not start with "/packs/Beat/" and is refused. Files
     * extracted before a failure stay; callers clean them up.
     */
    private static void unzip(File zipFile, File destinationDir) throws IOException {
        String destinationPath = destinationDir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destinationDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(destinationPath)) {
                    throw new IOException("Zip entry outside of the pack folder : " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // File entries can come without entries for their folders, so the parent
                    // folders are made first.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // ZipInputStream reads only to the end of the current entry, so this
                        // copies just that entry's bytes.
                        writeStream(zip, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Copies in 8 KiB chunks until read returns -1 at end of stream; neither stream is closed,
     * that is left to callers.
     */
    private static void writeStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * Mirrors the source tree, making each destination folder before its children are copied into
     * it.
     */
    private static void copyRecursively(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            destination.mkdirs();
            for (File child : source.listFiles()) {
                copyRecursively(child, new File(destination, child.getName()));
            }
        } else {
            FileUtils.copyFile(new FileInputStream(source), new FileOutputStream(destination));
        }
    }

    /**
     * Children are deleted first because a folder can only be deleted once empty. listFiles
     * returns null for a plain file or a missing path, so this works on files and on paths that do
     * not exist; delete results are ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static String baseName(File file) {
        // Folders keep their full name, so a "My.Pack" folder stays "My.Pack"; files and paths
        // that do not exist lose their extension.
        return file.isDirectory() ? file.getName() : baseName(file.getName());
    }

    /**
     * @return the file name without its extension, the whole name when it has none
     */
    static String baseName(String name) {
        // Only the last extension goes: "beat.tar.zip" gives "beat.tar", and ".hidden" gives "" as
        // its dot is at index 0.
        return name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
    }

    private void postProgress(final ImportListener listener, final Object info) {
        // Posting keeps progress in order with the finish callback, which goes through the same
        // handler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTaskProgressInfo(info);
            }
        });
    }

    private void postFinished(final ImportListener listener, final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTaskFinished(success);
            }
        });
    }
}
