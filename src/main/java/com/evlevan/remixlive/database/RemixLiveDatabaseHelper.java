/*
 * Defines the SQLite schema for sample packs and builds the content URIs, under the provider's
 * authority, that address each table. Foreign keys are switched on for each connection, so the ON
 * DELETE CASCADE clauses apply: deleting a pack removes its sessions, each session removes its
 * grids and columns, and each grid removes its pads. The nested classes only build URIs. Their
 * path segments are table names, and their filters travel as query parameters (packId, numCols,
 * numRows, Session, Grid). onCreate builds the schema for version 1.
 */
package com.evlevan.remixlive.database;

import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The packs database: schema and the content URIs of each table
 */
public final class RemixLiveDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "remixlive.db";
    private static final int DATABASE_VERSION = 1;
    private static final Uri BASE_URI = Uri.parse("content://" + RLContentProvider.AUTHORITY);
    /**
     * Appended after a column type, this gives the column a default of the current Unix time in
     * seconds. It is used for dateAdded in packs and in recordings.
     */
    private static final String NOW = " DEFAULT (strftime('%s','now'))";

    public RemixLiveDatabaseHelper(Context context) {
        // The version passed here is what SQLiteOpenHelper compares with the stored one to choose
        // between onCreate and onUpgrade. A null factory means default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite keeps foreign keys off per connection unless asked. Turning them on here, before
        // onCreate or onOpen runs, is what makes the REFERENCES checks and the cascading deletes
        // below take effect.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Author names are UNIQUE, so inserting a second author with the same name violates the
        // constraint.
        db.execSQL("CREATE TABLE authors (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, url TEXT)");
        // authorId has no REFERENCES clause, so nothing checks or cascades between packs and
        // authors. productId is the column InAppLoader reads to mark store products as installed.
        db.execSQL("CREATE TABLE samplePacks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, displayName TEXT,"
                + " shortDescription TEXT, longDescription TEXT, authorId INTEGER, copyright TEXT, aboutUrl TEXT,"
                + " audioPreviewUrl TEXT, artworkId TEXT, bannerArtworkUrl TEXT, keyId INTEGER DEFAULT -1,"
                + " bpm REAL DEFAULT 120, bpmRef REAL DEFAULT 120, quantize REAL DEFAULT 4, drumQuantize REAL DEFAULT 0,"
                + " isUser INTEGER DEFAULT 0, productId TEXT, resetFile TEXT, version REAL DEFAULT 1,"
                + " dateLastOpened INTEGER DEFAULT 0, dateAdded INTEGER" + NOW + ", packOrder INTEGER DEFAULT 0,"
                + " isFavorite INTEGER DEFAULT 0, isPremium INTEGER DEFAULT 0)");
        // Each session belongs to one pack. Deleting that pack deletes the session, and the delete
        // carries on down to its grids and columns.
        db.execSQL("CREATE TABLE sampleSessions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " samplePackId INTEGER REFERENCES samplePacks(_id) ON DELETE CASCADE, rowCount INTEGER, columnCount INTEGER,"
                + " effectId INTEGER DEFAULT 0, effectXParam REAL DEFAULT 0, effectYParam REAL DEFAULT 0,"
                + " effectLockParam INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE sampleGrids (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " SampleSessionId INTEGER REFERENCES sampleSessions(_id) ON DELETE CASCADE, gridType INTEGER DEFAULT 0)");
        // The UNIQUE pair allows only one column row per column number in a session. This table is
        // the one addressed by the Tracks URIs.
        db.execSQL("CREATE TABLE samplePackColumns (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " SampleSessionId INTEGER REFERENCES sampleSessions(_id) ON DELETE CASCADE, columnNo INTEGER,"
                + " level REAL DEFAULT 1, effectId INTEGER DEFAULT 0, effectXParam REAL DEFAULT 0, effectYParam REAL DEFAULT 0,"
                + " effectLockParam INTEGER DEFAULT 0, filter REAL DEFAULT 0, eqBass REAL DEFAULT 0, eqMid REAL DEFAULT 0,"
                + " eqTreb REAL DEFAULT 0, isSolo INTEGER DEFAULT 0, isMute INTEGER DEFAULT 0, colorId INTEGER DEFAULT -1,"
                + " UNIQUE (SampleSessionId, columnNo))");
        // Pads are unique per (grid, column, row) position. sampleTrackId has no REFERENCES
        // clause, so deleting a sample track leaves pads pointing at its id.
        db.execSQL("CREATE TABLE samplePads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " sampleGridId INTEGER REFERENCES sampleGrids(_id) ON DELETE CASCADE, columnNo INTEGER, rowNo INTEGER,"
                + " sampleTrackId INTEGER DEFAULT -1, gain REAL DEFAULT 1, pan REAL DEFAULT 0.5, pitch INTEGER DEFAULT 0,"
                + " playModeId INTEGER DEFAULT 0, quantize REAL DEFAULT -1, replaySequenceQuantize REAL DEFAULT 0,"
                + " reverse INTEGER DEFAULT 0, repeat REAL DEFAULT 0, mixerChannel INTEGER DEFAULT 0, linkGroup INTEGER DEFAULT 0,"
                + " linkLauncher INTEGER DEFAULT 0, shockGroup INTEGER DEFAULT 0, override_attack REAL DEFAULT -1,"
                + " override_decay REAL DEFAULT -1, override_sustain REAL DEFAULT -1, override_release REAL DEFAULT -1,"
                + " override_start REAL DEFAULT -1, override_end REAL DEFAULT -1, override_bpm REAL DEFAULT -1,"
                + " override_beats INTEGER DEFAULT -1, cut_start REAL DEFAULT 0, cut_end REAL DEFAULT 1,"
                + " timeStretch INTEGER DEFAULT 0, UNIQUE (sampleGridId, columnNo, rowNo))");
        // end and release are quoted because they are SQL keywords. Because filePath is UNIQUE, a
        // file can appear in only one row.
        db.execSQL("CREATE TABLE sampleTracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, filePath TEXT UNIQUE,"
                + " duration REAL, bpm REAL, beats INTEGER, mediaTypeId INTEGER DEFAULT 0, isUser INTEGER DEFAULT 0,"
                + " typeId INTEGER DEFAULT 0, instrumentId INTEGER DEFAULT 0, keyId INTEGER DEFAULT -1, start REAL DEFAULT 0,"
                + " \"end\" REAL DEFAULT 1, attack REAL DEFAULT 0, decay REAL DEFAULT 0.5, sustain REAL DEFAULT 1,"
                + " \"release\" REAL DEFAULT 0, resetFile TEXT)");
        // Recordings have no foreign keys, so deleting a pack leaves them in place.
        db.execSQL("CREATE TABLE sessionRecordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT,"
                + " filePath TEXT, duration REAL, bpm INTEGER, size INTEGER, artworkId TEXT, dateAdded INTEGER" + NOW + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //-----------------------------------------------------------------CONTRACT CLASSES
    public static final class Packs {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "samplePacks");

        public static Uri getSamplesByPackUri(long packId) {
            return ContentUris.withAppendedId(CONTENT_URI, packId).buildUpon().appendPath("sampleTracks").build();
        }
    }

    public static final class Samples {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "sampleTracks");

        public enum MediaType {
            Audio,
            Sequence
        }
    }

    public static final class Sessions {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "sampleSessions");

        public static Uri sessionsByPack(long packId) {
            // For example, packId 3 gives .../sampleSessions?packId=3.
            return CONTENT_URI.buildUpon().appendQueryParameter("packId", String.valueOf(packId)).build();
        }

        public static Uri preferredSessionByPack(long packId, int numCols, int numRows) {
            // This keeps the pack filter and adds the grid size. For example, (3, 4, 8) gives
            // ?packId=3&numCols=4&numRows=8.
            return sessionsByPack(packId).buildUpon().appendQueryParameter("numCols", String.valueOf(numCols))
                    .appendQueryParameter("numRows", String.valueOf(numRows)).build();
        }
    }

    public static final class Grids {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "sampleGrids");

        public static Uri gridsFromSessionUri(long sessionId) {
            return CONTENT_URI.buildUpon().appendQueryParameter("Session", String.valueOf(sessionId)).build();
        }
    }

    public static final class Pads {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "samplePads");

        public static Uri padsFromGridUri(long gridId) {
            return CONTENT_URI.buildUpon().appendQueryParameter("Grid", String.valueOf(gridId)).build();
        }
    }

    public static final class Tracks {
        /**
         * Tracks map to the samplePackColumns table, not sampleTracks. Sample files are addressed
         * by Samples.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "samplePackColumns");

        public static Uri tracksFromSessionUri(long sessionId) {
            // This uses the same Session parameter name as Grids, but on the columns table.
            return CONTENT_URI.buildUpon().appendQueryParameter("Session", String.valueOf(sessionId)).build();
        }
    }

    public static final class SessionRecordings {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "sessionRecordings");
    }
}
