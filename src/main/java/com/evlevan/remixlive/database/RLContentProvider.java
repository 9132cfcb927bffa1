/*
 * Exposes the pack database through a content provider. query, insert, update and delete pass a
 * URI through the static matcher and generateQueryParameters to get a table (or join) and a WHERE
 * clause. They then notify observers with the URI plus a query parameter carrying the inserted id
 * or row count. call() runs larger operations: importing packs from an unzipped folder or the APK
 * expansion zip, and creating, duplicating, resetting and deleting packs, each in its own
 * transaction on the helper's writable database. Importing reads pack or session JSON, upserts
 * pack, session, column and grid rows, then inserts pads and their samples. When a helper reports
 * failure, call() leaves its transaction unmarked, so endTransaction discards the work.
 */
package com.evlevan.remixlive.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.common.utils.KeyUtils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.utils.FXUtils;
import com.evlevan.remixlive.utils.ParamConverterUtils;
import com.evlevan.remixlive.utils.RLUtils;
import com.evlevan.remixlive.vending.expansion.zipfile.APKExpansionSupport;
import com.evlevan.remixlive.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every entry point reads rlDBHelper, so onCreate must have run before any query, insert, update,
 * delete, bulkInsert or call.
 */
public final class RLContentProvider extends ContentProvider {

    /**
     * Names accepted by call(); each selects one case of its switch, which reads its own extras
     * keys, and any other name is handed to ContentProvider.call.
     */
    public static final String METHOD_IMPORT_ZIP = "import_zip";
    public static final String METHOD_ADD_NEW_PACK = "add_new_pack";
    public static final String METHOD_IMPORT_FREE_PACKS = "import_free_packs";
    public static final String METHOD_GENERATE_EMPTY_GRID = "generate_empty_grid";
    public static final String METHOD_DUPLICATE_PACK = "duplicate_pack";
    public static final String METHOD_RESET_PACK = "reset_pack";
    public static final String METHOD_DELETE_PACK = "delete_pack";
    /**
     * Authority under which every URI pattern is registered; it is assigned in the first static
     * block, which must stay above the matcher block because static initializers run in source
     * order and addURI reads this field.
     */
    public static String AUTHORITY;

    /**
     * Codes returned by sUriMatcher.match; each by-id code sits next to its collection code so the
     * switch cases in generateQueryParameters can fall through from the first to the second.
     */
    private static final int IDX_PACKS = 1;
    private static final int IDX_PACK_BY_ID = 2;
    private static final int IDX_SAMPLES = 3;
    private static final int IDX_SAMPLE_BY_ID = 4;
    private static final int IDX_SAMPLE_BY_PACK = 5;
    private static final int IDX_PADS = 6;
    private static final int IDX_PAD_BY_ID = 7;
    private static final int IDX_TRACKS = 8;
    private static final int IDX_TRACKS_BY_ID = 9;
    private static final int IDX_SESSION_RECORDINGS = 10;
    private static final int IDX_SESSION_RECORDINGS_BY_ID = 11;
    private static final int IDX_AUTHORS = 12;
    private static final int IDX_GRIDS = 13;
    private static final int IDX_GRID_BY_ID = 14;
    private static final int IDX_SESSIONS = 15;
    private static final int IDX_SESSION_BY_ID = 16;

    static {
        if ("drum".equals("drum")) {
            AUTHORITY = "com.evlevan.beatsnap.ContentProvider";
        } else {
            AUTHORITY = "com.evlevan.remixlive.ContentProvider";
        }
    }

    /**
     * Maps paths under AUTHORITY to the IDX codes; '#' matches only a numeric segment, so a path
     * such as samplePacks/abc yields NO_MATCH and every CRUD method treats it as unknown.
     */
    private static final UriMatcher sUriMatcher;

    static {
        // Passing NO_MATCH as the root code makes match return -1 for any URI that fits none of
        // the patterns below.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "samplePacks", IDX_PACKS);
        sUriMatcher.addURI(AUTHORITY, "samplePacks/#", IDX_PACK_BY_ID);
        sUriMatcher.addURI(AUTHORITY, "sampleTracks", IDX_SAMPLES);
        sUriMatcher.addURI(AUTHORITY, "sampleTracks/#", IDX_SAMPLE_BY_ID);
        sUriMatcher.addURI(AUTHORITY, "samplePacks/#/sampleTracks", IDX_SAMPLE_BY_PACK);
        sUriMatcher.addURI(AUTHORITY, "samplePads", IDX_PADS);
        sUriMatcher.addURI(AUTHORITY, "samplePads/#", IDX_PAD_BY_ID);
        sUriMatcher.addURI(AUTHORITY, "samplePackColumns", IDX_TRACKS);
        sUriMatcher.addURI(AUTHORITY, "samplePackColumns/#", IDX_TRACKS_BY_ID);
        sUriMatcher.addURI(AUTHORITY, "sessionRecordings", IDX_SESSION_RECORDINGS);
        sUriMatcher.addURI(AUTHORITY, "sessionRecordings/#", IDX_SESSION_RECORDINGS_BY_ID);
        sUriMatcher.addURI(AUTHORITY, "authors", IDX_AUTHORS);
        sUriMatcher.addURI(AUTHORITY, "sampleGrids", IDX_GRIDS);
        sUriMatcher.addURI(AUTHORITY, "sampleGrids/#", IDX_GRID_BY_ID);
        sUriMatcher.addURI(AUTHORITY, "sampleSessions", IDX_SESSIONS);
        sUriMatcher.addURI(AUTHORITY, "sampleSessions/#", IDX_SESSION_BY_ID);
    }

    /**
     * Created in onCreate and shared by all entry points; every operation asks it for a readable
     * or writable database.
     */
    private RemixLiveDatabaseHelper rlDBHelper;

    public RLContentProvider() {
    }

    /**
     * Appends one argument after the caller's selection args and returns a new array; a null
     * userArgs yields a one-element array. Example: combine({"a"}, "42") gives {"a","42"}, so the
     * appended value binds to the last '?' of the WHERE string, which is why the built clause is
     * always placed after the user's selection.
     */
    public static String[] combine(String[] userArgs, String in) {
        String[] out = new String[userArgs != null ? userArgs.length + 1 : 1];
        if (userArgs != null) {
            System.arraycopy(userArgs, 0, out, 0, userArgs.length);
        }
        out[out.length - 1] = in;
        return out;
    }

