/*
 * Keeps the app's single live state for the open pack and session, and links the sound engine
 * (RLEngine), the content provider and the UI. A pack load runs a content query whose processing
 * step picks a session and builds pad arrays for both grids. The handler's completion step then
 * pushes tempo, grids and track mixer values into the engine and notifies listeners. Pad recording
 * goes in steps: startPadRecording stores a pending PadWrapperInfo per player, and
 * onRecordPadState reacts to engine state changes by saving the file and inserting a Samples row.
 * After that insert, the new sample is bound to its pad. Track solo and mute are worked out here
 * across all track controllers.
 */
package com.evlevan.remixlive.controllers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.evlevan.common.objects.NativePadRecordListener;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RLAsyncQueryHandler.OnQueryProcessingObject;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Grids;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Samples;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Sessions;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Tracks;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.nativeInterface.RLTrack;
import com.evlevan.remixlive.objects.PackWrapperInfo;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.objects.SessionWrapperInfo;
import com.evlevan.remixlive.objects.TrackWrapperInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton reached through the static instance field, which exists only between createInstance
 * and destroyInstance. It owns the track controllers (master first, then one per column) and the
 * two grid controllers, which are indexed by GRID_LOOP_TYPE and GRID_DRUM_TYPE. It also listens to
 * shared preferences so the keep-bpm setting stays current.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class PackController implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference key holding the id of the pack last asked for. loadPack writes it, and
     * loadLastPackIfNeeded reads it back, using -1 when the key is missing.
     */
    public final static String PACK_ID_KEY = "pack_id_key";

    /**
     * Reads the grid size from integer resources, so every grid controller has numCols * numRows
     * pads. For example, an 8 by 6 layout gives 48 pads per grid. The constructor registers for
     * preference changes and then calls the change handler once with the keep-bpm key, so
     * shouldKeepBpm is seeded before any pack loads.
     */
    private PackController(Context serviceContext) {
        this.serviceContext = serviceContext;

        int numCols = serviceContext.getResources().getInteger(R.integer.numCols);
        int numRows = serviceContext.getResources().getInteger(R.integer.numRows);
        int numPadsByGrid = numCols * numRows;

        // index 0 holds the master track (column -1)
        trackControllers = new ArrayList<TrackController>(numCols + 1);
        // Starting at -1 gives the list numCols + 1 entries: column c lives at list index c + 1.
        // getTrackControllerAt, computeSolo and the track loading in loadSessionFromPack all
        // depend on this offset of one.
        for (int i = -1; i < numCols; ++i) {
            trackControllers.add(new TrackController(i,serviceContext.getContentResolver(),this));
        }

        // The insertion order must match the constants, with loop at 0 and drum at 1.
        // getGridControllerForGridType and changePadIndexSelected use the grid type directly as
        // the list index.
        gridControllers = new ArrayList<>(2);
        gridControllers.add(new GridController(serviceContext, this, numPadsByGrid, GRID_LOOP_TYPE));
        gridControllers.add(new GridController(serviceContext, this, numPadsByGrid, GRID_DRUM_TYPE));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(serviceContext);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        onSharedPreferenceChanged(sharedPreferences, "keep_bpm_key");
    }

    /**
     * Adds a listener to the set, so adding the same listener twice keeps one entry. With
     * shouldNotify, the listener gets the current pack and then the current session at once.
     * Either value may still be null if no pack has loaded yet.
     */
    public void addPackSessionChangedListener(PackSessionChangeListener packSessionChangeListener, boolean shouldNotify) {
        packSessionChangeListeners.add(packSessionChangeListener);
        if (shouldNotify) {
            packSessionChangeListener.onPackChange(packInfo);
            packSessionChangeListener.onSessionChange(sessionInfo);
        }
    }

    public void removePackSessionChangedListener(PackSessionChangeListener packSessionChangeListener) {
        packSessionChangeListeners.remove(packSessionChangeListener);
    }

    public interface PackSessionChangeListener {
        void onPackChange(PackWrapperInfo packInfo);

        void onSessionChange(SessionWrapperInfo sessionInfo);
    }


    /**
     * Set by createInstance and cleared by destroyInstance. Callers must check it for null outside
     * that window.
     */
    public static PackController instance;
    private Context serviceContext;

    private List<GridController> gridControllers;
    private List<TrackController> trackControllers;

    /**
     * Current session. It is assigned in loadSessionFromPack before any grid or track query
     * starts. The bpm setters and onTempoChanged use its being non-null as the sign that a pack is
     * loaded.
     */
    public SessionWrapperInfo sessionInfo;
    public PackWrapperInfo packInfo;
    /**
     * Becomes true only once the last-pack query started by loadLastPackIfNeeded has completed. It
     * both blocks repeated loads and lets setLastPackLoadedListener answer late subscribers.
     */
    private boolean lastPackHasBeenLoaded = false;

    private Set<TrackChangedListener> trackListeners = new HashSet<>();
    private Set<PackSessionChangeListener> packSessionChangeListeners = new HashSet<>();

    private Set<OnPadRecordListener> onPadRecordListeners = new HashSet<>();
    /**
     * Selected pad index within each grid, kept apart so switching grids returns to the pad last
     * picked in that grid. currentGridType says which of the two is active.
     */
    private int currentLoopPadIndex = 0;
    private int currentDrumPadIndex = 0;
    private int currentGridType = 0;
    public static final int GRID_LOOP_TYPE = 0;
    public static final int GRID_DRUM_TYPE = 1;
    /**
     * Mode of the recording in progress: event sequence when true, audio when false.
     * onRecordPadState and stopPadRecording read it to choose the engine calls.
     */
    private boolean isRecordingSequence = false;
    /**
     * One native record listener per player index, created on demand by
     * getNativePadRecordListener. They are kept after a recording stops so later recordings reuse
     * them.
     */
    private SparseArray<NativePadRecordListener> nativePadRecordListeners = new SparseArray<>();
    private boolean overdubMode = false;
    /**
     * Recording state as reported to OnPadRecordListener: onRecordPadState sets 1 on
     * PLAYER_RECORD_ON, 2 on PLAYER_RECORD_WAITON, and 0 when a recording ends.
     */
    private int recordingState = 0;
    /**
     * Pending take info keyed by player index. startPadRecording and saveEventSequenceAndLoadIn
     * put entries here, and insertRecordToDB removes them once the sample row insert has been
     * started.
     */
    private SparseArray<PadWrapperInfo> padRecordInfos = new SparseArray<>();
    /**
     * Column indices of tracks currently soloed, used as a list of Integer values. A non-empty
     * list makes computeSolo mute every track that is not soloed.
     */
    private List<Integer> soloTracks = new ArrayList<>();
    private LastPackLoadedListener lastPackLoadedListener;
    private boolean shouldKeepBpm;

    // used to avoid storing useless stuff in DB
    private boolean dontStoreInDB = false;

    // when loading a pattern with toggle
    private double absoluteBeatRecStarted = -1;
    private int numBeatsToRecord;

    /**
     * Static so observers can subscribe before any instance exists. They are told about creation
     * and destruction through Listener.
     */
    private static Set<Listener> listeners = new HashSet<>();


    /**
     * If an instance already exists, the new listener is told at once, so subscribers do not
     * depend on the order of creation and subscription.
     */
    public static void addListener(Listener listener) {
        listeners.add(listener);
        if (instance != null) {
            listener.packControllerCreated();
        }
    }

    /**
     * Calls packControllerWillBeDestroyed on the way out only while an instance exists. A listener
     * leaving early can then release whatever it took in packControllerCreated.
     */
    public static void removeListener(Listener listener) {
        if (instance != null) {
            listener.packControllerWillBeDestroyed();
        }
        listeners.remove(listener);
    }

    public interface Listener {
        void packControllerCreated();

        void packControllerWillBeDestroyed();
    }

    /**
     * The instance must exist before the engine listeners are registered and before observers are
     * told. The engine handlers are named here by string, so they must keep matching the method
     * names onTempoChanged and onRecordFollowNext below.
     */
    public static void createInstance(Context serviceContext) {
        instance = new PackController(serviceContext);
        RLEngine.instance.registerListener(RLEngine.ListenableParam._TEMPO, "onTempoChanged", instance);
        RLEngine.instance.registerListener(RLEngine.ListenableParam._RECORD_FOLLOW_NEXT, "onRecordFollowNext", instance);
        for (Listener listener : listeners) {
            listener.packControllerCreated();
        }
    }

    /**
     * Observers are warned first, while the instance is still usable. The engine callbacks are
     * then removed so none can reach a half-torn-down object, and only after that is the instance
     * destroyed and the field set to null. Calling this with no instance throws a
     * NullPointerException.
     */
    public static void destroyInstance() {
        for (Listener listener : listeners) {
            listener.packControllerWillBeDestroyed();
        }
        RLEngine.instance.unRegisterListener(instance);
        instance.destroy();
        instance = null;
    }

    /**
     * Grid controllers get their own destroy call before the lists are emptied. Track controllers
     * are only dropped from the list. The preference listener added in the constructor is removed
     * here.
     */
    private void destroy() {
        for (GridController gridController : gridControllers) {
            gridController.destroy();
        }
        gridControllers.clear();
        trackControllers.clear();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(serviceContext);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs once per controller lifetime. It reloads the pack id saved by loadPack, using -1 when
     * none is stored, and passes a custom handler. That handler replaces loadPack's default one,
     * so this path does not update dateLastOpened.
     */
    public void loadLastPackIfNeeded() {
        if (!lastPackHasBeenLoaded) {
            long packid = PreferenceManager.getDefaultSharedPreferences(serviceContext).getLong(PACK_ID_KEY, -1);
            lastPackHasBeenLoaded = false;
            RLAsyncQueryHandler asyncQueryHandler = new RLAsyncQueryHandler(serviceContext.getContentResolver()) {
                @Override
                public void onSpecificQueryComplete(int token, Object cookie, Object result) {
                    // A null result means the query processing found no pack or no usable session.
                    // The flag is still set so the load is not tried again, and the listener is
                    // told false.
                    if (result == null) {
                        // empty pack
                        lastPackHasBeenLoaded = true;
                        if (lastPackLoadedListener != null) {
                            lastPackLoadedListener.onLastPackLoaded(false);
                        }
                    } else {
                        // some pack
                        InfosWrapper infosWrapper = (InfosWrapper) result;
                        // The true argument marks this as a restore. loadSessionFromPack then
                        // keeps the bpm stored with the pack even when the keep-bpm preference is
                        // on.
                        loadSessionFromPack(infosWrapper.packWrapperInfo, infosWrapper.sessionWrapperInfo, infosWrapper.masterTrackInfo, true);
                        lastPackHasBeenLoaded = true;
                        if (lastPackLoadedListener != null) {
                            lastPackLoadedListener.onLastPackLoaded(true);
                        }
                    }
                }
            };
            loadPack(packid, asyncQueryHandler);

        }
    }

    /**
     * Stops every player and selects player 0 before querying, so nothing from the old pack keeps
     * sounding. The pack row is read first, and the processing object below then chooses a session
     * and collects the master track's effect values from the session row. With no custom handler,
     * the default completion loads the session and stamps the pack's dateLastOpened in seconds.
     */
    public void loadPack(final long packID, @Nullable RLAsyncQueryHandler customQueryAsyncHandler) {

        RLEngine.instance.players.selectPlayer(0);
        for (int i = 0, num = RLEngine.instance.numTotalPlayers; i < num; ++i) {
            RLEngine.instance.players.forceState(i, RLPlayer.PLAYER_OFF);
        }

        final int standardCols = serviceContext.getResources().getInteger(R.integer.numCols);
        final int standardRows = serviceContext.getResources().getInteger(R.integer.numRows);

        // Runs in the query handler's processing step and returns an InfosWrapper, or null when
        // the pack row, the session query or every fallback fails. Every cursor opened here is
        // closed before returning.
        OnQueryProcessingObject onQueryProcessingObject = new OnQueryProcessingObject() {
            @Override
            public Object onQueryProcessing(Cursor currentCursor) {
                InfosWrapper infosWrapper = null;
                if (currentCursor == null) {
                    return infosWrapper;
                }
                if (currentCursor.moveToFirst()) {
                    PackWrapperInfo packWrapperInfo = new PackWrapperInfo(currentCursor);
                    // First asks the provider for the pack's preferred session at exactly the
                    // standard column and row counts.
                    Uri sessionUri = Sessions.preferredSessionByPack(packWrapperInfo.packId, standardCols, standardRows);
                    Cursor sessionCursor = serviceContext.getContentResolver().query(sessionUri, null, null, null, null);
                    if (sessionCursor != null) {
                        if (sessionCursor.moveToFirst()) {
                            SessionWrapperInfo sessionWrapperInfo = new SessionWrapperInfo(packWrapperInfo.packId, sessionCursor);
                            // The master track is not a row of the tracks table. Its id and effect
                            // settings come from the session row, and the effect id is used as an
                            // ordinal of Fx_Type.
                            TrackWrapperInfo masterInfo = new TrackWrapperInfo();
                            masterInfo.id = sessionCursor.getLong(sessionCursor.getColumnIndex("_id"));
                            masterInfo.fxLock = sessionCursor.getInt(sessionCursor.getColumnIndex("effectLockParam")) == 1;
                            masterInfo.fxParamX = sessionCursor.getFloat(sessionCursor.getColumnIndex("effectXParam"));
                            masterInfo.fxParamY = sessionCursor.getFloat(sessionCursor.getColumnIndex("effectYParam"));
                            masterInfo.fxType = RLEngine.Fx_Type.values()[sessionCursor.getInt(sessionCursor.getColumnIndex("effectId"))];

                            infosWrapper = new InfosWrapper();
                            infosWrapper.masterTrackInfo = masterInfo;
                            infosWrapper.sessionWrapperInfo = sessionWrapperInfo;
                            infosWrapper.packWrapperInfo = packWrapperInfo;
                        } else {
                            // we didn't find a session matching our standards, so lets take the most standard one we find
                            int difference;
                            int closestPosition = -1;
                            int smallestDifference = Integer.MAX_VALUE;
                            int position = -1;
                            Uri sessionUriFromPack = RemixLiveDatabaseHelper.Sessions.sessionsByPack(packWrapperInfo.packId);
                            Cursor librarySessionsByPack = serviceContext.getContentResolver().query(sessionUriFromPack, null, null, null, "columnCount,rowCount DESC");
                            if (librarySessionsByPack != null) {
                                while (librarySessionsByPack.moveToNext()) {
                                    position++;
                                    difference = Math.abs(standardCols * standardRows - librarySessionsByPack.getInt(librarySessionsByPack.getColumnIndex("columnCount")) * librarySessionsByPack.getInt(librarySessionsByPack.getColumnIndex("rowCount")));
                                    if (difference < smallestDifference) {
                                        smallestDifference = difference;
                                        closestPosition = position;
                                    }
                                }
                                // closestPosition stays -1 when the pack has no sessions at all.
                                // infosWrapper then stays null and the caller treats the pack as
                                // empty.
                                if (closestPosition >= 0 && librarySessionsByPack.moveToPosition(closestPosition)) {
                                    SessionWrapperInfo sessionWrapperInfo = new SessionWrapperInfo(packWrapperInfo.packId, librarySessionsByPack);
                                    TrackWrapperInfo masterInfo = new TrackWrapperInfo();
                                    masterInfo.id = librarySessionsByPack.getLong(librarySessionsByPack.getColumnIndex("_id"));
                                    masterInfo.fxLock = librarySessionsByPack.getInt(librarySessionsByPack.getColumnIndex("effectLockParam")) == 1;
                                    masterInfo.fxParamX = librarySessionsByPack.getFloat(librarySessionsByPack.getColumnIndex("effectXParam"));
                                    masterInfo.fxParamY = librarySessionsByPack.getFloat(librarySessionsByPack.getColumnIndex("effectYParam"));
                                    masterInfo.fxType = RLEngine.Fx_Type.values()[librarySessionsByPack.getInt(librarySessionsByPack.getColumnIndex("effectId"))];

                                    infosWrapper = new InfosWrapper();
                                    infosWrapper.masterTrackInfo = masterInfo;
                                    infosWrapper.sessionWrapperInfo = sessionWrapperInfo;
                                    infosWrapper.packWrapperInfo = packWrapperInfo;
                                }
                                librarySessionsByPack.close();
                            }

                        }
                        sessionCursor.close();
                    }
                }
                // The pack cursor is closed here on every path that got a non-null cursor,
                // including the case where it had no rows.
                currentCursor.close();
                return infosWrapper;
            }
        };


        RLAsyncQueryHandler asyncQueryHandler;
        if (customQueryAsyncHandler == null) {
            asyncQueryHandler = new RLAsyncQueryHandler(serviceContext.getContentResolver()) {
                @Override
                public void onSpecificQueryComplete(int token, Object cookie, Object result) {
                    InfosWrapper infosWrapper = (InfosWrapper) result;
                    // Nothing happens when no session could be resolved, so the previous pack
                    // stays loaded in the controllers. The players were stopped earlier in
                    // loadPack.
                    if (infosWrapper == null) {
                        return;
                    }
                    loadSessionFromPack(infosWrapper.packWrapperInfo, infosWrapper.sessionWrapperInfo, infosWrapper.masterTrackInfo, false);

                    // update last opened pack DB
                    ContentValues cv = new ContentValues();
                    cv.put("dateLastOpened", System.currentTimeMillis() / 1000);
                    serviceContext.getContentResolver().update(ContentUris.withAppendedId(Packs.CONTENT_URI, infosWrapper.packWrapperInfo.packId), cv, null, null);
                }
            };
        } else {
            asyncQueryHandler = customQueryAsyncHandler;
        }

        // The pack id is saved before the query completes, so a failed load still becomes the pack
        // to try next time. A negative id stores 0 and looks the pack up by the name given in the
        // literal instead of by id.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(serviceContext);
        if (packID < 0) {
            sharedPreferences.edit().putLong(PACK_ID_KEY, 0).apply();
            asyncQueryHandler.startQuery(0, onQueryProcessingObject, Packs.CONTENT_URI, null, "name = ?", new String[]{"Deep House"}, null);
        } else {
            sharedPreferences.edit().putLong(PACK_ID_KEY, packID).apply();
            asyncQueryHandler.startQuery(0, onQueryProcessingObject, ContentUris.withAppendedId(Packs.CONTENT_URI, packID), null, null, null, null);
        }
    }

    /**
     * Reads every grid of the given session but applies only the one whose type matches gridType.
     * applyFromAnotherGrid copies its pads into the current grid controller, while loadGrid is the
     * call used for a full session load. Grid sizing inside retrieveGridInfo comes from the
     * controller's current sessionInfo.
     */
    public void loadGridFromPack(final SessionWrapperInfo sessionWrapperInfo, final int gridType) {
        RLAsyncQueryHandler handler = new RLAsyncQueryHandler(serviceContext.getContentResolver()) {
            @Override
            public void onSpecificQueryComplete(int token, Object cookie, Object result) {
                super.onSpecificQueryComplete(token, cookie, result);

                if (result != null) {
                    GridInfo[] gridInfos = (GridInfo[]) result;
                    for (GridInfo gridInfo : gridInfos) {
                        if (gridInfo.gridType == gridType) {
                            GridController gridController = getGridControllerForGridType(gridInfo.gridType);
                            gridController.applyFromAnotherGrid(gridInfo.padInfos);
                        }
                    }
                }
            }
        };
        LoadGridProcess loadGridProcess = new LoadGridProcess(sessionWrapperInfo);
        Uri gridFromSessionuri = Grids.gridsFromSessionUri(sessionWrapperInfo.sessionId);
        handler.startQuery(0, loadGridProcess, gridFromSessionuri, new String[]{"_id", "gridType"}, null, null, "_id");
    }

    /**
     * Applies a resolved session in a fixed order: tempo first, then listener notifications, then
     * two queries. One query loads the grid pads and the other loads each track's mixer values.
     * The master track's values are applied at once, because masterInfo already holds them.
     */
    public void loadSessionFromPack(PackWrapperInfo newPackInfo, SessionWrapperInfo sessionInfo, final TrackWrapperInfo masterInfo, boolean fromLastPack) {
        // While this flag is set, any onTempoChanged call skips writing the bpm back to the pack
        // row. A tempo set by loading is then not stored as a user edit, and the flag is cleared
        // right after the engine calls.
        dontStoreInDB = true; // for bpm

        // With keep-bpm on, a new pack takes the tempo of the pack now playing. This does not
        // happen for the restore done at start-up, or when no pack was loaded before.
        if (shouldKeepBpm && !fromLastPack && packInfo != null) {
            newPackInfo.bpm = packInfo.bpm;
        }
        this.sessionInfo = sessionInfo;
        // Solo state belongs to one session, so it is cleared here and rebuilt from the isSolo
        // column as the track rows arrive.
        soloTracks.clear();

        RLEngine.instance.setTempo(newPackInfo.bpm, false);
        if (TextUtils.equals("drum", "remix")) {
            RLEngine.instance.setGlobalQuantize(newPackInfo.quantize);
            RLEngine.instance.setGlobalDrumQuantize(newPackInfo.drumQuantize);
        }
        dontStoreInDB = false;

        // Pack listeners are called only when the pack id changes. Moving between sessions of the
        // same pack keeps the old packInfo object and fires only onSessionChange.
        if (packInfo == null || packInfo.packId != newPackInfo.packId) {
            // pack has really changed, we notify the listeners
            packInfo = newPackInfo;
            for (PackSessionChangeListener listener : packSessionChangeListeners) {
                listener.onPackChange(packInfo);
            }
        }

        for (PackSessionChangeListener listener : packSessionChangeListeners) {
            listener.onSessionChange(sessionInfo);
        }

        RLAsyncQueryHandler handler = new RLAsyncQueryHandler(serviceContext.getContentResolver()) {
            @Override
            public void onSpecificQueryComplete(int token, Object cookie, Object result) {
                super.onSpecificQueryComplete(token, cookie, result);

                if (result != null) {
                    // Each GridInfo is routed by its type. checkAndCreateGridIfNeeded has already
                    // made sure both the loop and drum types are present.
                    GridInfo[] gridInfos = (GridInfo[]) result;
                    for (GridInfo gridInfo : gridInfos) {
                        GridController gridController = getGridControllerForGridType(gridInfo.gridType);
                        gridController.loadGrid(gridInfo.gridId, gridInfo.padInfos);
                    }
                }
            }
        };
        LoadGridProcess loadGridProcess = new LoadGridProcess(sessionInfo);
        Uri gridFromSessionuri = Grids.gridsFromSessionUri(sessionInfo.sessionId);
        handler.startQuery(0, loadGridProcess, gridFromSessionuri, new String[]{"_id", "gridType"}, null, null, "_id");

        RLAsyncQueryHandler tracksHandler = new RLAsyncQueryHandler(serviceContext.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor c) {
                super.onQueryComplete(token, cookie, c);
                if (c != null) {
                    while (c.moveToNext()) {
                        TrackWrapperInfo trackWrapperInfo = new TrackWrapperInfo();

                        trackWrapperInfo.id = c.getLong(c.getColumnIndex("_id"));
                        trackWrapperInfo.volumeLevel = c.getFloat(c.getColumnIndex("level"));
                        trackWrapperInfo.fxType = RLEngine.Fx_Type.values()[c.getInt(c.getColumnIndex("effectId"))];
                        trackWrapperInfo.fxParamX = c.getFloat(c.getColumnIndex("effectXParam"));
                        trackWrapperInfo.fxParamY = c.getFloat(c.getColumnIndex("effectYParam"));
                        trackWrapperInfo.isMuted = c.getInt(c.getColumnIndex("isMute")) > 0;
                        trackWrapperInfo.isSolo = c.getInt(c.getColumnIndex("isSolo")) > 0;
                        trackWrapperInfo.filterLevel = c.getFloat(c.getColumnIndex("filter"));
                        trackWrapperInfo.eqLow = c.getFloat(c.getColumnIndex("eqBass"));
                        trackWrapperInfo.eqMid = c.getFloat(c.getColumnIndex("eqMid"));
                        trackWrapperInfo.eqHigh = c.getFloat(c.getColumnIndex("eqTreb"));
                        trackWrapperInfo.colorId = c.getInt(c.getColumnIndex("colorId"));
                        trackWrapperInfo.fxLock = c.getInt(c.getColumnIndex("effectLockParam")) == 1;

                        // Solo columns are recorded before the bounds check, so a track whose
                        // column lies beyond the controllers still counts as soloed for
                        // computeSolo.
                        int colNo = c.getInt(c.getColumnIndex("columnNo")); // column index in the DB
                        if (trackWrapperInfo.isSolo) {
                            soloTracks.add(colNo);
                        }

                        // colNo + 1 maps the stored column to the list index after the master
                        // entry. For example, with 8 columns, column 7 uses index 8 and column 8
                        // is skipped.
                        if ((colNo + 1) >= trackControllers.size())
                            continue;

                        trackControllers.get(colNo + 1).loadEqFxParams(trackWrapperInfo);
                    }
                    c.close();

                    // update solos
                    computeSolo();
                }
            }
        };
        Uri tracksFromSessionUri = Tracks.tracksFromSessionUri(sessionInfo.sessionId);
        tracksHandler.startQuery(0, null, tracksFromSessionUri, null, null, null, "_id");

        trackControllers.get(0).loadEqFxParams(masterInfo);
    }

    /**
     * Carries the three results of a pack query from the processing step to the completion
     * callback, which reads them as the query result.
     */
    class InfosWrapper {
        PackWrapperInfo packWrapperInfo;
        SessionWrapperInfo sessionWrapperInfo;
        TrackWrapperInfo masterTrackInfo;
    }

    /**
     * Builds a GridInfo for each grid row of a session, limiting pads to the session's column and
     * row counts. It then adds a generated grid for any missing loop or drum type. The result can
     * be null only when the grid cursor itself is null.
     */
    private final class LoadGridProcess implements OnQueryProcessingObject {
        SessionWrapperInfo sessionWrapperInfo;

        public LoadGridProcess(SessionWrapperInfo sessionWrapperInfo) {
            this.sessionWrapperInfo = sessionWrapperInfo;
        }

        @Override
        public Object onQueryProcessing(Cursor currentCursor) {
            GridInfo[] infos = null;

            if (currentCursor == null) {
                return infos;
            }

            List<GridInfo> gridInfosList = new ArrayList<>();
            while (currentCursor.moveToNext()) {
                // Indices 0 and 1 follow the projection passed to startQuery: _id, then gridType.
                long gridId = currentCursor.getLong(0);
                int gridType = currentCursor.getInt(1);
                // Pads at or beyond the session's column or row count are left out by the
                // selection. Pad column positions are fixed by this projection, and
                // retrieveGridInfo reads them by index.
                Cursor padCursor = serviceContext.getContentResolver().query(RemixLiveDatabaseHelper.Pads.padsFromGridUri(gridId),
                        new String[]{"columnNo", "rowNo", "gain", "pan", "playModeId", "pitch", "mixerChannel", "quantize", "replaySequenceQuantize",
                                "reverse", "repeat", "sampleTrackId", "_id", "linkGroup", "linkLauncher", "shockGroup", "override_attack", "override_decay", "override_sustain",
                                "override_release", "override_start", "override_end", "cut_start", "cut_end", "override_bpm", "override_beats", "timeStretch"}, "columnNo < ? AND rowNo < ?",
                        new String[]{String.valueOf(sessionWrapperInfo.numCols), String.valueOf(sessionWrapperInfo.numRows)}, "_id");
                if (padCursor != null) {
                    GridInfo gridInfo = retrieveGridInfo(gridId, gridType, padCursor);
                    gridInfosList.add(gridInfo);
                    padCursor.close();
                }
            }

            GridInfo[] gridInfos = gridInfosList.toArray(new GridInfo[gridInfosList.size()]);

            currentCursor.close();
            // The loop check's result feeds the drum check, so both generated grids can be added,
            // each growing the array by one.
            gridInfos = checkAndCreateGridIfNeeded(gridInfos, GRID_LOOP_TYPE, sessionWrapperInfo);
            infos = checkAndCreateGridIfNeeded(gridInfos, GRID_DRUM_TYPE, sessionWrapperInfo);

            return infos;
        }
    }

    /**
     * Turns a pads cursor into a flat array in row-major order, sized from the current session's
     * columns times rows. Slots with no pad row stay null. Column indices follow the pads
     * projection, for example 16 is override_attack and 26 is timeStretch.
     */
    private GridInfo retrieveGridInfo(long gridId, int gridType, @NonNull Cursor padCursor) {
        PadWrapperInfo[] padInfos = new PadWrapperInfo[sessionInfo.numCols * sessionInfo.numRows];
        PadWrapperInfo padInfo;
        while (padCursor.moveToNext()) {
            padInfo = new PadWrapperInfo();
            padInfo.gain = padCursor.getFloat(2);
            padInfo.pan = padCursor.getFloat(3);
            padInfo.playModeId = padCursor.getInt(4);
            padInfo.pitch = padCursor.getInt(5);
            padInfo.mixColIndex = padCursor.getInt(6);
            padInfo.quantize = padCursor.getFloat(7);
            padInfo.replayQuantize = padCursor.getFloat(8);
            padInfo.isReverse = padCursor.getInt(9) != 0;
            padInfo.repeatFreq = padCursor.getFloat(10);
            padInfo.sampleId = padCursor.getLong(11);
            padInfo.padId = padCursor.getLong(12);
            padInfo.linkGroup = padCursor.getInt(13);
            padInfo.isLinkLauncher = padCursor.getInt(14) != 0;
            padInfo.shockGroup = padCursor.getInt(15);
            padInfo.cutStart = padCursor.getFloat(22);
            padInfo.cutEnd = padCursor.getFloat(23);
            padInfo.isTimeStretch = padCursor.getInt(26) != 0;

            // A negative sampleId means the pad has no sample. The pad keeps its mixer values, but
            // name, file path and the envelope values stay unset.
            if (padInfo.sampleId >= 0) {
                Uri sampleUri = ContentUris.withAppendedId(Samples.CONTENT_URI, padInfo.sampleId);
                Cursor sampleCursor = serviceContext.getContentResolver().query(sampleUri, new String[]{
                        "name", "filePath", "beats", "bpm", "keyId", "instrumentId", "typeId",
                        "attack", "decay", "sustain", "release", "start", "end", "mediaTypeId"}, null, null, null);
                if (sampleCursor != null) {
                    if (sampleCursor.moveToFirst()) {
                        padInfo.name = sampleCursor.getString(0);
                        padInfo.filePath = sampleCursor.getString(1);
                        padInfo.keyId = sampleCursor.getInt(4);
                        padInfo.instrumentId = sampleCursor.getInt(5);
                        padInfo.sampleType = sampleCursor.getInt(6);

                        // we need to override the following infos eventually (because some are in the local pads table and some just in the packs table)
                        float attack, decay, sustain, release, start, end, bpm;
                        int beats;
                        attack = padCursor.getFloat(16);
                        decay = padCursor.getFloat(17);
                        sustain = padCursor.getFloat(18);
                        release = padCursor.getFloat(19);
                        start = padCursor.getFloat(20);
                        end = padCursor.getFloat(21);
                        bpm = padCursor.getFloat(24);
                        beats = padCursor.getInt(25);

                        // A negative override on the pad means the sample's own value is used. For
                        // example, override_attack of -1 takes the sample's attack, while 0.2
                        // keeps 0.2. Bpm and beats below use > 0 instead, so for them 0 also falls
                        // back.
                        if (attack >= 0) {
                            padInfo.attack = attack;
                        } else {
                            padInfo.attack = sampleCursor.getFloat(7);
                        }
                        if (decay >= 0) {
                            padInfo.decay = decay;
                        } else {
                            padInfo.decay = sampleCursor.getFloat(8);
                        }
                        if (sustain >= 0) {
                            padInfo.sustain = sustain;
                        } else {
                            padInfo.sustain = sampleCursor.getFloat(9);
                        }
                        if (release >= 0) {
                            padInfo.release = release;
                        } else {
                            padInfo.release = sampleCursor.getFloat(10);
                        }
                        if (start >= 0) {
                            padInfo.start = start;
                        } else {
                            padInfo.start = sampleCursor.getFloat(11);
                        }
                        if (end >= 0) {
                            padInfo.end = end;
                        } else {
                            padInfo.end = sampleCursor.getFloat(12);
                        }

                        if (bpm > 0) {
                            padInfo.bpm = bpm;
                        } else {
                            padInfo.bpm = sampleCursor.getFloat(3);
                        }
                        if (beats > 0) {
                            padInfo.beats = beats;
                        } else {
                            padInfo.beats = sampleCursor.getInt(2);
                        }

                        // mediaTypeId is stored as an ordinal of Samples.MediaType.
                        // insertRecordToDB and generateNewSequenceOnPlayer write ordinal() for the
                        // same reason.
                        int mediaTypeIndex = sampleCursor.getInt(13);
                        padInfo.mediaType = Samples.MediaType.values()[mediaTypeIndex];
                    }
                    sampleCursor.close();
                }
            }

            int colNo = padCursor.getInt(0);
            int rowNo = padCursor.getInt(1);
            padInfo.rowNo = rowNo;
            padInfo.colNo = colNo;

            // Row-major slot: with 8 columns, row 2 column 3 lands at 8*2+3 = 19. Pads whose slot
            // is past the array end are dropped instead of overflowing.
            int index = sessionInfo.numCols * rowNo + colNo;
            if (index < padInfos.length) {
                padInfos[index] = padInfo;
            }
        }

        GridInfo gridInfo = new GridInfo();
        gridInfo.gridId = gridId;
        gridInfo.gridType = gridType;
        gridInfo.padInfos = padInfos;
        return gridInfo;
    }

    /**
     * Returns the array unchanged when a grid of the wanted type exists. Otherwise it asks the
     * provider's generate_empty_grid call to create one for the session and reads back its pads
     * with no column or row limit. The new grid is added as one extra element; if the provider
     * gives no grid_id, nothing is added.
     */
    private GridInfo[] checkAndCreateGridIfNeeded(GridInfo[] gridsQueried, int gridTypeToFind, SessionWrapperInfo sessionToCheck) {
        boolean gridFound = false;
        for (GridInfo gridInfo : gridsQueried) {
            if (gridInfo.gridType == gridTypeToFind) {
                gridFound = true;
                break;
            }
        }
        if (!gridFound) {
            // we need to generate a grid of the type we haven't found in DB
            Bundle bundle = new Bundle();
            bundle.putInt("grid_type", gridTypeToFind);
            bundle.putParcelable("session_info", sessionToCheck);
            Bundle result = serviceContext.getContentResolver().call(Packs.CONTENT_URI, "generate_empty_grid", null, bundle);
            assert result != null;
            if (result.get("grid_id") != null) {
                long gridId = result.getLong("grid_id");
                GridInfo newGridInfo = new GridInfo();
                newGridInfo.gridType = gridTypeToFind;
                Cursor padCursor = serviceContext.getContentResolver().query(RemixLiveDatabaseHelper.Pads.padsFromGridUri(gridId),
                        new String[]{"columnNo", "rowNo", "gain", "pan", "playModeId", "pitch", "mixerChannel", "quantize", "replaySequenceQuantize",
                                "reverse", "repeat", "sampleTrackId", "_id", "linkGroup", "linkLauncher", "shockGroup", "override_attack", "override_decay", "override_sustain",
                                "override_release", "override_start", "override_end", "cut_start", "cut_end", "override_bpm", "override_beats", "timeStretch"}, null, null, "_id");
                if (padCursor != null) {
                    int indexOfNewGrid = gridsQueried.length;
                    gridsQueried = Arrays.copyOf(gridsQueried, gridsQueried.length + 1);
                    gridsQueried[indexOfNewGrid] = retrieveGridInfo(gridId, gridTypeToFind, padCursor);
                    padCursor.close();
                }
            }
        }
        return gridsQueried;
    }

    /**
     * Holds one grid as read from the database: its row id, loop or drum type, and row-major pad
     * array, which may contain null slots.
     */
    private class GridInfo {
        long gridId;
        int gridType;
        PadWrapperInfo[] padInfos;
    }

    /**
     * Player indices cover both grids: indices below numPlayersByGrid are loop pads, and higher
     * ones are drum pads after the modulo. For example, with 16 players per grid, player 18 is
     * drum pad 2. getCurrentPlayerIndex does the reverse mapping.
     */
    public PadController getPadControllerForPlayerIndex(int playerIndex) {
        if (playerIndex >= RLEngine.instance.numPlayersByGrid) {
            return gridControllers.get(GRID_DRUM_TYPE).getPadControllerAt(playerIndex % RLEngine.instance.numPlayersByGrid);
        }
        return gridControllers.get(GRID_LOOP_TYPE).getPadControllerAt(playerIndex);
    }

    public int getGridTypeAtPlayerIndex(int playerIndex) {
        return getPadControllerForPlayerIndex(playerIndex).getGridType();
    }

    public TrackController getTrackControllerAt(int index) {
        if (index < 0) {
            return trackControllers.get(0);
        }
        return trackControllers.get(index + 1);
    }

    private Set<CurrentPadControllerListener> currentPadControllerListeners = new HashSet<>();

    /**
     * The immediate callback fires only when the listener was really added, not when it was
     * already in the set. It reports the selected pad of whichever grid is active.
     */
    public void addCurrentPadControllerListener(CurrentPadControllerListener listener, boolean shouldTrigger) {
        boolean hasBeenAdded = currentPadControllerListeners.add(listener);
        if (hasBeenAdded && shouldTrigger) {
            int currentPadIndex;
            if (currentGridType == GRID_LOOP_TYPE) {
                currentPadIndex = currentLoopPadIndex;
            } else {
                currentPadIndex = currentDrumPadIndex;
            }

            listener.onCurrentPadControllerChanged(getGridControllerForGridType(currentGridType).getPadControllerAt(currentPadIndex));
        }
    }

    public void removeCurrentPadControllerListener(CurrentPadControllerListener listener) {
        currentPadControllerListeners.remove(listener);
    }

    public interface CurrentPadControllerListener {
        void onCurrentPadControllerChanged(PadController currentPadController);
    }

    /**
     * Does nothing when the grid is already active. Otherwise it reselects the pad last picked in
     * the target grid, so listeners get that pad.
     */
    public void changeGridSelected(int gridType) {
        if (currentGridType != gridType) {
            changePadIndexSelected(gridType, gridType == GRID_LOOP_TYPE ? currentLoopPadIndex : currentDrumPadIndex);
        }
    }

    /**
     * Updates the per-grid index and the active grid before looking up the pad. A pad that has no
     * info yet gets a database pad id for its column and row in the grid's current grid id, so it
     * can be edited or recorded into.
     */
    public void changePadIndexSelected(int gridType, int padIndexInGrid) {
        if (gridType == GRID_LOOP_TYPE) {
            currentLoopPadIndex = padIndexInGrid;
        } else {
            currentDrumPadIndex = padIndexInGrid;
        }

        currentGridType = gridType;

        GridController currentGridController = gridControllers.get(gridType);
        PadController currentPadController = currentGridController.getPadControllerAt(padIndexInGrid);
        PadWrapperInfo padInfo = currentPadController.getPadWrapperInfo();
        if (padInfo == null) {
            currentPadController.populateEmptyPadId(currentGridController.getCurrentGridId(), RLPlayer.colIndex(padIndexInGrid), RLPlayer.rowIndex(padIndexInGrid));
        }

        for (CurrentPadControllerListener listener : currentPadControllerListeners) {
            listener.onCurrentPadControllerChanged(currentPadController);
        }
    }

    /**
     * Changes only when a session is loaded. The new tempo goes to the engine, and saving to the
     * database is left to onTempoChanged.
     */
    public void updateBpmByIncrement(float increment) {
        if (sessionInfo != null) {
            packInfo.bpm += increment;
            RLEngine.instance.setTempo(packInfo.bpm, true);
        }
    }

    public void setBpm(float bpm) {
        if (sessionInfo != null) {
            packInfo.bpm = bpm;
            RLEngine.instance.setTempo(packInfo.bpm, true);
        }
    }

    /**
     * Restores the pack's reference tempo held in bpmRef, undoing any increments or direct
     * settings.
     */
    public void resetBpm() {
        if (sessionInfo != null) {
            packInfo.bpm = packInfo.bpmRef;
            RLEngine.instance.setTempo(packInfo.bpm, true);
        }
    }

    /**
     * Works on the row that holds the given loop pad. For example, with 8 columns, index 13 is row
     * 1, which covers pads 8 to 15. Each pad in that row with playModeId 0 is given the clicked
     * pad's playing-or-waiting flag as its new player state.
     */
    public void playWholePadLine(int currentLoopPadIndex) {
        if (sessionInfo != null) {
            int rowIndex = currentLoopPadIndex / sessionInfo.numCols;
            GridController loopPadGridController = gridControllers.get(GRID_LOOP_TYPE);

            PadController padController = gridControllers.get(GRID_LOOP_TYPE).getPadControllerAt(currentLoopPadIndex);
            boolean shouldStart = padController.padPlayingOrWaiting();

            for (int i = 0; i < sessionInfo.numCols; i++) {
                int padIndex = i + (sessionInfo.numCols * rowIndex);

                PadController rowIteratorPadController = loopPadGridController.getPadControllerAt(padIndex);
                PadWrapperInfo padInfo = rowIteratorPadController.getPadWrapperInfo();
                if (padInfo != null && padInfo.playModeId == 0) {
                    RLEngine.instance.players.setState(padIndex, shouldStart);
                }
            }
        }
    }

    /**
     * Negative indices, which would reach the master track, are ignored. Track listeners and both
     * grids are told so pad colors follow the track color.
     */
    public void setColorForTrack(int colorID, int trackIdx) {
        if (trackIdx >= 0) {
            TrackController trackController = getTrackControllerAt(trackIdx);
            trackController.setColor(colorID);
            for (TrackChangedListener trackChangedListener : trackListeners) {
                trackChangedListener.onTrackChanged(trackIdx, getTrackControllerAt(trackIdx).getTrackInfo());
            }
            for (GridController gridController : gridControllers) {
                gridController.notifyColorChangedforTrack(trackIdx);
            }
        }
    }

    /**
     * Writes to the engine, the pack object, the pack row and listeners only when the value really
     * changes and a pack is loaded.
     */
    public void setQuantize(float newQuantizeValue) {

        if (packInfo != null && packInfo.quantize != newQuantizeValue) {
            RLEngine.instance.setGlobalQuantize(newQuantizeValue);
            packInfo.quantize = newQuantizeValue;
            ContentValues cv = new ContentValues();
            cv.put("quantize", packInfo.quantize);
            RLAsyncQueryHandler asyncQueryHandler = new RLAsyncQueryHandler(serviceContext.getContentResolver());
            asyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(Packs.CONTENT_URI, packInfo.packId), cv, null, null);

            for (PackSessionChangeListener listener : packSessionChangeListeners) {
                listener.onPackChange(packInfo);
            }
        }
    }

    /**
     * Unlike setQuantize, the engine is updated even with no pack loaded and even when the value
     * is unchanged. Storage and notifications still need a pack.
     */
    public void setDrumQuantize(float newDrumQuantizeValue) {

        RLEngine.instance.setGlobalDrumQuantize(newDrumQuantizeValue);

        if (packInfo != null) {
            packInfo.drumQuantize = newDrumQuantizeValue;
            ContentValues cv = new ContentValues();
            cv.put("drumQuantize", packInfo.drumQuantize);
            RLAsyncQueryHandler asyncQueryHandler = new RLAsyncQueryHandler(serviceContext.getContentResolver());
            asyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(Packs.CONTENT_URI, packInfo.packId), cv, null, null);

            for (PackSessionChangeListener listener : packSessionChangeListeners) {
                listener.onPackChange(packInfo);
            }

        }
    }

    /**
     * A listener set after the last pack finished loading is called at once with true, so late
     * subscribers are not left waiting.
     */
    public void setLastPackLoadedListener(LastPackLoadedListener lastPackLoadedListener) {
        this.lastPackLoadedListener = lastPackLoadedListener;
        if (lastPackHasBeenLoaded && lastPackLoadedListener != null) {
            lastPackLoadedListener.onLastPackLoaded(true);
        }
    }

    public interface LastPackLoadedListener {
        void onLastPackLoaded(boolean hasBeenLoaded);
    }

    /**
     * With shouldtrigger, the new listener gets one callback for each track controller, the master
     * included, so it can build its full state at once.
     */
    public void registerTrackListener(TrackChangedListener trackChangedListener, boolean shouldtrigger) {
        trackListeners.add(trackChangedListener);
        if (shouldtrigger) {
            for (TrackController trackController : trackControllers) {

                trackChangedListener.onTrackChanged(trackController.getColIndex(), trackController.getTrackInfo());
            }
        }

    }

    public void unregisterTrackListener(TrackChangedListener trackChangedListener) {

        trackListeners.remove(trackChangedListener);
    }

    public interface TrackChangedListener {
        void onTrackChanged(int trackNumber, TrackWrapperInfo trackWrapperInfo);
    }

    void notifyTrackChanged(TrackController trackController) {
        for (TrackChangedListener trackListener : trackListeners) {
            trackListener.onTrackChanged(trackController.getColIndex(), trackController.getTrackInfo());
        }
    }

    /**
     * True while some player has a listening native record listener and is in PLAYER_RECORD_ON.
     * The waiting-to-record state does not count.
     */
    public boolean isInPadRecording() {
        return getPlayerIndexRecording() >= 0;
    }

    /**
     * SparseArray keeps its keys sorted, so when several players match, the lowest player index is
     * returned. The result is -1 when none match.
     */
    public int getPlayerIndexRecording() {
        int nativeRecordListenersSize = nativePadRecordListeners.size();
        for (int i = 0; i < nativeRecordListenersSize; i++) {
            NativePadRecordListener nativePadRecordListener = nativePadRecordListeners.valueAt(i);
            int playerIdx = nativePadRecordListener.getPlayerIdx();
            if (nativePadRecordListener.isListening() && RLEngine.instance.players.getPlayerState(playerIdx) == RLPlayer.PLAYER_RECORD_ON) {
                return playerIdx;
            }
        }
        return -1;
    }

    /**
     * Engine callback registered in createInstance. A non-negative index starts an overdub
     * recording on that player, reusing the beat count and media mode of the last
     * startPadRecording call.
     */
    private void onRecordFollowNext(int nextPlayerIdx) {
        if (nextPlayerIdx >= 0) {
            // we start new pad record with instructions previously defined
            startPadRecording(nextPlayerIdx, true, numBeatsToRecord, isRecordingSequence);
        }
    }

    /**
     * Creates an empty MIDI sequence of numBeats for the player's pad under the record directory,
     * in a productId/col-row folder. It removes any Samples row with the same path and inserts a
     * fresh row. Once the insert returns a numeric id, it links the pad to the row and loads it.
     * Each failure shows an error toast and leaves the pad unloaded.
     */
    public void generateNewSequenceOnPlayer(int playerIndex, int numBeats) {

        final PadController padController = getPadControllerForPlayerIndex(playerIndex);

        padController.unLoadSample();
        PadWrapperInfo padWrapperInfo = padController.getPadWrapperInfo();
        int rowIndex = RLPlayer.rowIndex(playerIndex);
        int colIndex = RLPlayer.colIndex(playerIndex);
        if (padWrapperInfo == null) {
            // some empty pad got filled
            padController.populateEmptyPadId(getGridControllerForGridType(padController.getGridType()).getCurrentGridId(), colIndex, rowIndex);
            padWrapperInfo = padController.getPadWrapperInfo();
        }

        final String recordDir = RLEngine.getRecordSampleDir(serviceContext);

        File packProductDir = new File(recordDir, packInfo.productId);

        File destinationSequenceDir = new File(packProductDir, String.valueOf(colIndex) + "-" + String.valueOf(rowIndex));
        final String sequenceFilename = FileUtils.generateNonExistentFilename(destinationSequenceDir, "Sequence", ".mid", 999);
        boolean success = true;
        if (!destinationSequenceDir.exists()) {
            success = destinationSequenceDir.mkdirs();
        }
        // A null filename means the generator found no unused name. In that case, as on a failed
        // mkdirs, nothing is created.
        if (!success || sequenceFilename == null) {
            Toast.makeText(serviceContext, serviceContext.getString(R.string.error_delete_sequence), Toast.LENGTH_LONG).show();
            return;
        }

        final File sequenceFile = new File(destinationSequenceDir, sequenceFilename);
        RLEngine.instance.createSequence(numBeats, sequenceFile.getPath());
        // The file's existence is the only check that the engine call worked.
        if (!sequenceFile.exists()) {
            Toast.makeText(serviceContext, serviceContext.getString(R.string.error_delete_sequence), Toast.LENGTH_LONG).show();
            return;
        }
        final PadWrapperInfo sequencePadInfo = padWrapperInfo;
        sequencePadInfo.filePath = sequenceFile.getPath();
        sequencePadInfo.mediaType = Samples.MediaType.Sequence;
        sequencePadInfo.name = sequenceFilename.replace(".mid", "");
        sequencePadInfo.beats = numBeats;

        // delete current sequence to avoid collision
        serviceContext.getContentResolver().delete(Samples.CONTENT_URI, "filePath =? ", new String[]{sequencePadInfo.filePath});

        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(serviceContext.getContentResolver()) {
            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                super.onInsertComplete(token, cookie, uri);
                if (!TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                    Toast.makeText(serviceContext, serviceContext.getString(R.string.error_delete_sequence), Toast.LENGTH_LONG).show();
                } else {
                    // The pad row's sampleTrackId is updated before the pad loads the info, so the
                    // pad and the database both point at the new sample id.
                    long sampleId = ContentUris.parseId(uri);
                    // give the sequence id to the pad info
                    sequencePadInfo.sampleId = sampleId;
                    ContentValues updateContentValues = new ContentValues();
                    updateContentValues.put("sampleTrackId", sampleId);
                    startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, sequencePadInfo.padId), updateContentValues, null, null);

                    padController.loadPadInfo(sequencePadInfo);
                }
            }
        };

        ContentValues cv = new ContentValues();
        cv.put("filePath", sequenceFile.getPath());
        cv.put("beats", numBeats);
        cv.put("name", sequencePadInfo.name);
        cv.put("mediaTypeId", Samples.MediaType.Sequence.ordinal());
        rlAsyncQueryHandler.startInsert(0, null, Samples.CONTENT_URI, cv);
    }

    /**
     * Needs a loaded pack and a record directory. Overdub is used only when asked for and the pad
     * already has a sample of the same kind (sequence for sequence recording, audio for audio).
     * Otherwise a new take is described with default envelope and mixer values and a new Pattern
     * .mid or Record .wav name. The chosen info is stored under the player index for
     * onRecordPadState to finish later.
     */
    public void startPadRecording(int playerIndex, boolean overdub, int numBeats, boolean isSequence) {

        if (packInfo == null) {
            return;
        }

        // Any listener already on this player is stopped first, so a restart does not leave two
        // recordings tracked for one player.
        if (nativePadRecordListeners.get(playerIndex) != null) {
            nativePadRecordListeners.get(playerIndex).stopListening();
        }

        final String recordDir = RLEngine.getRecordSampleDir(serviceContext);

        if (TextUtils.isEmpty(recordDir)) {
            Toast.makeText(serviceContext, serviceContext.getString(R.string.error_pad_record), Toast.LENGTH_LONG).show();
            return;
        }
        // These fields are shared by all players. They are set here before any early exit below,
        // and onRecordFollowNext reuses them.
        isRecordingSequence = isSequence;
        numBeatsToRecord = numBeats;
        overdubMode = false;
        PadWrapperInfo padRecordInfo = null;
        PadController padController = getPadControllerForPlayerIndex(playerIndex);
        PadWrapperInfo currentPadInfo = padController.getPadWrapperInfo();
        if (overdub && currentPadInfo != null && currentPadInfo.sampleId >= 0 && ((currentPadInfo.mediaType == Samples.MediaType.Sequence && isRecordingSequence) ||
                currentPadInfo.mediaType == Samples.MediaType.Audio && !isRecordingSequence)) {
            // we overdub on current record
            padRecordInfo = currentPadInfo;
            overdubMode = true;
        }

        if (!overdubMode) {

            String extension;
            if (isRecordingSequence) {
                extension = ".mid";
            } else {
                extension = ".wav";
            }

            String filename = FileUtils.generateNonExistentFilename(new File(recordDir), isRecordingSequence ? "Pattern" : "Record", extension, 999);

            if (TextUtils.isEmpty(filename)) {
                Toast.makeText(serviceContext, serviceContext.getString(R.string.error_pad_record), Toast.LENGTH_LONG).show();
                return;
            }

            padRecordInfo = new PadWrapperInfo();
            padRecordInfo.filePath = new File(recordDir, filename).getPath();
            padRecordInfo.name = filename.substring(0, filename.lastIndexOf("."));
            padRecordInfo.bpm = packInfo.bpm;
            padRecordInfo.beats = numBeats;
            padRecordInfo.isTimeStretch = false;
            padRecordInfo.instrumentId = 0;
            padRecordInfo.start = 0;
            padRecordInfo.end = 1;
            padRecordInfo.attack = 0;
            padRecordInfo.decay = 0.5f;
            padRecordInfo.sustain = 1;
            padRecordInfo.release = 0;
            padRecordInfo.cutStart = 0;
            padRecordInfo.cutEnd = 1;
            padRecordInfo.pan = 0.5f;
            padRecordInfo.gain = 0;
            padRecordInfo.pitch = 0;
            padRecordInfo.isUser = true;
            padRecordInfo.replayQuantize = 0;
            // The sample type code depends on the active grid and the media kind. Audio taken
            // while the drum grid is active gets 2, and every other case gets 0.
            padRecordInfo.sampleType = currentGridType != GRID_LOOP_TYPE && !isRecordingSequence ? 2 : 0;
            padRecordInfo.mediaType = isRecordingSequence ? Samples.MediaType.Sequence : Samples.MediaType.Audio;
        }

        // The engine receives the beat count and the listener starts before recording begins.
        // Sequences go through event recording with the pad's replay quantize, and audio goes
        // through the player's record state.
        RLEngine.instance.setRecordNumBeats(numBeats);
        getNativePadRecordListener(playerIndex).startListening();
        if (isRecordingSequence) {
            RLEngine.instance.players.setParamFloat(playerIndex, RLPlayer.SettableFloatParameter.REPLAY_QUANTIZE, padRecordInfo.replayQuantize);
            RLEngine.instance.setRecordSequenceOverdub(overdubMode);
            RLEngine.instance.startEventRecording(playerIndex);
        } else {
            RLEngine.instance.setRecordOverdubOn(overdubMode);
            RLEngine.instance.players.setRecordState(playerIndex, true);
        }


        padRecordInfos.append(playerIndex, padRecordInfo);
    }

    /**
     * A negative padIndex means whichever player is recording now. If neither is given, nothing
     * happens. The stop only changes engine state, and the save happens later in onRecordPadState.
     */
    public void stopPadRecording(int padIndex, boolean shouldStopPlayback) {

        final int playerIndexRecording = getPlayerIndexRecording();

        if (padIndex < 0 && playerIndexRecording < 0) {
            return;
        }

        if (isRecordingSequence) {
            RLEngine.instance.stopEventRecording(padIndex < 0 ? playerIndexRecording : padIndex, shouldStopPlayback);
        } else {
            RLEngine.instance.players.setRecordState(padIndex < 0 ? playerIndexRecording : padIndex, false);
        }
    }

    /**
     * The immediate callback reports the current recording state and player. When nothing is
     * recording, the player is -1 and the pad info is null.
     */
    public void registerPadRecordListener(final OnPadRecordListener listener, boolean shouldTriggerListener) {
        onPadRecordListeners.add(listener);
        if (shouldTriggerListener) {
            listener.onPadRecordChanged(recordingState, getPlayerIndexRecording(), padRecordInfos.get(getPlayerIndexRecording()), isRecordingSequence);
        }
    }

    public void unregisterPadRecordListener(final OnPadRecordListener listener) {
        onPadRecordListeners.remove(listener);
    }

    public interface OnPadRecordListener {
        void onPadRecordChanged(int state, int playerIndex, PadWrapperInfo padWrapperInfo, boolean recordingASequence);
    }

    /**
     * Engine state handler for pad recording. Each branch sets recordingState, notifies listeners
     * and, when a take ends, saves it and moves to the database step. Stopping the native listener
     * is posted to the main looper rather than done inline.
     */
    public void onRecordPadState(final int state, final int playerIndexRecording) {
        if (state == RLPlayer.PLAYER_FREE) {
            // PLAYER_FREE ends a recording only if one was on or waiting. Otherwise the call is
            // ignored and listeners hear nothing.
            if (recordingState == 1 || recordingState == 2) {
                recordingState = 0;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    int playerIndex = playerIndexRecording;

                    @Override
                    public void run() {
                        if (nativePadRecordListeners.get(playerIndex) != null) {
                            nativePadRecordListeners.get(playerIndex).stopListening();
                        }
                    }
                });
                for (OnPadRecordListener onPadRecordListener : onPadRecordListeners) {
                    onPadRecordListener.onPadRecordChanged(recordingState, playerIndexRecording, padRecordInfos.get(playerIndexRecording), isRecordingSequence);
                }
            }
        } else if (state == RLPlayer.PLAYER_RECORD_WAITON) {
            recordingState = 2;
            for (OnPadRecordListener onPadRecordListener : onPadRecordListeners) {
                onPadRecordListener.onPadRecordChanged(recordingState, playerIndexRecording, padRecordInfos.get(playerIndexRecording), isRecordingSequence);
            }
        } else if (state == RLPlayer.PLAYER_RECORD_ON) {
            recordingState = 1;
            for (OnPadRecordListener onPadRecordListener : onPadRecordListeners) {
                onPadRecordListener.onPadRecordChanged(recordingState, playerIndexRecording, padRecordInfos.get(playerIndexRecording), isRecordingSequence);
            }
        } else if (state == RLPlayer.PLAYER_ON) {
            if (TextUtils.equals("drum", "drum") && isRecordingSequence) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    int playerIndex = playerIndexRecording;

                    @Override
                    public void run() {
                        if (nativePadRecordListeners.get(playerIndex) != null) {
                            nativePadRecordListeners.get(playerIndex).stopListening();
                        }
                    }
                });
                recordingState = 0;
                for (OnPadRecordListener onPadRecordListener : onPadRecordListeners) {
                    onPadRecordListener.onPadRecordChanged(recordingState, playerIndexRecording, padRecordInfos.get(playerIndexRecording), isRecordingSequence);
                }

                // A sequence take that reaches PLAYER_ON is finished through saveBeatsnapSequence,
                // which decides between saving in place and saving to a new file.
                saveBeatsnapSequence(playerIndexRecording);
            } else if (isRecordingSequence) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    int playerIndex = playerIndexRecording;

                    @Override
                    public void run() {
                        if (nativePadRecordListeners.get(playerIndex) != null) {
                            nativePadRecordListeners.get(playerIndex).stopListening();
                        }
                    }
                });
                recordingState = 0;
                for (OnPadRecordListener onPadRecordListener : onPadRecordListeners) {
                    onPadRecordListener.onPadRecordChanged(recordingState, playerIndexRecording, padRecordInfos.get(playerIndexRecording), isRecordingSequence);
                }

                RLEngine.instance.saveEventSequence(playerIndexRecording, padRecordInfos.get(playerIndexRecording).filePath);

                if (!overdubMode) {
                    insertRecordToDB(playerIndexRecording);
                } else {
                    PadController padController = getPadControllerForPlayerIndex(playerIndexRecording);
                    padController.refreshRecordedSample(padRecordInfos.get(playerIndexRecording));
                }
                overdubMode = false;
            }
        } else if (state == RLPlayer.PLAYER_OFF) {
            recordingState = 0;
            for (OnPadRecordListener onPadRecordListener : onPadRecordListeners) {
                onPadRecordListener.onPadRecordChanged(recordingState, playerIndexRecording, padRecordInfos.get(playerIndexRecording), isRecordingSequence);
            }

            // An audio take is written to its .wav path. A new audio take is then added to the
            // database, while an overdub on an existing sample needs no new row.
            if (!isRecordingSequence) {
                RLEngine.instance.players.saveSample(playerIndexRecording, padRecordInfos.get(playerIndexRecording).filePath);

                if (!overdubMode) {
                    insertRecordToDB(playerIndexRecording);
                }
            } else if (TextUtils.equals("drum", "drum")) {
                saveBeatsnapSequence(playerIndexRecording);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                int playerIndex = playerIndexRecording;

                @Override
                public void run() {
                    if (nativePadRecordListeners.get(playerIndex) != null) {
                        nativePadRecordListeners.get(playerIndex).stopListening();
                    }
                }
            });

            // overdubMode is cleared on every stop so the next startPadRecording decides it again.
            overdubMode = false;
        }
    }

    /**
     * Saves the player's event sequence. A file that is not under the record directory, such as a
     * pack's own sequence, is never overwritten: the take goes to a new Sequence file in
     * productId/col-row and is inserted as a new sample. A file already in the record directory is
     * saved in place and, when overdubbing, only refreshed in the pad.
     */
    private void saveBeatsnapSequence(int playerIndexRecording) {
        final PadWrapperInfo padRecordInfo = padRecordInfos.get(playerIndexRecording);
        if (padRecordInfo != null) {
            String filePathToSave = padRecordInfo.filePath;
            final String recordDir = RLEngine.getRecordSampleDir(serviceContext);
            File packProductDir = new File(recordDir, packInfo.productId);
            boolean forceNewSequence = false;
            if (!filePathToSave.contains(recordDir)) {
                int rowIndex = RLPlayer.rowIndex(playerIndexRecording);
                int colIndex = RLPlayer.colIndex(playerIndexRecording);

                File destinationSequenceDir = new File(packProductDir, String.valueOf(colIndex) + "-" + String.valueOf(rowIndex));
                if (!destinationSequenceDir.exists()) {
                    destinationSequenceDir.mkdirs();
                }
                String sequenceFilename = FileUtils.generateNonExistentFilename(destinationSequenceDir, "Sequence", ".mid", 999);

                final File sequenceFile = new File(destinationSequenceDir, sequenceFilename);
                padRecordInfo.filePath = sequenceFile.getPath();
                forceNewSequence = true;

            } // otherwise the file already lives in the record dir and is saved in place
            RLEngine.instance.saveEventSequence(playerIndexRecording, padRecordInfo.filePath);

            if (overdubMode && !forceNewSequence) {
                PadController padController = getPadControllerForPlayerIndex(playerIndexRecording);
                padController.refreshRecordedSample(padRecordInfo);
            } else {
                insertRecordToDB(playerIndexRecording);
            }
        }
    }

    /**
     * Saves the current loop pad's recorded events as a new Pattern file and loads it into another
     * player's pad. The take's values are copied through a Parcel so changing the path and name
     * does not touch the source pad's info. Passing true to insertRecordToDB makes the new
     * sequence load into the target player.
     */
    public void saveEventSequenceAndLoadIn(int playerIdx) {
        // the take is in the current loop pad's player
        final PadController recordedPadController = getCurrentLoopPadController();
        final String recordDir = RLEngine.getRecordSampleDir(serviceContext);
        String filename = FileUtils.generateNonExistentFilename(new File(recordDir), "Pattern", ".mid", 999);

        if (TextUtils.isEmpty(filename)) {
            Toast.makeText(serviceContext, serviceContext.getString(R.string.error_pad_record), Toast.LENGTH_LONG).show();
            return;
        }
        // a copy of the take's values under the new file
        Parcel parcel = Parcel.obtain();
        recordedPadController.getPadWrapperInfo().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PadWrapperInfo patternInfo = PadWrapperInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        patternInfo.filePath = new File(recordDir, filename).getPath();
        patternInfo.name = filename.substring(0, filename.lastIndexOf("."));
        patternInfo.mediaType = Samples.MediaType.Sequence;
        RLEngine.instance.saveEventSequence(recordedPadController.getPlayerIndex(), patternInfo.filePath);

        PadController padController = getPadControllerForPlayerIndex(playerIdx);
        // The target pad needs a database id before insertRecordToDB can bind the new sample to
        // it, so an empty pad is given one in the loop grid's current grid.
        if (padController.getPadWrapperInfo() == null) {
            padController.populateEmptyPadId(getGridControllerForGridType(GRID_LOOP_TYPE).getCurrentGridId(), RLPlayer.colIndex(playerIdx), RLPlayer.rowIndex(playerIdx));
        }
        padRecordInfos.append(playerIdx, patternInfo);
        insertRecordToDB(playerIdx, true);
    }

    public void undoLastSequenceInPatternRec() {
        final int currentPlayerIdxRecording = getPlayerIndexRecording();

        // Undo works only during sequence recording on a known player.
        if (isInPadRecording() && isRecordingSequence && currentPlayerIdxRecording >= 0) {
            RLEngine.instance.undoLastSequence(currentPlayerIdxRecording);
        }
    }

    public void manageLoadedPatternStarting(int playerIdx) {

        // absoluteBeatRecStarted uses -1 to mean not set. Once set, the next pattern start uses it
        // as its starting beat, and it is then reset so it is used only once.
        if (!(absoluteBeatRecStarted < 0)) {
            RLEngine.instance.startPatternWithStarBeat(playerIdx, absoluteBeatRecStarted);
            absoluteBeatRecStarted = -1;
        }
    }

    private void insertRecordToDB(final int playerIndexRecording) {
        insertRecordToDB(playerIndexRecording, false);
    }

    /**
     * @param loadSequence whether a sequence is loaded into the player too (a recorded one is already there)
     */
    private void insertRecordToDB(final int playerIndexRecording, final boolean loadSequence) {
        // The pending entry is removed before the insert starts, so a second call for the same
        // player finds nothing and does not insert twice. The player index and the info travel as
        // the token and cookie through every callback below.
        final PadWrapperInfo padRecordInfo = padRecordInfos.get(playerIndexRecording);
        if (padRecordInfo != null) {
            padRecordInfos.remove(playerIndexRecording);

            final ContentValues cv = new ContentValues();
            cv.put("filePath", padRecordInfo.filePath);
            cv.put("name", padRecordInfo.name);
            cv.put("bpm", padRecordInfo.bpm);
            cv.put("beats", padRecordInfo.beats);
            cv.put("start", padRecordInfo.start);
            cv.put("end", padRecordInfo.end);
            cv.put("attack", padRecordInfo.attack);
            cv.put("decay", padRecordInfo.decay);
            cv.put("sustain", padRecordInfo.sustain);
            cv.put("release", padRecordInfo.release);
            cv.put("typeId", padRecordInfo.sampleType);
            cv.put("isUser", true);
            cv.put("mediaTypeId", padRecordInfo.mediaType.ordinal());

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(serviceContext.getContentResolver()) {
                @Override
                protected void onInsertComplete(int token, Object cookie, Uri uri) {
                    super.onInsertComplete(token, cookie, uri);
                    if (uri == null) {
                        Toast.makeText(serviceContext, serviceContext.getString(R.string.error_pad_record), Toast.LENGTH_LONG).show();
                    } else {
                        PadWrapperInfo padInfo = (PadWrapperInfo) cookie;
                        String lastComponent = uri.getLastPathSegment();
                        // A last segment that is not numeric means the provider gave no new row
                        // id. The row is then found by filePath and updated with the same values.
                        // onUpdateComplete finishes the binding.
                        if (!TextUtils.isDigitsOnly(lastComponent)) {
                            // couldn't find the uri, so do search again to find it and carry on
                            startQuery(token, cookie, Samples.CONTENT_URI, new String[]{"_id"}, "filePath=?", new String[]{padInfo.filePath}, null);
                        } else {
                            // now we need to associate this record to pad
                            long newSampleId = Long.parseLong(lastComponent);
                            padInfo.sampleId = newSampleId;

                            if (padInfo == padRecordInfo || padInfo.mediaType != Samples.MediaType.Audio) {
                                PadController padController = getPadControllerForPlayerIndex(token);
                                // it hasn't been overdubbed, so we load it or it is a sequence so we don't actually store anything
                                if (padInfo.mediaType == Samples.MediaType.Sequence && !loadSequence) {
                                    padController.refreshRecordedSample(padInfo);
                                } else {
                                    padController.loadNewSample(padInfo, true);
                                }
                            }
                        }
                    }
                }

                @Override
                protected void onQueryComplete(final int token, Object cookie, Cursor cursor) {
                    super.onQueryComplete(token, cookie, cursor);
                    if (cursor == null) {
                        Toast.makeText(serviceContext, serviceContext.getString(R.string.error_pad_record), Toast.LENGTH_LONG).show();
                    } else {
                        if (cursor.moveToFirst()) {
                            final PadWrapperInfo padWrapperInfo = (PadWrapperInfo) cookie;
                            padWrapperInfo.sampleId = cursor.getLong(0);
                            startUpdate(playerIndexRecording, padRecordInfo, ContentUris.withAppendedId(Samples.CONTENT_URI, padWrapperInfo.sampleId), cv, null, null);
                        } else {
                            Toast.makeText(serviceContext, serviceContext.getString(R.string.error_pad_record), Toast.LENGTH_LONG).show();
                        }
                        cursor.close();
                    }
                }

                @Override
                protected void onUpdateComplete(int token, Object cookie, int result) {
                    super.onUpdateComplete(token, cookie, result);
                    if (result == 0) {
                        Toast.makeText(serviceContext, serviceContext.getString(R.string.error_pad_record), Toast.LENGTH_LONG).show();
                    } else {
                        PadWrapperInfo padInfo = (PadWrapperInfo) cookie;

                        if (padInfo == padRecordInfo || padInfo.mediaType != Samples.MediaType.Audio) {
                            PadController padController = getPadControllerForPlayerIndex(token);
                            // it hasn't been overdubbed, so we load it or it is a sequence so we don't actually store anything
                            if (padInfo.mediaType == Samples.MediaType.Sequence && !loadSequence) {
                                padController.refreshRecordedSample(padInfo);
                            } else {
                                padController.loadNewSample(padInfo, true);
                            }
                        }
                    }
                }
            };
            Log.i("RecordPad", "inserting new record " + padRecordInfo.name + " to player " + playerIndexRecording);
            rlAsyncQueryHandler.startInsert(playerIndexRecording, padRecordInfo, Samples.CONTENT_URI, cv);
        }
    }

    /**
     * Flips the stored solo flag through the track controller and updates soloTracks by value. The
     * Integer cast makes remove look for the column number rather than remove at that list
     * position. Engine mutes are then recomputed for all tracks.
     */
    public void toggleSolo(int trackColIdx) {
        TrackController currentTrackController = getTrackControllerAt(trackColIdx);
        TrackWrapperInfo trackInfo = currentTrackController.getTrackInfo();
        if (trackInfo != null) {
            boolean isSolo = !trackInfo.isSolo ? true : false;
            currentTrackController.setDBSolo(isSolo);
            if (!isSolo) {
                soloTracks.remove((Integer) trackColIdx);
            } else {
                soloTracks.add(trackColIdx);
            }
            computeSolo();
        }
    }

    /**
     * The master at index 0 is skipped, and list index i drives engine track i-1. While any track
     * is soloed, non-solo tracks are muted and solo tracks unmuted. With no solos, each track
     * takes its own mute flag. For example, with soloTracks [2], track 2 plays and all others are
     * muted whatever their mute flag.
     */
    private void computeSolo() {
        int tracksLength = trackControllers.size();
        for (int i = 1; i < tracksLength; i++) {

            TrackController trackController = trackControllers.get(i);

            TrackWrapperInfo trackInfo = trackController.getTrackInfo();
            if (trackInfo != null) {
                if (!trackInfo.isSolo && soloTracks.size() > 0) {

                    RLEngine.instance.tracks.setParam(i-1, RLTrack.SettableParam.MUTE, 1);
                } else if (trackInfo.isSolo) {
                    RLEngine.instance.tracks.setParam(i-1, RLTrack.SettableParam.MUTE, 0);
                } else {
                    RLEngine.instance.tracks.setParam(i-1, RLTrack.SettableParam.MUTE, trackInfo.isMuted ? 1.0f : 0);
                }
                notifyTrackChanged(trackController);
            }
        }
    }

    /**
     * The mute flag is always saved. The engine is changed only when nothing is soloed, because
     * computeSolo's solo rules override mute while any solo is active.
     */
    public void toggleMute(int trackColIdx) {

        TrackController currentTrackController = getTrackControllerAt(trackColIdx);
        TrackWrapperInfo trackInfo = currentTrackController.getTrackInfo();
        if (trackInfo != null) {
            boolean isMuted = !trackInfo.isMuted ? true : false;
            currentTrackController.setDBMute(isMuted);
            if (soloTracks.size() == 0) {
                RLEngine.instance.tracks.setParam(trackColIdx, RLTrack.SettableParam.MUTE, trackInfo.isMuted ? 1.0f : 0);
            }
            notifyTrackChanged(currentTrackController);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the keep-bpm key is read. Other preference changes are ignored.
        if (key.equals("keep_bpm_key")) {
            shouldKeepBpm = sharedPreferences.getBoolean(key, false);
        }
    }

    // called from native code through registerListener
    void onTempoChanged(double tempoValue) {

        // Stores engine tempo changes in the loaded pack's row, keyed by the session's pack id.
        // Changes made while loadSessionFromPack holds dontStoreInDB are skipped.
        if (sessionInfo != null && !dontStoreInDB) {
            packInfo.bpm = (float) tempoValue;

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(serviceContext.getContentResolver());
            ContentValues packCV = new ContentValues();
            packCV.put("bpm", packInfo.bpm);
            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(Packs.CONTENT_URI, sessionInfo.packId), packCV, null, null);
        }
    }

    /**
     * Creates and caches the listener the first time a player records. Later calls for the same
     * index return the same object, so the stop and lookup calls elsewhere find it.
     */
    @NonNull
    private NativePadRecordListener getNativePadRecordListener(int playerIdx) {
        NativePadRecordListener nativePadRecordListener = nativePadRecordListeners.get(playerIdx);
        if (nativePadRecordListener == null) {
            nativePadRecordListener = new NativePadRecordListener(playerIdx);
            nativePadRecordListeners.append(playerIdx, nativePadRecordListener);
        }
        return nativePadRecordListener;
    }

    public GridController getGridControllerForGridType(int gridType) {
        return gridControllers.get(gridType);
    }

    public PadController getCurrentLoopPadController() {
        return getGridControllerForGridType(GRID_LOOP_TYPE).getPadControllerAt(currentLoopPadIndex);
    }

    public PadController getCurrentDrumPadController() {
        return getGridControllerForGridType(GRID_DRUM_TYPE).getPadControllerAt(currentDrumPadIndex);
    }

    /**
     * Maps the selection back to the engine's player numbering. Loop pads use their own index, and
     * drum pads are offset by numPlayersByGrid. For example, with 16 players per grid, drum pad 3
     * is player 19, which getPadControllerForPlayerIndex turns back into drum pad 3.
     */
    public int getCurrentPlayerIndex() {
        return currentGridType == GRID_LOOP_TYPE ? currentLoopPadIndex : RLEngine.instance.numPlayersByGrid + currentDrumPadIndex;
    }
}