    /**
     * Turns a matched URI into a table expression, a WHERE clause and its bind args, or returns
     * null for an unmatched URI so callers return null or 0. A by-id case sets "_id =?" plus the
     * id arg, then falls through into its collection case, which names the table and adds optional
     * query-parameter filters. Example: sampleTracks/42 with selection "name=?" and args {"x"}
     * gives where "(name=?) AND (_id =?)" and args {"x","42"}.
     */
    private QueryParameters generateQueryParameters(Uri uri, String userSelection, String[] selectionArgs) {
        QueryParameters queryParameters = new QueryParameters();
        String selection = null;
        // Starts from the caller's args; each built clause appends its own value to this array in
        // the same order its '?' appears in the clause.
        queryParameters.whereArgs = selectionArgs;
        switch (sUriMatcher.match(uri)) {
            case IDX_SAMPLE_BY_ID:
                // No break: control falls through into the collection case to set the table while
                // keeping this id clause and argument.
                selection = "_id =?";
                queryParameters.whereArgs = combine(selectionArgs, uri.getLastPathSegment());
            case IDX_SAMPLES:
                queryParameters.table = "sampleTracks";
                break;
            case IDX_SAMPLE_BY_PACK:
                // Samples of a pack are reached through pads, grids and sessions, so the table is
                // a chain of LEFT JOINs from sampleTracks; a sample used by several pads of the
                // pack appears once per pad unless the caller asks for distinct rows.
                String tables = "sampleTracks";
                tables += " LEFT JOIN ";
                tables += "samplePads";
                tables += " ON (";
                tables += "sampleTracks._id";
                tables += " = ";
                tables += "samplePads.sampleTrackId";
                tables += ")";
                tables += " LEFT JOIN ";
                tables += "sampleGrids";
                tables += " ON (";
                tables += "samplePads.sampleGridId";
                tables += " = ";
                tables += "sampleGrids._id";
                tables += ")";
                tables += " LEFT JOIN ";
                tables += "sampleSessions";
                tables += " ON (";
                tables += "sampleGrids.SampleSessionId";
                tables += " = ";
                tables += "sampleSessions._id";
                tables += ")";

                queryParameters.table = tables;
                selection = "sampleSessions.samplePackId =?";
                // Segment 1 is the numeric pack id: samplePacks/7/sampleTracks splits into
                // samplePacks, 7 and sampleTracks.
                queryParameters.whereArgs = combine(selectionArgs, uri.getPathSegments().get(1));
                break;

            case IDX_PAD_BY_ID:
                selection = "_id =?";
                queryParameters.whereArgs = combine(selectionArgs, uri.getLastPathSegment());
            case IDX_PADS:
                queryParameters.table = "samplePads";

                // The optional Grid parameter narrows pads to one grid; with a pad id as well, the
                // clause becomes "_id =? AND sampleGridId =?" and the args end with the id and
                // then the grid id.
                String gridId = uri.getQueryParameter("Grid");
                if (!TextUtils.isEmpty(gridId)) {
                    if (!TextUtils.isEmpty(selection)) {
                        selection += " AND sampleGridId =?";
                    } else {
                        selection = "sampleGridId =? ";
                    }
                    queryParameters.whereArgs = combine(queryParameters.whereArgs, gridId);
                }
                break;
            case IDX_PACK_BY_ID:
                selection = "_id =?";
                queryParameters.whereArgs = combine(selectionArgs, uri.getLastPathSegment());
            case IDX_PACKS:
                queryParameters.table = "samplePacks";
                break;
            case IDX_SESSION_RECORDINGS_BY_ID:
                selection = "_id =? ";
                queryParameters.whereArgs = combine(selectionArgs, uri.getLastPathSegment());
            case IDX_SESSION_RECORDINGS:
                queryParameters.table = "sessionRecordings";
                break;
            case IDX_GRID_BY_ID:
                selection = "_id =?";
                queryParameters.whereArgs = combine(selectionArgs, uri.getLastPathSegment());
            case IDX_GRIDS:
                queryParameters.table = "sampleGrids";
                // The optional Session parameter limits grids to one session and is appended after
                // any grid id, both in the clause and in the args.
                String sessionId = uri.getQueryParameter("Session");
                if (!TextUtils.isEmpty(sessionId)) {
                    if (!TextUtils.isEmpty(selection)) {
                        selection += " AND SampleSessionId =? ";
                    } else {
                        selection = "SampleSessionId =? ";
                    }
                    queryParameters.whereArgs = combine(queryParameters.whereArgs, sessionId);
                }
                break;

            case IDX_SESSION_BY_ID:
                selection = "_id =?";
                queryParameters.whereArgs = combine(selectionArgs, uri.getLastPathSegment());
            case IDX_SESSIONS:
                queryParameters.table = "sampleSessions";
                // numCols and numRows narrow the search only when both are present, and only
                // together with packId; without packId they are ignored. Example:
                // ?packId=3&numCols=4&numRows=6 yields samplePackId, columnCount and rowCount
                // conditions with the args ending 3, 4, 6.
                String packId = uri.getQueryParameter("packId");
                String numCol = uri.getQueryParameter("numCols");
                String numRow = uri.getQueryParameter("numRows");
                boolean shouldSearchForLayout = !TextUtils.isEmpty(numRow) && !TextUtils.isEmpty(numCol) ;
                if (!TextUtils.isEmpty(packId)) {
                    if (!TextUtils.isEmpty(selection)) {
                        selection += " AND samplePackId =? ";
                        if(shouldSearchForLayout) {
                            selection += " AND columnCount =? ";
                            selection += " AND rowCount =? ";
                        }
                    } else {
                        selection = "samplePackId =? ";
                        if(shouldSearchForLayout) {
                            selection += " AND columnCount =? ";
                            selection += " AND rowCount =? ";
                        }
                    }
                    queryParameters.whereArgs = combine(queryParameters.whereArgs, packId);
                    if(shouldSearchForLayout) {
                        queryParameters.whereArgs = combine(queryParameters.whereArgs, numCol);
                        queryParameters.whereArgs = combine(queryParameters.whereArgs, numRow);
                    }
                }
                break;

            case IDX_TRACKS_BY_ID:
                selection = "_id =?";
                queryParameters.whereArgs = combine(selectionArgs, uri.getLastPathSegment());
            case IDX_TRACKS:
                queryParameters.table = "samplePackColumns";
                // Columns of one session are selected with the Session parameter, built the same
                // way as for grids.
                String tracksSessionId = uri.getQueryParameter("Session");
                if (!TextUtils.isEmpty(tracksSessionId)) {
                    if (TextUtils.isEmpty(selection)) {
                        selection = "SampleSessionId =? ";
                    } else {
                        selection += " AND SampleSessionId =? ";
                    }
                    queryParameters.whereArgs = combine(queryParameters.whereArgs, tracksSessionId);
                }
                break;
            // Authors have no by-id pattern, so only the whole table or the caller's own selection
            // can be used.
            case IDX_AUTHORS:
                queryParameters.table = "authors";
                break;
            // Unmatched URI: no table is known, so query returns a null cursor and update and
            // delete report 0 rows.
            default:
                return null;
        }


        // Wrapping the user selection in parentheses keeps an OR inside it from escaping the AND
        // with the built clause.
        if (!TextUtils.isEmpty(userSelection)) {
            if (!TextUtils.isEmpty(selection)) {
                queryParameters.where = "(" + userSelection + ") AND (" + selection + ")";
            } else {
                queryParameters.where = userSelection;
            }
        } else {
            queryParameters.where = selection;
        }

        return queryParameters;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper and reports success; each entry point later asks it for the
        // database it needs.
        rlDBHelper = new RemixLiveDatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = rlDBHelper.getReadableDatabase();

        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        QueryParameters queryParams = generateQueryParameters(uri, selection, selectionArgs);
        if (queryParams != null) {

            // The distinct query parameter turns on SELECT DISTINCT, useful for the joined
            // samples-by-pack table, where a sample repeats once per pad.
            if (TextUtils.equals(uri.getQueryParameter("distinct"), "true")) {
                qb.setDistinct(true);
            }
            // For packs, two virtual column names in the projection are replaced in place by
            // correlated sub-selects, so the caller's projection array is modified; the layout
            // used is the standard row and column counts from resources.
            if (TextUtils.equals(queryParams.table, "samplePacks") && projection != null) {
                final int projectionLength = projection.length;
                int numRows = getContext().getResources().getInteger(R.integer.numRows);
                int numCols = getContext().getResources().getInteger(R.integer.numCols);
                for (int i = 0; i < projectionLength; i++) {
                    if (TextUtils.equals("loop_grid_empty_count", projection[i])) {
                        projection[i] = internalComputeGridCountSubQuery(projection[i], PackController.GRID_LOOP_TYPE, numRows, numCols);
                    }
                    if (TextUtils.equals("drum_grid_empty_count", projection[i])) {
                        projection[i] = internalComputeGridCountSubQuery(projection[i], PackController.GRID_DRUM_TYPE, numRows, numCols);
                    }
                }
            }
            qb.setTables(queryParams.table);
            // groupBy and having are always null here because generateQueryParameters never sets
            // them, and no limit is applied.
            c = qb.query(db, projection, queryParams.where, queryParams.whereArgs, queryParams.groupBy, queryParams.having, sortOrder, null);
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Builds "(SELECT COUNT(*) ...) AS columnName", counting for the outer samplePacks row the
     * pads whose sampleTrackId is not -1, in grids of the given type, in sessions of the given
     * size. The joined pack table is aliased other so that samplePacks._id in the last condition
     * refers to the outer query's row. The numbers are concatenated instead of bound because the
     * bind args given to query belong to the WHERE clause. Example: type 1, 6 rows, 4 columns
     * gives gridType = 1, columnCount = 4, rowCount = 6.
     */
    private String internalComputeGridCountSubQuery(String columnName, int gridType, int numRow, int numCol) {
        String gridCount = "(";
        gridCount += "SELECT COUNT(*) FROM ";
        gridCount += "samplePads LEFT JOIN ";
        gridCount += "sampleGrids ON sampleGrids._id";
        gridCount += " = samplePads.sampleGridId";
        gridCount += " LEFT JOIN ";
        gridCount += "sampleSessions ON sampleSessions._id";
        gridCount += " = sampleGrids.SampleSessionId";
        gridCount += " LEFT JOIN ";
        gridCount += "samplePacks AS other ON other._id";
        gridCount += " = sampleSessions.samplePackId";
        gridCount += " WHERE samplePads.sampleTrackId != -1";
        gridCount += " AND sampleGrids.gridType = " + gridType;
        gridCount += " AND sampleSessions.columnCount = " + numCol;
        gridCount += " AND sampleSessions.rowCount = " + numRow;
        gridCount += " AND other._id = samplePacks._id";
        gridCount += ")";
        gridCount += " AS " + columnName;
        return gridCount;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case IDX_PACKS:
            case IDX_PACK_BY_ID:
                type = "vnd.android.cursor.dir/vnd.evlevan.packs";
                break;
            case IDX_SAMPLES:
            case IDX_SAMPLE_BY_ID:
            case IDX_SAMPLE_BY_PACK:
                type = "vnd.android.cursor.dir/vnd.evlevan.samples";
                break;
            case IDX_PADS:
                type = "vnd.android.cursor.dir/vnd.evlevan.samplePads";
                break;
            case IDX_TRACKS:
                type = "vnd.android.cursor.dir/vnd.evlevan.track";
                break;
            case IDX_SESSION_RECORDINGS:
                type = "vnd.android.cursor.dir/vnd.evlevan.sessionRecordings";
                break;
            case IDX_GRIDS:
            case IDX_GRID_BY_ID:
                type = "vnd.android.cursor.dir/vnd.evlevan.grids";
                break;
        }
        return type;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = rlDBHelper.getWritableDatabase();
        String tableName = null;
        int indexType = sUriMatcher.match(uri);
        Uri uriToNotify = null;
        switch (indexType) {
            case IDX_PACKS:
                tableName = "samplePacks";
                break;
            case IDX_SAMPLES:
                tableName = "sampleTracks";
                break;
            case IDX_PADS:
                tableName = "samplePads";
                break;
            case IDX_TRACKS:
                tableName = "samplePackColumns";
                break;
            case IDX_SESSION_RECORDINGS:
                tableName = "sessionRecordings";
                break;
            case IDX_GRIDS:
                tableName = "sampleGrids";
                break;
        }
        if (tableName == null) {
            return null;
        }
        long id = db.insert(tableName, null, values);
        if (id >= 0) {
            uriToNotify = uri.buildUpon().appendQueryParameter("insertedId", String.valueOf(id)).build();
            uri = ContentUris.withAppendedId(uri, id);
        }
        if (uriToNotify != null) {
            getContext().getContentResolver().notifyChange(uriToNotify, null);
        }
        return uri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = rlDBHelper.getWritableDatabase();
        QueryParameters queryParameters = generateQueryParameters(uri, selection, selectionArgs);

        int rowAffected = 0;
        if (queryParameters != null) {
            rowAffected = db.delete(queryParameters.table, queryParameters.where, queryParameters.whereArgs);

            Uri uriToNotify = uri.buildUpon().appendQueryParameter("deleted", String.valueOf(rowAffected)).build();
            if (sUriMatcher.match(uri) == IDX_SAMPLE_BY_ID) {
                uriToNotify = uriToNotify.buildUpon().appendQueryParameter("sampleId", String.valueOf(ContentUris.parseId(uri))).build();
            }
            getContext().getContentResolver().notifyChange(uriToNotify, null);
        }
        return rowAffected;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = rlDBHelper.getWritableDatabase();
        QueryParameters queryParameters = generateQueryParameters(uri, selection, selectionArgs);

        int rowAffected = 0;
        if (queryParameters != null) {
            rowAffected = db.updateWithOnConflict(queryParameters.table, values, queryParameters.where, queryParameters.whereArgs, SQLiteDatabase.CONFLICT_IGNORE);

            Uri uriToNotify = uri.buildUpon().appendQueryParameter("updated", String.valueOf(rowAffected)).build();
            getContext().getContentResolver().notifyChange(uriToNotify, null);
        }
        return rowAffected;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        SQLiteDatabase db = rlDBHelper.getWritableDatabase();
        int numberInserted = values.length;
        db.beginTransaction();
        try {
            boolean shouldReturn = false;
            int indexType = sUriMatcher.match(uri);
            switch (indexType) {
                case IDX_PADS:
                    // getBooleanQueryParameter reads "false" or "0" as false and any other present
                    // value as true; an absent parameter uses the default false.
                    boolean shouldRetrieveSample = uri.getBooleanQueryParameter("retrieve_sample", false);
                    if (shouldRetrieveSample) {
                        for (ContentValues val : values) {
                            // the sample track id holds the sample file path, resolve it to the sample row id
                            if(val.get("sampleTrackId") != null) {
                                String sampleName = val.getAsString("sampleTrackId");
                                val.remove("sampleTrackId");
                                // Looks the path up in filePath; if no row matches, the key stays
                                // removed and the pad is inserted without a sample id.
                                Cursor sampleCursor = db.query("sampleTracks", new String[]{"_id"}, "filePath = ?", new String[]{sampleName}, null, null, null);
                                if(sampleCursor != null) {
                                    if(sampleCursor.moveToFirst()) {
                                        val.put("sampleTrackId", sampleCursor.getLong(0));
                                    }
                                    sampleCursor.close();
                                }
                            }
                            db.insert("samplePads", null, val);
                        }
                        // Marks the pads as done so the generic loop below does not insert them a
                        // second time.
                        shouldReturn = true;
                    }
                    break;
            }
            if (!shouldReturn) {
                String tableName = null;
                switch (indexType) {
                    case IDX_PACKS:
                    case IDX_PACK_BY_ID:
                        tableName = "samplePacks";
                        break;
                    case IDX_SAMPLES:
                    case IDX_SAMPLE_BY_ID:
                    case IDX_SAMPLE_BY_PACK:
                        tableName = "sampleTracks";
                        break;
                    case IDX_PADS:
                    case IDX_PAD_BY_ID:
                        tableName = "samplePads";
                        break;
                    case IDX_TRACKS:
                        tableName = "samplePackColumns";
                        break;
                    case IDX_SESSION_RECORDINGS:
                    case IDX_SESSION_RECORDINGS_BY_ID:
                        tableName = "sessionRecordings";
                        break;
                    case IDX_GRIDS:
                    case IDX_GRID_BY_ID:
                        tableName = "sampleGrids";
                        break;
                }
                for (ContentValues val : values) {
                    db.insert(tableName, null, val);
                }
            }
            // Reached only when no insert threw; an exception skips it, and endTransaction then
            // rolls back every row of the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }


        return numberInserted;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, String arg, Bundle extras) {

        Bundle outBundle = new Bundle();

        switch (method) {
            case METHOD_IMPORT_ZIP:
                // extras must be non-null and carry unzipFile; a folder that no longer exists
                // returns null before any transaction starts.
                String unzipFilePath = extras.getString("unzipFile");
                assert unzipFilePath != null;
                File unzipFolder = new File(unzipFilePath);
                if (!unzipFolder.exists()) {
                    return null;
                }
                String productId = extras.getString("productId");
                SQLiteDatabase db = rlDBHelper.getWritableDatabase();
                try {
                    // beginTransactionNonExclusive starts the transaction in IMMEDIATE rather than
                    // EXCLUSIVE mode, so other connections may still read while the import writes.
                    db.beginTransactionNonExclusive();
                    boolean transactionSucceed = importJsonPack(unzipFolder, productId, db);
                    if (transactionSucceed) {
                        db.setTransactionSuccessful();
                    } else {
                        // Returning from inside the try still runs the finally block, which ends
                        // the transaction without the success mark, so the partly imported rows
                        // are discarded.
                        return null;
                    }
                } catch (JSONException | IOException e) {
                    // An unreadable file or malformed JSON aborts the whole import the same way,
                    // and nothing reaches the database.
                    e.printStackTrace();
                    return null;
                } finally {
                    db.endTransaction();
                }
                outBundle.putBoolean("success", true);
                break;
            case METHOD_ADD_NEW_PACK:
                int numRows = extras.getInt("numRows");
                int numCols = extras.getInt("numCols");
                // The new name counts existing pack names that start with the localized base: with
                // none it is the base itself, with two it is the base followed by " 2".
                int incName = findIncrementName(getContext().getString(R.string.new_pack), "name");
                String newPackName = incName > 0 ? getContext().getString(R.string.new_pack) + " " + incName : getContext().getString(R.string.new_pack);
                db = rlDBHelper.getWritableDatabase();
                try {
                    db.beginTransactionNonExclusive();
                    if (addNewPack(db, numCols, numRows, newPackName)) {
                        db.setTransactionSuccessful();
                        outBundle.putString("packName", newPackName);
                    } else {
                        return null;
                    }
                } finally {
                    db.endTransaction();
                }
                outBundle.putBoolean("success", true);
                break;
            case METHOD_IMPORT_FREE_PACKS:
                // pack_names are folder prefixes inside the expansion zip; the import may also add
                // packToLoad to outBundle.
                String[] packZipNames = extras.getStringArray("pack_names");
                db = rlDBHelper.getWritableDatabase();
                try {
                    db.beginTransactionNonExclusive();
                    boolean transactionSucceed = importFreePacks(db, packZipNames, outBundle);
                    if (transactionSucceed) {
                        db.setTransactionSuccessful();
                    } else {
                        return null;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    db.endTransaction();
                }
                outBundle.putBoolean("success", true);
                break;
            case METHOD_GENERATE_EMPTY_GRID:
                // This case sets no success key; callers detect failure by the absence of grid_id.
                // sessionInfos supplies the session id and the grid size.
                int gridType = extras.getInt("grid_type");
                SessionWrapperInfo sessionInfos = extras.getParcelable("session_info");
                db = rlDBHelper.getWritableDatabase();
                try {
                    db.beginTransactionNonExclusive();
                    assert sessionInfos != null;
                    long gridID = createEmptyGrid(db, sessionInfos.sessionId, gridType, sessionInfos.numCols, sessionInfos.numRows);

                    if (gridID >= 0) {
                        outBundle.putLong("grid_id", gridID);
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }
                break;
            case METHOD_DUPLICATE_PACK:
                // pack_id is overwritten with the copy's id; on failure the bundle stays empty and
                // the rows copied so far are rolled back.
                long packId = extras.getLong("pack_id");
                db = rlDBHelper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    packId = duplicatePack(db, packId);
                    if (packId >= 0) {
                        db.setTransactionSuccessful();
                        outBundle.putLong("pack_id", packId);
                        outBundle.putBoolean("success", true);
                    }
                } finally {
                    db.endTransaction();
                }
                break;
            case METHOD_RESET_PACK:
                db = rlDBHelper.getWritableDatabase();
                // reset_file is a JSON path on disk, or an OBB:-prefixed path inside the expansion
                // zip; success requires the re-import to land on this same pack id.
                String resetFile = extras.getString("reset_file");
                packId = extras.getLong("pack_id");
                try {
                    db.beginTransaction();
                    if (resetFilePath(packId, resetFile, db)) {
                        db.setTransactionSuccessful();
                        outBundle.putBoolean("success", true);
                    }
                } catch (JSONException | IOException e) {
                    // On a read or parse error no success key is set and the transaction ends
                    // unmarked, leaving the pack as it was.
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                break;
            case METHOD_DELETE_PACK:
                db = rlDBHelper.getWritableDatabase();
                // delete_samples defaults to false, which leaves sample rows and files in place
                // and removes only the pack row.
                boolean shouldDeleteSamples = extras.getBoolean("delete_samples", false);
                packId = extras.getLong("pack_id");
                try {
                    db.beginTransaction();
                    if (deletePack(db, packId, shouldDeleteSamples)) {
                        db.setTransactionSuccessful();
                        outBundle.putBoolean("success", true);
                    }
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                // Unknown method names go to the base class, whose default implementation returns
                // null.
                outBundle = super.call(method, arg, extras);
                break;
        }
        return outBundle;
    }

    /**
     * Returns the id of the first pack whose name equals the given text exactly, or -1 when none
     * matches; importers pass the -1 on to createOrUpdatePackItem, which then inserts instead of
     * updating.
     */
    private long findPackIdWithName(SQLiteDatabase readableDatabase, String name) {
        long currentPackId = -1;
        Cursor packCursor = readableDatabase.query("samplePacks", new String[]{"_id"}, "name = ?", new String[]{name}, null, null, null);
        if (packCursor != null) {
            if (packCursor.moveToFirst()) {
                currentPackId = packCursor.getLong(0);
            }
            packCursor.close();
        }
        return currentPackId;
    }

    /**
     * Counts pack rows whose column value starts with baseName, through LIKE baseName%, and
     * returns the count for use as the numeric suffix of a new name. Matching follows SQLite LIKE,
     * so "Pack", "Pack 1" and "Packet" all count and give 3. A null cursor yields 0.
     */
    private int findIncrementName(String baseName, String column) {
        SQLiteDatabase db = rlDBHelper.getReadableDatabase();
        Cursor searchForName = db.query("samplePacks", new String[]{column}, column + " LIKE ? ", new String[]{baseName + "%"}, null, null, null);
        int incName = 0;
        if (searchForName != null) {
            incName = searchForName.getCount();
            searchForName.close();
        }
        return incName;
    }

    /**
     * Re-imports a pack from its reset file to restore the stored values. For an OBB: path the
     * prefix is stripped, the entry is found in the expansion zip and imported with pack id -1, so
     * internalImportJson finds the pack again by name. A plain path is imported directly into
     * packId, with its folder as the base for images. Returns true only when the import's pack id
     * equals packId, which call() requires before committing.
     */
    private boolean resetFilePath(long packId, String resetFile, SQLiteDatabase db) throws IOException, JSONException {
        File resetFileFile = new File(resetFile);

        Map<String, Long> samplesInserted = new HashMap<>();
        long newPackId;

        if (resetFile.startsWith("OBB:")) {
            String fileInOBB = resetFile.substring(4, resetFile.length());
            File packsDirFile = RLEngine.getPacksDirFile(getContext());
            ZipResourceFile obbFile = APKExpansionSupport.getAPKExpansionZipFile(getContext().getApplicationContext(), APKExpansionSupport.MAIN_VERSION_EXTENSION, APKExpansionSupport.PATCH_VERSION_EXTENSION);
            FileUtils.readJSONFileFromStream(obbFile.getInputStream(fileInOBB));
            ZipResourceFile.ZipEntryRO zipEntryRO = obbFile.getEntriesAt(fileInOBB)[0];
            newPackId = internalImportJson(db, zipEntryRO.mFileName, -1, samplesInserted, obbFile, packsDirFile, null);
        } else {
            newPackId = internalImportJson(db, resetFileFile.getPath(), packId, samplesInserted, null, resetFileFile.getParentFile(), null);
        }

        return newPackId == packId;
    }

    /**
     * Builds a user pack from nothing: a pack row at 120 bpm with quantize 4, one session of the
     * requested size with the delay effect, one column row per column, and a loop grid and a drum
     * grid of empty pads. Example: 4 columns by 6 rows inserts 4 column rows and 2 × 24 = 48 pads.
     * Only the pack and session inserts decide the return value, and a false return makes call()
     * roll back.
     */
    private boolean addNewPack(SQLiteDatabase db, int numCols, int numRows, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("displayName", name);
        cv.put("bpm", 120);
        cv.put("bpmRef", 120);
        cv.put("isUser", true);
        cv.put("quantize", 4f);
        cv.put("productId", RLUtils.generateProductID(name));
        cv.put("version", 1.0);

        long packID = db.insert("samplePacks", null, cv);
        if(packID < 0) {
            return false;
        }

        cv = new ContentValues();
        cv.put("columnCount", numCols);
        cv.put("rowCount", numRows);
        cv.put("effectId", RLEngine.Fx_Type.DELAY.ordinal());
        cv.put("effectXParam", 0f);
        cv.put("effectYParam", 0f);
        cv.put("effectLockParam", false);
        cv.put("samplePackId", packID);

        long sessionId = db.insert("sampleSessions", null, cv);
        if(sessionId < 0) {
            return false;
        }

        for(int i = 0; i < numCols; i++) {
            cv = new ContentValues();
            cv.put("filter", 0f);
            cv.put("effectLockParam", false);
            cv.put("isSolo", false);
            cv.put("columnNo", i);
            cv.put("effectId", RLEngine.Fx_Type.DELAY.ordinal());
            cv.put("effectXParam", 0f);
            cv.put("effectYParam", 0f);
            cv.put("eqBass", 0f);
            cv.put("eqMid", 0f);
            cv.put("eqTreb", 0f);
            cv.put("level", 1f);
            cv.put("SampleSessionId", sessionId);
            db.insert("samplePackColumns", null, cv);
        }

        createEmptyGrid(db, sessionId, PackController.GRID_LOOP_TYPE, numCols, numRows);
        createEmptyGrid(db, sessionId, PackController.GRID_DRUM_TYPE, numCols, numRows);
        getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(RemixLiveDatabaseHelper.Packs.CONTENT_URI,packID), null);
        return true;
    }

    /**
     * Inserts a grid row of the given type for the session, then one empty pad per cell, row by
     * row. Returns the grid id, or -1 with no pads written when the grid insert fails. A 4 × 2
     * grid produces pads (0,0), (1,0), (2,0), (3,0), then (0,1) through (3,1).
     */
    private long createEmptyGrid(SQLiteDatabase db, long sessionId, int gridType, int numCols, int numRows) {
        ContentValues cv;
        cv = new ContentValues();
        cv.put("gridType", gridType);
        cv.put("SampleSessionId", sessionId);

        long currentGridID = db.insert("sampleGrids", null, cv);

        if(currentGridID >= 0) {
            for (int y = 0; y < numRows; y++) {
                for (int x = 0; x < numCols; x++) {
                    generateEmptyPad(db, currentGridID, gridType, x, y);
                }
            }
        }
        return currentGridID;
    }

    /**
     * Copies a pack under a new name and returns the new pack id or -1. Only its sessions with the
     * standard resource layout are copied, together with their grids, pads and columns. The name
     * is the display name plus the count of display names starting with it: copying "Beats" when
     * only "Beats" exists gives "Beats 1". A failed session or grid insert returns -1 so call()
     * rolls back, and a null grid, pad or column cursor is logged and that part skipped. Pads keep
     * their sampleTrackId, so the copy shares sample rows with the source.
     */
    private long duplicatePack(SQLiteDatabase db, long packId) {
        Cursor packCursor;
        packCursor = db.query("samplePacks", null, "_id= ?", new String[]{String.valueOf(packId)}, null, null, null);
        ContentValues cv;
        if(packCursor  != null && packCursor .moveToFirst()) {
            packCursor.moveToFirst();
            cv = new ContentValues();


            // Read only for the crash-log messages written when part of the copy cannot be found
            // or inserted.
            String packName = packCursor.getString(packCursor.getColumnIndex("name"));

            String displayName = packCursor.getString(packCursor.getColumnIndex("displayName"));
            int incName = findIncrementName(displayName, "displayName");
            String newName = displayName+" "+String.valueOf(incName);
            cv.put("displayName", newName);
            cv.put("name", newName);
            cv.put("bpm", packCursor.getFloat(packCursor.getColumnIndex("bpm")));
            cv.put("bpmRef", packCursor.getFloat(packCursor.getColumnIndex("bpmRef")));
            cv.put("quantize", packCursor.getFloat(packCursor.getColumnIndex("quantize")));
            // The copy is always marked as a user pack, whatever the source was.
            cv.put("isUser", 1);
            cv.put("artworkId", packCursor.getString(packCursor.getColumnIndex("artworkId")));
            cv.put("keyId", packCursor.getInt(packCursor.getColumnIndex("keyId")));
            cv.put("version", packCursor.getFloat(packCursor.getColumnIndex("version")));
            cv.put("productId", RLUtils.generateProductID(newName));
            packCursor.close();

            long newPackId = db.insertWithOnConflict("samplePacks", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            if(newPackId >= 0) {
                int numColStandard = getContext().getResources().getInteger(R.integer.numCols);
                int numRowStandard = getContext().getResources().getInteger(R.integer.numRows);
                // Only sessions whose size matches the resource-defined standard are copied;
                // sessions of other sizes stay with the source pack alone.
                Cursor sessionCursor = db.query("sampleSessions", null, "samplePackId = ?  AND columnCount = ? AND rowCount = ?", new String[]{String.valueOf(packId), String.valueOf(numColStandard), String.valueOf(numRowStandard)}, null, null, null);
                if(sessionCursor != null) {
                    while (sessionCursor.moveToNext()) {
                        cv = new ContentValues();
                        long sessionID = sessionCursor.getLong(sessionCursor.getColumnIndex("_id"));
                        cv.put("effectId", sessionCursor.getInt(sessionCursor.getColumnIndex("effectId")));
                        cv.put("effectXParam", sessionCursor.getFloat(sessionCursor.getColumnIndex("effectXParam")));
                        cv.put("effectYParam", sessionCursor.getFloat(sessionCursor.getColumnIndex("effectYParam")));
                        cv.put("effectLockParam", sessionCursor.getInt(sessionCursor.getColumnIndex("effectLockParam")));
                        cv.put("samplePackId", newPackId);
                        final int numRow = sessionCursor.getInt(sessionCursor.getColumnIndex("rowCount"));
                        final int numCol = sessionCursor.getInt(sessionCursor.getColumnIndex("columnCount"));
                        cv.put("rowCount", numRow);
                        cv.put("columnCount", numCol);
                        long newSessionID = db.insertWithOnConflict("sampleSessions", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                        Cursor gridCursor;
                        if(newSessionID >= 0) {
                            // Grids are read through the source session id, while their copies are
                            // attached to the new session id.
                            gridCursor = db.query("sampleGrids", new String[]{"_id", "gridType"}, "SampleSessionId =? ", new String[]{String.valueOf(sessionID)}, null, null, null);
                            if(gridCursor != null) {
                                while (gridCursor.moveToNext()) {
                                    cv = new ContentValues();
                                    cv.put("gridType", gridCursor.getInt(1));
                                    cv.put("SampleSessionId", newSessionID);
                                    long gridID = gridCursor.getLong(0);
                                    long newGridID = db.insertWithOnConflict("sampleGrids", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

                                    if (newGridID >= 0) {
                                        Cursor padCursor = db.query("samplePads", new String[]{
                                                "columnNo",
                                                "rowNo",
                                                "sampleTrackId",
                                                "gain",
                                                "playModeId",
                                                "quantize",
                                                "reverse",
                                                "pan",
                                                "pitch",
                                                "override_attack",
                                                "override_decay",
                                                "override_end",
                                                "override_release",
                                                "override_start",
                                                "override_sustain",
                                                "mixerChannel",
                                                "repeat"
                                        }, "sampleGridId = ?", new String[]{String.valueOf(gridID)}, null, null, null);
                                        if(padCursor == null) {
                                            Crashlytics.log("Cannot Find Pads When duplicating a grid from pack : "+packName);
                                            // Skips this grid's pads but keeps looping over the
                                            // session's remaining grids.
                                            continue;
                                        }
                                        while (padCursor.moveToNext()) {
                                            cv = new ContentValues();
                                            cv.put("sampleGridId", newGridID);
                                            cv.put("columnNo", padCursor.getInt(0));
                                            cv.put("rowNo", padCursor.getInt(1));
                                            cv.put("sampleTrackId", padCursor.getLong(2));
                                            cv.put("gain", padCursor.getFloat(3));
                                            cv.put("playModeId", padCursor.getInt(4));
                                            cv.put("quantize", padCursor.getFloat(5));
                                            cv.put("reverse", padCursor.getInt(6));
                                            cv.put("pan", padCursor.getFloat(7));
                                            cv.put("pitch", padCursor.getFloat(8));
                                            cv.put("override_attack", padCursor.getFloat(9));
                                            cv.put("override_decay", padCursor.getFloat(10));
                                            cv.put("override_end", padCursor.getFloat(11));
                                            cv.put("override_release", padCursor.getFloat(12));
                                            cv.put("override_start", padCursor.getFloat(13));
                                            cv.put("override_sustain", padCursor.getFloat(14));
                                            cv.put("mixerChannel", padCursor.getInt(15));
                                            cv.put("repeat", padCursor.getInt(16));
                                            db.insertWithOnConflict("samplePads", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                                        }
                                        padCursor.close();
                                    } else {
                                        // Failing to insert a grid aborts the whole copy; both
                                        // open cursors are closed before the -1 is returned.
                                        Crashlytics.log("Cannot Insert Grid When duplicating pack : "+packName);
                                        gridCursor.close();
                                        sessionCursor.close();
                                        return -1;
                                    }
                                }
                            } else {
                                Crashlytics.log("Cannot Find Grid When duplicating a session from pack : "+packName);
                                // continue also skips copying the columns of this session and
                                // moves on to the next session.
                                continue;
                            }
                            gridCursor.close();
                            Cursor trackCursor;
                            trackCursor = db.query("samplePackColumns", new String[]{
                                    "columnNo",
                                    "level",
                                    "effectXParam",
                                    "effectYParam",
                                    "effectId",
                                    "eqBass",
                                    "eqMid",
                                    "eqTreb",
                                    "filter",
                                    "effectLockParam"

                            }, "SampleSessionId = ?", new String[]{String.valueOf(sessionID)}, null, null, null);
                            if(trackCursor == null) {
                                Crashlytics.log("Cannot Find Tracks When duplicating a grid from pack : "+packName);
                                continue;
                            }
                            while (trackCursor.moveToNext()) {
                                cv = new ContentValues();
                                cv.put("SampleSessionId", newSessionID);
                                cv.put("columnNo", trackCursor.getInt(0));
                                cv.put("level", trackCursor.getFloat(1));
                                cv.put("effectXParam", trackCursor.getFloat(2));
                                cv.put("effectYParam", trackCursor.getFloat(3));
                                cv.put("effectId", trackCursor.getInt(4));
                                cv.put("eqBass", trackCursor.getFloat(5));
                                cv.put("eqMid", trackCursor.getFloat(6));
                                cv.put("eqTreb", trackCursor.getFloat(7));
                                cv.put("filter", trackCursor.getFloat(8));
                                cv.put("effectLockParam", trackCursor.getInt(9));
                                db.insertWithOnConflict("samplePackColumns", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                            }
                            trackCursor.close();
                        }else {
                            Crashlytics.log("Cannot Insert Session When duplicating pack : "+packName);
                            sessionCursor.close();
                            return -1;
                        }
                    }
                    sessionCursor.close();
                }else {
                    Crashlytics.log("Cannot Find Session When duplicating pack : "+packName);
                    return -1;
                }
                // Observers of the pack URI with the new id are told that the copy exists.
                Uri packUri = ContentUris.withAppendedId(RemixLiveDatabaseHelper.Packs.CONTENT_URI,newPackId);
                getContext().getContentResolver().notifyChange(packUri, null);
            }

            // Also reached when the pack insert was ignored, in which case the returned value is
            // that insert's -1.
            return newPackId;
        }else {
            Crashlytics.log("Try to duplicate a pack not found in DB");
            if(packCursor != null)
                packCursor.close();
        }
        return -1;
    }

    /**
     * Deletes a pack row and, when asked, the samples used only by that pack. The samples come
     * from the joined samplePacks/#/sampleTracks query, read distinctly. For each one, a second
     * distinct query lists the packs whose pads reference it, and a count above 1 means another
     * pack still uses it, so the sample is kept. Any other sample loses its row, loses its file
     * when RLUtils.canDeleteSample allows it, and is announced with deleted and sampleId as in
     * delete(). Returns true when the pack row was deleted.
     */
    private boolean deletePack(SQLiteDatabase db, long packId, boolean deleteSamples) {
        if(deleteSamples) {
            QueryParameters queryParam = generateQueryParameters(RemixLiveDatabaseHelper.Packs.getSamplesByPackUri(packId),null,null);

            if(queryParam == null) {
                return false;
            }

            Cursor sampleSearch = db.query(true, queryParam.table, new String[]{"sampleTracks._id", "filePath"}, queryParam.where, queryParam.whereArgs, queryParam.groupBy, queryParam.having, null, null);
            if(sampleSearch == null) {
                return false;
            }
            while(sampleSearch.moveToNext()) {
                long sampleID = sampleSearch.getLong(0);
                String samplePath = sampleSearch.getString(1);

                String tables = "samplePacks";
                tables += " LEFT JOIN ";
                tables += "sampleSessions";
                tables += " ON (";
                tables += "samplePacks._id";
                tables += " = ";
                tables += "sampleSessions.samplePackId";
                tables += ")";
                tables += " LEFT JOIN ";
                tables += "sampleGrids";
                tables += " ON (";
                tables += "sampleSessions._id";
                tables += " = ";
                tables += "sampleGrids.SampleSessionId";
                tables += ")";
                tables += " LEFT JOIN ";
                tables += "samplePads";
                tables += " ON (";
                tables += "sampleGrids._id";
                tables += " = ";
                tables += "samplePads.sampleGridId";
                tables += ")";

                // Distinct on samplePacks._id gives one row per pack using the sample; since the
                // sample was found through this pack's pads, a count of 1 means this pack alone.
                Cursor c = db.query(true, tables, new String[]{"samplePacks._id"}, "samplePads.sampleTrackId = ?", new String[]{String.valueOf(sampleID)}, null, null, null, null);
                boolean canDelete = true;
                if (c != null) {
                    if (c.getCount() > 1) { // mean this sample his in use in a different pack than the one we delete
                        canDelete = false;
                    }
                    c.close();
                }
                if(canDelete){
                    int rowDeleted = db.delete("sampleTracks", "_id = ?", new String[]{String.valueOf(sampleID)});
                    if(RLUtils.canDeleteSample(getContext(), samplePath)) {
                        File sampleFile = new File(samplePath);
                        sampleFile.delete();
                    }
                    Uri sampleUri = RemixLiveDatabaseHelper.Samples.CONTENT_URI.buildUpon().appendQueryParameter("deleted", String.valueOf(rowDeleted)).build();
                    sampleUri = sampleUri.buildUpon().appendQueryParameter("sampleId", String.valueOf(sampleID)).build();
                    getContext().getContentResolver().notifyChange(sampleUri, null);
                }

            }
            sampleSearch.close();
        }

        // The pack row is deleted whether or not any samples were removed; the notified URI
        // carries the row count, not the pack id.
        int packRowDeleted = db.delete("samplePacks", "_id = ?", new String[]{String.valueOf(packId)});
        Uri packUri = RemixLiveDatabaseHelper.Packs.CONTENT_URI.buildUpon().appendQueryParameter("deleted", String.valueOf(packRowDeleted)).build();
        getContext().getContentResolver().notifyChange(packUri, null);
        return packRowDeleted > 0;
    }

    /**
     * Imports every non-directory .json file directly inside the folder into one pack, passing the
     * pack id from each call to the next so later files attach their sessions to the pack the
     * earlier ones created or found. The samplesInserted map is shared by all files, so a sample
     * named in several sessions is inserted once. Returns true when the last call left a
     * non-negative pack id.
     */
    private boolean importJsonPack(File packFolder, String productId, SQLiteDatabase db) throws IOException, JSONException {
        File[] jsonFiles = packFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory() && pathname.getName().endsWith(".json");
            }
        });

        Map<String, Long> samplesInserted = new HashMap<>();
        long packId = -1;


        for (File jsonFile : jsonFiles) {
            packId = internalImportJson(db, jsonFile.getPath(), packId, samplesInserted, null, packFolder, productId);
        }
        return packId >= 0;
    }

    /**
     * Reads one JSON file, from the expansion zip when obbFile is set (path relative to the zip)
     * or from disk, and handles two shapes. A file with "pads" is a single session with one loop
     * grid; a file with "sessions" is a pack manifest listing session files, each with its own
     * grids. A file with neither is ignored and packId is returned as passed. The pack's resetFile
     * is this JSON path, prefixed with OBB: for zip entries, which resetFilePath later recognises.
     */
    private long internalImportJson(SQLiteDatabase db, String jsonFilePath, long packId, Map<String, Long> samplesInserted, ZipResourceFile obbFile, File unzipFolder, String productId) throws IOException, JSONException {
        JSONObject jsonPackObject;
        if(obbFile != null) {
            final InputStream inputStream = obbFile.getInputStream(jsonFilePath);
            jsonPackObject = FileUtils.readJSONFileFromStream(inputStream);
        }else {
            jsonPackObject = FileUtils.readJSONFile(new File(jsonFilePath));
        }
        if (jsonPackObject.has("pads")) {

            long sessionID;
            int columnNb = jsonPackObject.getInt("column_number");

            // Only when no pack is known yet does a session file look up or write the pack row;
            // with a pack id passed in, the pack row is left untouched.
            if(packId < 0) {
                if(jsonPackObject.has("name")) {
                    String name = jsonPackObject.getString("name");
                    int numRow = jsonPackObject.getInt("row_number");
                    String displayName = name;
                    // A session file's name may end with its layout: "Funk 4x6" with 4 columns and
                    // 6 rows searches for "4x6", and the trimmed text before its last occurrence,
                    // "Funk", is the pack name looked up.
                    String formatSearch = columnNb+"x"+numRow;
                    if(name.contains(formatSearch)) {
                        displayName = name.substring(0, name.lastIndexOf(formatSearch)).trim();
                    }
                    packId = findPackIdWithName(db, displayName);
                }
                packId = createOrUpdatePackItem(unzipFolder, productId, db, jsonPackObject, obbFile != null ? "OBB:"+jsonFilePath : jsonFilePath, packId);
                // A failed pack insert stops the import of this file and passes the -1 back to the
                // caller.
                if(packId < 0) {
                    return packId;
                }
            }
            sessionID = createOrUpdateSessionItem(db, packId, jsonPackObject);

            createTrackItems(db, columnNb, sessionID, jsonPackObject.getJSONArray("tracks"));

            long gridId = createOrUpdateGrid(db, sessionID, PackController.GRID_LOOP_TYPE, jsonPackObject);

            JSONArray padsArray = jsonPackObject.getJSONArray("pads");

            // Sample files are looked up under the zip folder, which is the first path segment
            // plus "/" ("Funk/s1.json" gives "Funk/"), or under the unzip folder on disk.
            createPadsAndSamples(db, obbFile != null ? TextUtils.split(jsonFilePath,"/") [0] + "/": unzipFolder.getPath(), samplesInserted, gridId, PackController.GRID_LOOP_TYPE, padsArray, obbFile);
            Uri insertedPack = ContentUris.withAppendedId(RemixLiveDatabaseHelper.Packs.CONTENT_URI, packId);
            getContext().getContentResolver().notifyChange(insertedPack, null);
        } else if (jsonPackObject.has("sessions")) {
            if(jsonPackObject.has("name")) {
                // The manifest's name is used as is, without removing a layout suffix, and the
                // pack row is always written, whether or not a pack id was passed in.
                packId = findPackIdWithName(db, jsonPackObject.getString("name"));
            }
            packId = createOrUpdatePackItem(unzipFolder, productId, db, jsonPackObject, obbFile != null ? "OBB:"+jsonFilePath : jsonFilePath, packId);
            JSONArray sessionFiles = jsonPackObject.getJSONArray("sessions");

            int numSessionFiles = sessionFiles.length();
            for(int sessionIdx = 0; sessionIdx < numSessionFiles; sessionIdx++) {
                JSONObject jsonSessionObject;
                if(obbFile != null) {
                    // Session files are resolved inside the same top-level zip folder as the
                    // manifest, or relative to the unzip folder on disk.
                    final InputStream inputStream = obbFile.getInputStream(jsonFilePath.split("/") [0] + "/" + sessionFiles.getString(sessionIdx));
                    jsonSessionObject = FileUtils.readJSONFileFromStream(inputStream);
                }else {
                    jsonSessionObject = FileUtils.readJSONFile(new File(unzipFolder, sessionFiles.getString(sessionIdx)));
                }
                long sessionID = createOrUpdateSessionItem(db, packId, jsonSessionObject);
                int columnNb = jsonSessionObject.getInt("column_number");

                createTrackItems(db, columnNb, sessionID, jsonSessionObject.getJSONArray("tracks"));

                JSONArray grids = jsonSessionObject.getJSONArray("grids");
                int numGrids = grids.length();
                for(int i = 0; i < numGrids; i++) {
                    JSONObject currentGridObject = grids.getJSONObject(i);

                    int gridType = currentGridObject.getInt("grid_type");
                    long gridId = createOrUpdateGrid(db, sessionID, gridType, currentGridObject);

                    // A grid without pads keeps whatever pads it already has, including the empty
                    // pads createOrUpdateGrid makes for a new grid.
                    if(!currentGridObject.has("pads") || currentGridObject.isNull("pads")) {
                        continue;
                    }
                    JSONArray padsArray = currentGridObject.getJSONArray("pads");
                    createPadsAndSamples(db, obbFile != null ? TextUtils.split(jsonFilePath,"/") [0] + "/": unzipFolder.getPath(), samplesInserted, gridId, gridType, padsArray, obbFile);
                }
                Uri insertedPack = ContentUris.withAppendedId(RemixLiveDatabaseHelper.Packs.CONTENT_URI, packId);
                getContext().getContentResolver().notifyChange(insertedPack, null);
            }
        }
        return packId;
    }

    /**
     * Imports bundled packs from the APK expansion zip; each name is a folder prefix whose .json
     * entries are imported into one pack with its own sample map and pack id. Returns false when
     * the zip is missing or a folder has no entries, except for one folder name that is skipped;
     * call() then rolls back every pack of the batch. The pack whose default.json is imported is
     * stored as packToLoad, and if several packs have one, the last wins.
     */
    private boolean importFreePacks(SQLiteDatabase db, String[] packZipNames, Bundle outBundle) throws IOException, JSONException {

        File packsDirFile = RLEngine.getPacksDirFile(getContext());

        ZipResourceFile obbFile = APKExpansionSupport.getAPKExpansionZipFile(getContext().getApplicationContext(), APKExpansionSupport.MAIN_VERSION_EXTENSION, APKExpansionSupport.PATCH_VERSION_EXTENSION);

        if (obbFile == null) {
            Log.w("OBB", "OBB Does not exist! ");
            return false;
        }

        for (String packZipName : packZipNames) {
            ZipResourceFile.ZipEntryRO[] zipEntryROs = obbFile.getEntriesAt(packZipName);

            if (zipEntryROs.length == 0) {
                if(TextUtils.equals(packZipName,"Deep House/")) {
                    continue;
                }else {
                    return false;
                }

            }

            Map<String, Long> samplesInserted = new HashMap<>();
            long packId = -1;

            List<Long> newSessionIds = new ArrayList<>();

            for (ZipResourceFile.ZipEntryRO zipEntryRO : zipEntryROs) {

                // Any JSON that has neither pads nor sessions also passes this filter, but
                // internalImportJson returns its packId unchanged for it.
                if (!zipEntryRO.mFileName.endsWith(".json")) {
                    continue;
                }
                // packId is passed from one JSON entry to the next so that all sessions of a
                // folder land in the same pack.
                packId = internalImportJson(db, zipEntryRO.mFileName, packId, samplesInserted, obbFile, packsDirFile, null);
                if(zipEntryRO.mFileName.endsWith("default.json")) {
                    outBundle.putLong("packToLoad", packId);
                }
            }
        }

        return true;
    }

    /**
     * Returns the session's existing grid of this type unchanged. When there is none, it creates
     * one filled with empty pads at the standard resource size, whatever size the JSON describes.
     * Returns -1 only when the insert fails.
     */
    private long createOrUpdateGrid(SQLiteDatabase db, long sessionID, int gridType, JSONObject currentGridObject) {
        long gridID = -1;
        Cursor existingGridCursor = db.query("sampleGrids", new String[]{"_id"}, "gridType =? AND SampleSessionId =?", new String[]{String.valueOf(gridType), String.valueOf(sessionID)}, null, null, null);
        if(existingGridCursor != null) {
            if(existingGridCursor.moveToFirst()) {
                gridID = existingGridCursor.getLong(0);
            }
            existingGridCursor.close();
        }

        if(gridID < 0) {
            // an empty pad at every position, which the pack's own pads replace
            gridID = createEmptyGrid(db, sessionID, gridType, getContext().getResources().getInteger(R.integer.numCols), getContext().getResources().getInteger(R.integer.numRows));
        }
        return gridID;
    }

    /**
     * A session is identified by its pack and its row and column counts: an existing match is
     * updated with the JSON's effect values, otherwise a new row is inserted with
     * CONFLICT_REPLACE. Returns the session id, or -1 when the insert fails.
     */
    private long createOrUpdateSessionItem(SQLiteDatabase db, long packID, JSONObject jsonPackObject) throws JSONException {
        int numRows = jsonPackObject.getInt("row_number");
        int numCols = jsonPackObject.getInt("column_number");
        long sessionID = -1;
        Cursor existingSessionCursor = db.query("sampleSessions",
                new String[]{"_id"},
                "rowCount =? AND columnCount=? AND samplePackId=?",
                new String[]{String.valueOf(numRows), String.valueOf(numCols), String.valueOf(packID)},
                null,
                null,
                null);

        if(existingSessionCursor != null) {
            if(existingSessionCursor.moveToFirst()) {
                sessionID = existingSessionCursor.getLong(0);
            }
            existingSessionCursor.close();
        }
        ContentValues cv = new ContentValues();
        cv.put("rowCount", jsonPackObject.getInt("row_number"));
        cv.put("columnCount", jsonPackObject.getInt("column_number"));
        cv.put("effectId", FXUtils.getFxTypeFromStringName(jsonPackObject.getString("effect_name")).ordinal());
        cv.put("effectXParam", jsonPackObject.getDouble("effect_x"));
        cv.put("effectYParam", jsonPackObject.getDouble("effect_y"));
        cv.put("samplePackId", packID);
        // effect_lock arrives as a JSON boolean or an integer; any other type, such as a string or
        // a decimal number, makes the cast throw ClassCastException.
        final Object effectLock = jsonPackObject.get("effect_lock");
        if (effectLock instanceof Boolean) {
            cv.put("effectLockParam", (Boolean) effectLock);
        } else {// assume it is a int
            cv.put("effectLockParam", (Integer) effectLock);
        }

        if(sessionID >= 0) {
            db.update("sampleSessions", cv, "_id=?", new String[]{String.valueOf(sessionID)});
        }else {
            sessionID = db.insertWithOnConflict("sampleSessions", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return sessionID;
    }

    /**
     * Inserts one pad per JSON entry into the grid and links it to a sample row. A sample is
     * imported on first use from samples/<base name>.json beside it, and its id is cached in
     * samplesInserted by file name, so later pads in any grid of the same import reuse it. A pad
     * whose sample JSON is missing is not written at all, because continue skips the pad insert. A
     * pad with an empty sampleName is written without a sample id.
     */
    private void createPadsAndSamples(SQLiteDatabase db, String unzipFolderStr, Map<String, Long> samplesInserted, long gridId, int gridType, JSONArray padsArray, ZipResourceFile obbFile) throws JSONException, IOException {
        ContentValues cv;
        final int arrayCount = padsArray.length();
        boolean timeStretch = false;
        // Only pads of loop grids are time-stretched; pads of every other grid type store false.
        if(gridType == PackController.GRID_LOOP_TYPE) {
            timeStretch = true;
        }
        for (int i = 0; i < arrayCount; i++) {
            JSONObject padObjet = padsArray.getJSONObject(i);
            cv = new ContentValues();
            cv.put("sampleGridId", gridId);
            cv.put("columnNo", padObjet.getInt("col"));
            cv.put("timeStretch", timeStretch);
            if (padObjet.has("mixerChannel")) {
                cv.put("mixerChannel", padObjet.getInt("mixerChannel"));
            } else {
                // Without an explicit mixer channel, a pad uses its column number as its channel.
                cv.put("mixerChannel", padObjet.getInt("col"));
            }
            cv.put("rowNo", padObjet.getInt("line"));
            cv.put("gain", padObjet.getDouble("gain"));
            cv.put("playModeId", padObjet.getInt("playMode"));
            cv.put("quantize", padObjet.getDouble("quantize"));
            cv.put("reverse", padObjet.getInt("reverse"));
            if(padObjet.has("repeat")) {
                cv.put("repeat", padObjet.getDouble("repeat"));
            }
            cv.put("pan", padObjet.getDouble("pan"));
            if(padObjet.has("pitch")) {
                cv.put("pitch", padObjet.getDouble("pitch"));
            }
            if(padObjet.has("chokeGroup")) {
                // chokeGroup from the JSON is stored in the shockGroup column.
                cv.put("shockGroup", padObjet.getInt("chokeGroup"));
            }
            if(padObjet.has("linkGroup")) {
                cv.put("linkGroup", padObjet.getInt("linkGroup"));
            }
            if(padObjet.has("linkLauncher")) {
                cv.put("linkLauncher", padObjet.getInt("linkLauncher") != 0);
            }
            String sampleFileName = padObjet.getString("sampleName");
            if(!TextUtils.isEmpty(sampleFileName)) {
                if(samplesInserted.get(sampleFileName) == null) {
                    String jsonFileName = ImportManager.baseName(sampleFileName) + ".json";
                    JSONObject jsonSampleObject;
                    String filePath;
                    String resetFilePath;
                    if(obbFile != null) {
                        ZipResourceFile.ZipEntryRO[] entries = obbFile.getEntriesAt(unzipFolderStr+"samples/" + jsonFileName);
                        if(entries != null && entries.length > 0) {
                            InputStream inputStream = obbFile.getInputStream(entries[0].mFileName);
                            jsonSampleObject = FileUtils.readJSONFileFromStream(inputStream);
                            File packsDirFile = RLEngine.getPacksDirFile(getContext());
                            // From the zip, a sample already extracted under the packs directory
                            // is referenced by its local path; otherwise the audio and its JSON
                            // are both referenced with the OBB: prefix, for example
                            // OBB:Funk/samples/kick.wav.
                            String localPathFile = unzipFolderStr +"samples/" +  sampleFileName;
                            File localSampleFile = new File(packsDirFile, localPathFile);
                            if (localSampleFile.exists()) {
                                filePath = localSampleFile.getPath();
                                // The reset path is the local audio path with the sample file name
                                // replaced by the JSON file name, so it points at the metadata
                                // beside the extracted audio.
                                resetFilePath = localSampleFile.getPath().replace(sampleFileName, jsonFileName);
                            } else {
                                filePath = "OBB:" + localPathFile;
                                resetFilePath = "OBB:" + unzipFolderStr + "samples/" + jsonFileName;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        File jsonDir = new File(unzipFolderStr, "samples");
                        File jsonFile = new File(jsonDir, jsonFileName);
                        if(!jsonFile.exists()) {
                            Log.w("Import", "Json File Not found : "+jsonFileName);
                            continue;
                        }
                        jsonSampleObject = FileUtils.readJSONFile(jsonFile);
                        filePath = new File(jsonDir, sampleFileName).getPath();
                        resetFilePath = jsonFile.getPath();
                    }
                    if(jsonSampleObject != null) {
                        ContentValues cvSample = new ContentValues();

                        // The default sample name is the JSON file name without its last
                        // extension, and a displayName in the JSON overrides it.
                        String sampleName = jsonFileName.substring(0, jsonFileName.lastIndexOf("."));
                        if (jsonSampleObject.has("displayName")) {
                            sampleName = jsonSampleObject.getString("displayName");
                        }
                        cvSample.put("name", sampleName);
                        cvSample.put("filePath", filePath);
                        cvSample.put("duration", jsonSampleObject.getDouble("duration"));
                        cvSample.put("bpm", jsonSampleObject.getDouble("bpm"));
                        cvSample.put("beats", jsonSampleObject.getInt("beats"));
                        if (jsonSampleObject.has("mediaTypeId")) {
                            cvSample.put("mediaTypeId", jsonSampleObject.getInt("mediaTypeId"));
                        } else {
                            cvSample.put("mediaTypeId", RemixLiveDatabaseHelper.Samples.MediaType.Audio.ordinal());
                        }
                        if (jsonSampleObject.has("user")) {
                            cvSample.put("isUser", jsonSampleObject.getBoolean("user"));
                        }
                        cvSample.put("typeId", ParamConverterUtils.getTypeIdFromString(jsonSampleObject.getString("type")));
                        cvSample.put("instrumentId", jsonSampleObject.getInt("instrumentId"));
                        if (jsonSampleObject.has("key")) {
                            String key = jsonSampleObject.getString("key");
                            // Key names are stored as their index in KeyUtils.StandardKeys; a key
                            // that is unknown or absent stores -1.
                            if (KeyUtils.StandardKeys.contains(key)) {
                                cvSample.put("keyId", KeyUtils.StandardKeys.indexOf(key));
                            } else {
                                cvSample.put("keyId", -1);
                            }
                        } else {
                            cvSample.put("keyId", -1);
                        }
                        cvSample.put("start", jsonSampleObject.getDouble("start"));
                        cvSample.put("end", jsonSampleObject.getDouble("end"));
                        cvSample.put("attack", jsonSampleObject.getDouble("attack"));
                        cvSample.put("decay", jsonSampleObject.getDouble("decay"));
                        if (jsonSampleObject.has("sustain")) {
                            cvSample.put("sustain", jsonSampleObject.getDouble("sustain"));
                        }
                        cvSample.put("release", jsonSampleObject.getDouble("releas"));
                        cvSample.put("resetFile", resetFilePath);

                        // CONFLICT_REPLACE lets a re-import replace a sample row it conflicts with
                        // instead of failing, and returns the new row's id.
                        long sampleID = db.insertWithOnConflict("sampleTracks", null, cvSample, SQLiteDatabase.CONFLICT_REPLACE);
                        if (sampleID >= 0) {
                            samplesInserted.put(sampleFileName, sampleID);
                        }
                        // A failed insert stores -1 on the pad and is not cached, so the next pad
                        // using this file tries to insert the sample again.
                        cv.put("sampleTrackId", sampleID);
                    }
                }else {
                    cv.put("sampleTrackId", samplesInserted.get(sampleFileName));
                }
            }

            // CONFLICT_REPLACE lets the imported pad replace any row it conflicts with instead of
            // failing.
            db.insertWithOnConflict("samplePads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Writes exactly columnNb column rows for the session: index x takes the xth JSON track, and
     * indexes past the array's end get defaults (level 1, effect id 0, no lock, filter 0).
     * Example: columnNb 4 with 2 tracks writes 2 rows from JSON plus default rows for columns 2
     * and 3. JSON tracks beyond columnNb are ignored, and a JSON row's columnNo comes from its col
     * field, not from x.
     */
    private void createTrackItems(SQLiteDatabase db, int columnNb, long sessionID, JSONArray tracksArray) throws JSONException {
        ContentValues cv;
        for (int x = 0; x < columnNb; x++) {
            cv = new ContentValues();
            if (x >= tracksArray.length()) {
                cv.put("columnNo", x);
                cv.put("level", 1f);
                cv.put("effectYParam", 0f);
                cv.put("effectXParam", 0f);
                cv.put("effectId", 0);
                cv.put("effectLockParam", false);
                cv.put("filter", 0f);
            } else {
                JSONObject trackObject = tracksArray.getJSONObject(x);
                int trackFX = FXUtils.getFxTypeFromStringName(trackObject.getString("effect_name")).ordinal();
                cv.put("columnNo", trackObject.getInt("col"));
                cv.put("level", trackObject.getDouble("level"));
                cv.put("effectYParam", trackObject.getDouble("effect_y"));
                cv.put("effectXParam", trackObject.getDouble("effect_x"));
                cv.put("effectId", trackFX);
                cv.put("effectLockParam", trackObject.getBoolean("effect_lock"));
                cv.put("filter", trackObject.getDouble("filter"));
            }
            cv.put("SampleSessionId", sessionID);
            db.insertWithOnConflict("samplePackColumns", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Inserts a pad with no sample: sampleTrackId is -1, the value the grid-count sub-query
     * excludes, with gain 1, pan 0.5, every override -1, pitch 0 and reverse off. Loop pads take
     * play mode 0 and their column as mixer channel; drum pads take play mode 3 and split the
     * standard columns into two halves. CONFLICT_IGNORE leaves an existing conflicting row
     * untouched.
     */
    private void generateEmptyPad(SQLiteDatabase db, long gridID, int gridType, int x, int y) {
        ContentValues val = new ContentValues();
        val.put("gain", 1f);
        val.put("pan", 0.5f);
        val.put("override_start", -1);
        val.put("override_end", -1);
        val.put("override_attack", -1f);
        val.put("override_decay", -1f);
        val.put("override_sustain", -1f);
        val.put("override_release", -1f);

        if (gridType == PackController.GRID_LOOP_TYPE) {
            val.put("mixerChannel", x);
        } else {
            int numCol = getContext().getResources().getInteger(R.integer.numCols);
            // With 8 standard columns, x from 0 to 3 uses channel 0 and x from 4 up uses channel
            // 7.
            val.put("mixerChannel", x < numCol / 2 ? 0 : numCol - 1);
        }
        val.put("columnNo", x);
        val.put("rowNo", y);
        val.put("pitch", 0f);
        val.put("reverse", false);
        val.put("sampleGridId", gridID);
        val.put("sampleTrackId", -1);

        if (gridType == PackController.GRID_LOOP_TYPE) {
            val.put("playModeId", 0);
            val.put("quantize", -1f);
            val.put("repeat", 0f);
        } else {
            val.put("playModeId", 3);
            val.put("quantize", -1f);
            val.put("repeat", 0f);
        }

        db.insertWithOnConflict("samplePads", null, val, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Builds the pack row from a pack or session JSON. It updates packID when that is
     * non-negative, otherwise inserts with CONFLICT_REPLACE, and returns the id, or -1 if the
     * insert fails. name and displayName both receive the name with any trailing "<cols>x<rows>"
     * layout removed. The product id is taken from the JSON, else from the productId argument,
     * else generated from the display name.
     */
    private long createOrUpdatePackItem(File unzipFolder, String productId, SQLiteDatabase db, JSONObject jsonPackObject, String resetFile, long packID) throws JSONException, IOException {

        ContentValues cv = new ContentValues();

        String name = jsonPackObject.getString("name");
        String displayName = name;
        if(jsonPackObject.has("row_number")) {
            int numRow = jsonPackObject.getInt("row_number");
            int columnNb = jsonPackObject.getInt("column_number");
            String formatSearch = columnNb+"x"+numRow;
            if(name.contains(formatSearch)) {
                displayName = name.substring(0, name.lastIndexOf(formatSearch)).trim();
            }

        }
        cv.put("displayName", displayName);
        cv.put("name", displayName);
        cv.put("shortDescription", jsonPackObject.getString("short_description"));
        cv.put("longDescription", jsonPackObject.getString("long_description"));

        if (jsonPackObject.has("author")) {
            ContentValues authorValues = new ContentValues();
            authorValues.put("name", jsonPackObject.getString("author"));
            if (jsonPackObject.has("author_url")) {
                authorValues.put("url", jsonPackObject.getString("author_url"));
            }
            // CONFLICT_IGNORE returns -1 when the author row is not inserted, and the pack then
            // gets no authorId.
            long authorId = db.insertWithOnConflict("authors", "", authorValues, SQLiteDatabase.CONFLICT_IGNORE);
            if (authorId >= 0) {
                cv.put("authorId", authorId);
            }
        }

        cv.put("copyright", jsonPackObject.getString("copyright"));
        cv.put("aboutUrl", jsonPackObject.getString("about_this_bank_url"));
        cv.put("audioPreviewUrl", jsonPackObject.getString("audio_preview_url"));
        if (jsonPackObject.has("key")) {
            String key = jsonPackObject.getString("key");
            if (KeyUtils.StandardKeys.contains(key)) {
                cv.put("keyId", KeyUtils.StandardKeys.indexOf(key));
            }
        }
        float bpm = (float) jsonPackObject.getDouble("bpm");
        cv.put("bpm", bpm);
        cv.put("bpmRef", bpm);
        cv.put("quantize", jsonPackObject.getDouble("quantize"));
        if(jsonPackObject.has("drumQuantize")) {
            cv.put("drumQuantize", jsonPackObject.getDouble("drumQuantize"));
        }
        cv.put("isUser", jsonPackObject.getInt("user"));

        if (jsonPackObject.has("imagePath") || jsonPackObject.has("cellImagePath")) {
            if(jsonPackObject.has("imagePath")) {
                // imagePath is resolved against the unzip folder, while cellImagePath is resolved
                // against the folder containing the reset file.
                File squareImage = new File(unzipFolder, jsonPackObject.getString("imagePath"));
                cv.put("artworkId", Uri.fromFile(squareImage).toString());
            }
            if(jsonPackObject.has("cellImagePath")) {
                String dirFile = new File(resetFile).getParent();
                cv.put("bannerArtworkUrl", Uri.fromFile(new File(dirFile, jsonPackObject.getString("cellImagePath"))).toString());
            }
        } else if (jsonPackObject.has("image")) {
            //Save image into a file and keep the path into db
            try {
                String base64 = jsonPackObject.getString("image");
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // The embedded image is written once as <name>.png in the unzip folder; an
                // existing file is not overwritten but is still used as the artwork.
                File saveImage = new File(unzipFolder, name + ".png");
                // Checks the canonical path so that a pack name containing ".." or separators
                // cannot place the file outside the unzip folder; such a pack gets no artwork from
                // the embedded image.
                if (isInsideFolder(unzipFolder, saveImage)) {
                    if (!saveImage.exists() && saveImage.createNewFile()) {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(saveImage);
                            fos.write(bytes);
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    }
                    cv.put("artworkId", Uri.fromFile(saveImage).toString());
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }


        if(jsonPackObject.has("productId")) {
            productId = jsonPackObject.getString("productId");
        }
        // A product id that is empty or missing falls back to one generated from the display name.
        productId = TextUtils.isEmpty(productId) ? RLUtils.generateProductID(displayName) : productId;

        cv.put("productId", productId);

        cv.put("resetFile", resetFile);

        if(packID >= 0) {
            db.update("samplePacks", cv, "_id = ?", new String[] {String.valueOf(packID)});
        }else {
            packID = db.insertWithOnConflict("samplePacks", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }

        return packID;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and requires the folder
     * path plus a separator as the prefix. So /data/packs2/a.png is not inside /data/packs, and
     * the folder is not inside itself.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String basePath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Value holder passed from generateQueryParameters to the CRUD methods; groupBy and having are
     * never assigned anywhere in this provider, so they stay null.
     */
    private static final class QueryParameters {
        public String groupBy;
        public String where;
        public String[] whereArgs;
        public String table;
        public String having;
    }
}
