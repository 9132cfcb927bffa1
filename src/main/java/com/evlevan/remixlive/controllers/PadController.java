package com.evlevan.remixlive.controllers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.utils.RLUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class PadController {
    private final static int MSG_GAIN = 11;
    private final static int MSG_PAN = 10;
    private final static int MSG_START = 12;
    private final static int MSG_END = 13;
    private final static int MSG_ATTACK = 14;
    private final static int MSG_DECAY = 15;
    private final static int MSG_SUSTAIN = 16;
    private final static int MSG_RELEASE = 17;
    private final static int MSG_CUT_START = 18;
    private final static int MSG_CUT_END = 19;
    private final static int MSG_OVERRIDED_BPM = 20;
    /**
     * Static, so reported values from every pad controller land in the same batch, keyed by pad
     * id, and share one asynchronous handler.
     */
    private final static UpdateOperationPadObject sPadOperationUpdate = new UpdateOperationPadObject();
    /**
     * Grid-level handler that receives the pad after its listeners have been told it is loading;
     * see loadPadInfo.
     */
    private final GridController.LoadPadHandler loadPadHandlerRef;
    /**
     * Native player slot for this pad; every engine call and every native listener registration is
     * keyed by it.
     */
    private final int playerIndex;
    /**
     * Null until populateEmptyPadId, loadPadInfo or applyInfosAndLoadFromOtherPad assigns it.
     * Several methods check for null, but sampleChanged, refreshRecordedSample, loadNewSample,
     * resetPadInfo, saveCurrentPadInfoState, setPanValue, setGainValue and setTrackIndex require
     * it to be set already.
     */
    private PadWrapperInfo padWrapperInfo;
    private Set<PadChangedListener> padListeners;
    private ContentResolver contentResolver;
    private Context context;
    /**
     * Set by loadNewSample and consumed once, then cleared, by a successful onSampleLoaded.
     */
    private boolean padShouldStartAfterLoad = false;
    /**
     * Compared with PackController.GRID_LOOP_TYPE and GRID_DRUM_TYPE to pick defaults, time
     * stretch, end snapping, track routing and which link and shock setters act.
     */
    private int gridType = 0;
    /**
     * Last player state reported by onStateChanged; padPlayingOrWaiting reads it.
     */
    private int padState;
    // While set, values reported back by the native player are not written to the database
    private boolean dontSaveInDB = false;
    /**
     * Cleared while onSampleLoaded pushes every stored setting into the player, so the echoed
     * per-parameter callbacks do not notify listeners one by one; onSampleLoaded sends a single
     * notification with all parameters instead.
     */
    private boolean dispatchToListeners = true;
    /**
     * Collects column changes per pad and writes them in one pass. Both methods are synchronized
     * on the single shared instance, so a write pass cannot interleave with an add. If the handler
     * runs the operation after several values were added, that pass writes all of them and later
     * passes find an empty map and write nothing.
     */
    private static class UpdateOperationPadObject implements RLAsyncQueryHandler.OnSpecificDatabaseOperationObject{
        private RLAsyncQueryHandler handler;
        /**
         * Counts write passes across all pads; only used in the log line.
         */
        static int numOperations = 0;
        /**
         * Pad id to the columns still waiting to be written for that pad.
         */
        private final LongSparseArray<ContentValues> asynchronousSparseArray = new LongSparseArray<>();
        @Override
        public synchronized void onSpecificOperationObject(ContentResolver contentResolver){
            // Each entry becomes one update on the pad's row, with all of its pending columns
            // together; clearing afterwards stops the same values being written again by the next
            // pass.
            int numPadsToUpdate = asynchronousSparseArray.size();
            numOperations++;
            Log.i("HandlingAsync", "Asynchronous update with size : " + numPadsToUpdate+" numOperations : "+numOperations );
            for (int index = 0; index < numPadsToUpdate; index++) {
                long padId = asynchronousSparseArray.keyAt(index);

                ContentValues cv = asynchronousSparseArray.valueAt(index);
                contentResolver.update(ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padId), cv, null, null);
            }
            asynchronousSparseArray.clear();
        }

        /**
         * The parameter named currentValue receives the new value. Reflection picks the
         * ContentValues.put overload from its runtime class: an autoboxed Float from onBPMChanged
         * selects put(String, Float), an Integer from onBeatsChanged selects put(String, Integer),
         * a Boolean from onLinkLaunchChanged selects put(String, Boolean). If no overload matches,
         * the exception is printed and nothing is queued for that call.
         */
        public synchronized <N> void addValueToUpdate(long padId, String databaseColumnName, N currentValue, ContentResolver contentResolver){
            // Reusing the pending ContentValues merges a second column for the same pad into one
            // update; a repeated column overwrites the value queued before it.
            ContentValues cv = asynchronousSparseArray.get(padId);
            if(cv==null){
                cv = new ContentValues();
            }
            try {
                Method putMethod = cv.getClass().getMethod("put", String.class, currentValue.getClass());
                putMethod.invoke(cv, databaseColumnName, currentValue);

                asynchronousSparseArray.put(padId,cv);

                // Created on first use with the first caller's resolver and kept for every later
                // pad and pass.
                if(handler==null)handler = new RLAsyncQueryHandler(contentResolver);
                handler.startSpecificOperation(0,this);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    private class MessageObject {
        long playerId;
        float param;
    }
    /**
     * Only stores references; the pad model stays null until one of the populate or load methods
     * sets it.
     */
    public PadController(int index, Context context, int gridType, GridController.LoadPadHandler loadPadHandlerRef) {
        playerIndex = index;
        this.loadPadHandlerRef = loadPadHandlerRef;

        padListeners = new HashSet<>();
        contentResolver = context.getContentResolver();
        this.context = context;
        this.gridType = gridType;
    }

    /**
     * Returns true only when the listener was not already registered; with shouldtrigger it is at
     * once told about every parameter, receiving the model as it currently stands.
     */
    public boolean registerPadListener(PadChangedListener padChangedListener, boolean shouldtrigger) {
        boolean check = false;
        if (padListeners.add(padChangedListener)){
            if (shouldtrigger)
                padChangedListener.onPadChanged(padWrapperInfo, PadWrapperInfo.allParams);
            check = true;
        }
        return check;
    }

    public boolean unRegisterPadListener(PadChangedListener padChangedListener) {
        return padListeners.remove(padChangedListener);
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it onto the sample row first.
     * Key, instrument, beats and sample type are always reported; BPM is reported and pushed to
     * the player only when its integer part changes.
     */
    public void sampleChanged(Cursor sampleCursor) {
        Set<Integer> param = new HashSet<>();
        param.add(PadWrapperInfo.KEY_PARAM);
        param.add(PadWrapperInfo.INSTRUMENT_PARAM);
        param.add(PadWrapperInfo.BEATS_PARAM);
        param.add(PadWrapperInfo.SAMPLE_TYPE_PARAM);

        padWrapperInfo.keyId = sampleCursor.getInt(sampleCursor.getColumnIndex("keyId"));
        padWrapperInfo.instrumentId = sampleCursor.getInt(sampleCursor.getColumnIndex("instrumentId"));
        float newBpm = sampleCursor.getFloat(sampleCursor.getColumnIndex("bpm"));
        // For example a stored 120.0 against a new 120.4 gives 120 and 120, so nothing changes;
        // 119.9 against 120.0 gives 119 and 120, so the new tempo is applied.
        if ((int) newBpm != (int) padWrapperInfo.bpm) { //check the int value to avoid score notation diff
            param.add(PadWrapperInfo.BPM_PARAM);
            // The engine gets the new tempo before the model so the player runs at the sample's
            // BPM.
            RLEngine.instance.players.setParamFloat(playerIndex, RLPlayer.SettableFloatParameter.BPM, newBpm);
            padWrapperInfo.bpm = newBpm;
        }

        padWrapperInfo.beats = sampleCursor.getInt(sampleCursor.getColumnIndex("beats"));
        padWrapperInfo.sampleType = sampleCursor.getInt(sampleCursor.getColumnIndex("typeId"));

        for (PadChangedListener listener : padListeners) {
            listener.onPadChanged(padWrapperInfo, param);
        }
    }

    /**
     * Swaps in the recorded sample's model while keeping the previous pad's grid position, mixer
     * channel, pad id, quantize and play mode, then resets the per-pad sound settings in the model
     * only. Just sampleTrackId is written to the pad row, no engine call is made, and listeners
     * are told that every parameter changed.
     */
    public void refreshRecordedSample(PadWrapperInfo recordedPadInfo) {
        PadWrapperInfo oldPadInfo = padWrapperInfo;
        padWrapperInfo = recordedPadInfo;
        // Requires a previous model; its placement fields are copied before the old object is
        // dropped.
        padWrapperInfo.colNo = oldPadInfo.colNo;
        padWrapperInfo.rowNo = oldPadInfo.rowNo;
        padWrapperInfo.mixColIndex = oldPadInfo.mixColIndex;
        padWrapperInfo.padId = oldPadInfo.padId;
        padWrapperInfo.quantize = oldPadInfo.quantize;
        padWrapperInfo.playModeId = oldPadInfo.playModeId;
        // Reset pitch, pan, gain, reverse, repeat and time stretch to their defaults
        resetPadInfo(false);
        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
        ContentValues cv = new ContentValues();
        cv.put("sampleTrackId", padWrapperInfo.sampleId);

        // Pad row now points at the recorded sample; the reset values from resetPadInfo are not
        // part of this update.
        rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);
        for (PadChangedListener listener : padListeners) {
            listener.onPadChanged(padWrapperInfo, PadWrapperInfo.allParams);
        }
    }

    /**
     * Same swap as refreshRecordedSample, but also clears the pad's BPM and beat overrides in the
     * database and then runs the full load path through loadPadInfo, optionally starting the pad
     * once it is loaded.
     */
    public void loadNewSample(PadWrapperInfo newPadInfo, boolean shouldStart) {
        PadWrapperInfo oldPadInfo = padWrapperInfo;
        padWrapperInfo = newPadInfo;
        padWrapperInfo.colNo = oldPadInfo.colNo;
        padWrapperInfo.rowNo = oldPadInfo.rowNo;
        padWrapperInfo.mixColIndex = oldPadInfo.mixColIndex;
        padWrapperInfo.padId = oldPadInfo.padId;
        padWrapperInfo.quantize = oldPadInfo.quantize;
        padWrapperInfo.playModeId = oldPadInfo.playModeId;

        if (TextUtils.equals("drum", "remix")) {
            padWrapperInfo.isTimeStretch = getGridType() == PackController.GRID_LOOP_TYPE;
        }

        // Reset pitch, pan, gain, reverse, repeat and time stretch to their defaults
        resetPadInfo(false);

        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
        ContentValues cv = new ContentValues();
        cv.put("sampleTrackId", padWrapperInfo.sampleId);
        // Both override columns get -1, the same value resetADSR writes and populateEmptyPadId
        // uses for the other override columns.
        cv.put("override_beats",-1);
        cv.put("override_bpm",-1f);

        rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);

        // Stored before loadPadInfo so that the onSampleLoaded for this load finds it.
        padShouldStartAfterLoad = shouldStart;

        loadPadInfo(padWrapperInfo);
   }

    /**
     * Only the engine is changed here: it gets the doubled or halved tempo and recomputes beats,
     * and the model and override columns follow when onBPMChanged and onBeatsChanged report back.
     * For example 120 BPM becomes 240 when doubling and 60 when halving.
     */
    public void doubleOrHalveBeats(boolean isDoubleBeats) {
        float bpm = padWrapperInfo.bpm;
        float beats = padWrapperInfo.beats;
        if (isDoubleBeats) {
            bpm = 2 * bpm;
            beats = 2 * beats;
        } else {
            bpm = 0.5f * bpm;
        }

        RLEngine.instance.players.setParamFloat(playerIndex, RLPlayer.SettableFloatParameter.BPM, bpm);
        RLEngine.instance.players.computeBeats(playerIndex);
    }

    /**
     * Touches the model only; nothing goes to the engine or the database. Pitch 0, pan 0.5 and
     * gain 1 match the values populateEmptyPadId gives a new pad, and time stretch is switched on
     * only for loop grids.
     */
    public void resetPadInfo(boolean applyThem) {
        padWrapperInfo.pitch = 0;
        padWrapperInfo.pan = 0.5f;
        padWrapperInfo.gain = 1;
        padWrapperInfo.isReverse = false;
        padWrapperInfo.repeatFreq = -1;
        padWrapperInfo.isTimeStretch = getGridType() == PackController.GRID_LOOP_TYPE;
    }

    /**
     * Does nothing when no model is set. Otherwise the model keeps its pad settings but loses its
     * sample, which makes isPadEmpty true through the -1 sample id.
     */
    public void unLoadSample() {
        if (padWrapperInfo != null){
            padWrapperInfo.sampleId = -1;
            padWrapperInfo.name = "";
            padWrapperInfo.bpm = -1;
            padWrapperInfo.keyId = -1;
            padWrapperInfo.filePath = "";
            padWrapperInfo.beats = -1;
            padWrapperInfo.cutStart = 0f;
            padWrapperInfo.cutEnd = 1f;

            // Sequences are released through their own engine call; audio players are emptied by
            // loading an empty path.
            if (padWrapperInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Sequence)
                RLEngine.instance.unloadEventSequence(playerIndex);
            else
                RLEngine.instance.players.loadSample(playerIndex, "");

            ContentValues cv = new ContentValues();
            // The pad row keeps its other columns and only loses its sample reference.
            cv.put("sampleTrackId", -1);

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);

            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, PadWrapperInfo.allParams);
            }
        }
    }

    /**
     * Each string names one of the callback methods of this class, so renaming such a method needs
     * the matching string here changed too. dontSaveInDB is held while registering so that any
     * value reported during registration updates the model without being written back.
     */
    public void registerToNative() {
        dontSaveInDB = true;
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._SMP_LOADED, "onSampleLoaded", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam.STATE, "onStateChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._GAIN, "onGainChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._PAN, "onPanChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._START, "onStartChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._END, "onEndChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._CUT_START, "onCutStartChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._CUT_END, "onCutEndChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._ATTACK, "onAttackChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._DECAY, "onDecayChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._SUSTAIN, "onSustainChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._RELEASE, "onReleaseChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._LINK_LAUNCHER, "onLinkLaunchChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._LINK_IDX, "onLinkGroupChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._SHOCK_IDX, "onShockGroupChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._REPLAY_QUANTIZE, "onReplayQuantizeChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._BPM, "onBPMChanged", this);
        RLEngine.instance.players.registerListener(playerIndex, RLPlayer.ListenableParam._BEATS, "onBeatsChanged", this);
        dontSaveInDB = false;
    }

    /**
     * Removes every native callback registered for this controller on its player slot.
     */
    public void unRegisterFromNative() {
        RLEngine.instance.players.unRegisterListener(playerIndex, this);
    }

    /**
     * With a null source the pad is emptied; otherwise the source model is adopted as this pad's
     * model, the full pad row is rewritten and the sample is loaded on the calling worker thread.
     * Nothing happens when this pad has no model yet.
     */
    @WorkerThread
    public void applyInfosAndLoadFromOtherPad(PadWrapperInfo fromPadInfo){
        if (padWrapperInfo == null)
            return;
        if (fromPadInfo == null){
            padWrapperInfo.sampleId = -1;
            padWrapperInfo.filePath = "";
        } else {
            // The source object is reused rather than copied, and its pad id is overwritten first
            // so the save below updates this pad's row, not the source pad's row.
            fromPadInfo.padId = padWrapperInfo.padId;
            padWrapperInfo = fromPadInfo;
        }
        saveCurrentPadInfoState();
        loadSampleOnBackground(padWrapperInfo.sampleId, padWrapperInfo.filePath);
    }

    @MainThread
    public void loadPadInfo(PadWrapperInfo padInfo) {
        padWrapperInfo = padInfo;

        if (Looper.myLooper() == Looper.getMainLooper()){
            for (PadChangedListener padChangedListener : padListeners)
                padChangedListener.onPadLoading(this);
        } else {
            Log.w("LoadPad", "Load Pad Info not called on the main thread !");
            FutureTask<Void> callListenerRunnable = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                    for (PadChangedListener padChangedListener : padListeners)
                        padChangedListener.onPadLoading(PadController.this);
                }
            }, null);
            new Handler(Looper.getMainLooper()).post(callListenerRunnable);
            try {
                // Waits for the posted listener loop to finish; an interruption or listener
                // failure is only printed, and loading continues.
                callListenerRunnable.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        loadPadHandlerRef.postLoadMessage(0, this, padWrapperInfo);
    }

    @WorkerThread
    public void loadSampleOnBackground(final long sampleId, String filePath) {
        String filePathToUse = "";
        if (filePath != null) {
            filePathToUse = filePath;
            RLUtils.fixDeepHouseOBBIssue(filePathToUse, context.getApplicationContext());
            // Files stored in the OBB are copied out first and the sample's new path is saved
            if (filePath.startsWith("OBB:")) {
                filePathToUse = RLUtils.copyOBBFileToSD(filePath, context.getApplicationContext());
                // If the copy gives no path the player is cleared here, and filePathToUse stays
                // empty for the load below.
                if (TextUtils.isEmpty(filePathToUse))
                    RLEngine.instance.players.loadSample(playerIndex, "");
                else {
                    padWrapperInfo.filePath = filePathToUse;
                }
                final String fileFinalPath = filePathToUse;
                if (!TextUtils.isEmpty(filePathToUse)) {
                    // Android's AsyncQueryHandler, which RLAsyncQueryHandler is built on, needs a
                    // looper on the thread that creates it, so the handler is created on the main
                    // thread rather than on this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
                            ContentValues cv = new ContentValues();
                            cv.put("filePath", fileFinalPath);
                            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Samples.CONTENT_URI, sampleId), cv, null, null);
                        }
                    });
                }
            }
        }
        // Sequence media goes through the engine's event-sequence loader; every other media type
        // is loaded as an audio sample.
        if (padWrapperInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Sequence)
            RLEngine.instance.loadEventSequence(playerIndex, filePathToUse);
        else
            RLEngine.instance.players.loadSample(playerIndex, filePathToUse);
    }

    public int getGridType() {
        return gridType;
    }

    /**
     * Sends one parameter id to every listener with the current model.
     */
    public void notifyListeners(int paramId) {
        Set<Integer> param = new HashSet<>();
        param.add(paramId);
        for (PadChangedListener listener : padListeners) {
            listener.onPadChanged(padWrapperInfo, param);
        }
    }

    /**
     * The key is stored on the sample row, found by the sample id, not on the pad row; no engine
     * call is made.
     */
    public void setKeyValue(int keyValue) {
        if (padWrapperInfo != null){
            padWrapperInfo.keyId = keyValue;

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            ContentValues cv = new ContentValues();
            cv.put("keyId", padWrapperInfo.keyId);

            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Samples.CONTENT_URI, padWrapperInfo.sampleId), cv, null, null);

            Set<Integer> param = new HashSet<>();
            param.add(PadWrapperInfo.KEY_PARAM);
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, param);
            }
        }
    }

    /**
     * Quantize goes to the engine, the model, the pad row and the listeners in that order.
     */
    public void setQuantizeValue(float quantizeValue) {
        if (padWrapperInfo != null) {
            padWrapperInfo.quantize = quantizeValue;

            RLEngine.instance.players.setParamFloat(playerIndex, RLPlayer.SettableFloatParameter.QUANTIZE, padWrapperInfo.quantize);

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            ContentValues cv = new ContentValues();
            cv.put("quantize", padWrapperInfo.quantize);
            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);

            Set<Integer> param = new HashSet<>();
            param.add(PadWrapperInfo.QUANTIZE_PARAM);
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, param);
            }
        }
    }

    /**
     * Only the engine is told; the model and the replaySequenceQuantize column change when
     * onReplayQuantizeChanged reports the value back.
     */
    public void setReplayQuantizeValue(float replayQuantizeValue) {
        if (padWrapperInfo != null) {
            RLEngine.instance.players.setParamFloat(playerIndex, RLPlayer.SettableFloatParameter.REPLAY_QUANTIZE, replayQuantizeValue);
        }
    }

    /**
     * Repeat frequency goes to the model, the engine, the pad row and the listeners; resetPadInfo
     * uses -1 for it.
     */
    public void setRepeatValue(float repeatValue) {
        if (padWrapperInfo != null) {
            padWrapperInfo.repeatFreq = repeatValue;
            RLEngine.instance.players.setParamFloat(playerIndex, RLPlayer.SettableFloatParameter.REPEAT, padWrapperInfo.repeatFreq);

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            ContentValues cv = new ContentValues();
            cv.put("repeat", padWrapperInfo.repeatFreq);
            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);

            Set<Integer> param = new HashSet<>();
            param.add(PadWrapperInfo.REPEAT_FREQ_PARAM);
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, param);
            }
        }
    }

    /**
     * Play mode id goes to the model, the engine, the pad row and the listeners.
     */
    public void setPlayMode(int playMode) {
        if (padWrapperInfo != null) {
            padWrapperInfo.playModeId = playMode;
            RLEngine.instance.players.setParamInt(playerIndex, RLPlayer.SettableIntParameter.PLAY_MODE, padWrapperInfo.playModeId);

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            ContentValues cv = new ContentValues();
            cv.put("playModeId", padWrapperInfo.playModeId);
            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);

            Set<Integer> param = new HashSet<>();
            param.add(PadWrapperInfo.PLAY_MODE_PARAM);
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, param);
            }
        }
    }

    /**
     * Steps pitch by one, kept in the range -12 to 12.
     */
    public void setTransposeIncrement(boolean increment) {
        if (padWrapperInfo != null) {
            if (increment) padWrapperInfo.pitch += 1;
            else padWrapperInfo.pitch -= 1;

            // For example pitch 12 plus one gives 13, clamped back to 12; -12 minus one gives -12.
            // The database, the engine and the listeners all get the clamped value.
            if (padWrapperInfo.pitch > 12) padWrapperInfo.pitch = 12;
            else if (padWrapperInfo.pitch < -12) padWrapperInfo.pitch = -12;

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            ContentValues cv = new ContentValues();
            cv.put("pitch", padWrapperInfo.pitch);
            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);

            RLEngine.instance.players.setParamInt(playerIndex, RLPlayer.SettableIntParameter.PITCH, padWrapperInfo.pitch);
            Set<Integer> param = new HashSet<>();
            param.add(PadWrapperInfo.PITCH_PARAM);
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, param);
            }

        }
    }

    /**
     * The pad row stores a boolean while the engine takes 1 for reversed and 0 otherwise.
     */
    public void toggleReverse() {
        if (padWrapperInfo != null) {
            padWrapperInfo.isReverse = !padWrapperInfo.isReverse;

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            ContentValues cv = new ContentValues();
            cv.put("reverse", padWrapperInfo.isReverse);
            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);

            RLEngine.instance.players.setParamInt(playerIndex, RLPlayer.SettableIntParameter.REVERSE, padWrapperInfo.isReverse ? 1 : 0);
            Set<Integer> param = new HashSet<>();
            param.add(PadWrapperInfo.IS_REVERSE_PARAM);
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, param);
            }
        }
    }

    /**
     * Drum grids ignore the toggle; on any other grid type the new flag goes to the pad row, the
     * engine and the listeners.
     */
    public void toggleTimeStretch(){
        if (padWrapperInfo != null && getGridType() != PackController.GRID_DRUM_TYPE) {
            padWrapperInfo.isTimeStretch = !padWrapperInfo.isTimeStretch;

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            ContentValues cv = new ContentValues();
            cv.put("timeStretch", padWrapperInfo.isTimeStretch);
            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);

            RLEngine.instance.players.setTimeStretch(playerIndex, padWrapperInfo.isTimeStretch);
            Set<Integer> param = new HashSet<>();
            param.add(PadWrapperInfo.IS_TIME_STRETCH_PARAM);
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, param);
            }
        }
    }

    /**
     * Requires a model. Writes placement, sample, mixer and playback columns in one asynchronous
     * update; envelope, cut, override and time-stretch columns are not part of it.
     */
    public void saveCurrentPadInfoState(){
        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
        ContentValues cv = new ContentValues();
        cv.put("rowNo", padWrapperInfo.rowNo);
        cv.put("columnNo", padWrapperInfo.colNo);
        cv.put("sampleTrackId", padWrapperInfo.sampleId);
        cv.put("playModeId", padWrapperInfo.playModeId);
        cv.put("mixerChannel", padWrapperInfo.mixColIndex);
        cv.put("gain", padWrapperInfo.gain);
        cv.put("pan", padWrapperInfo.pan);
        cv.put("quantize", padWrapperInfo.quantize);
        cv.put("repeat", padWrapperInfo.repeatFreq);
        cv.put("pitch", padWrapperInfo.pitch);
        cv.put("reverse", padWrapperInfo.isReverse);
        rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);
    }

    public PadWrapperInfo getPadWrapperInfo() {
        return padWrapperInfo;
    }

    @SuppressWarnings("unused")
    public void onSampleLoaded(int callbackState) {
        dontSaveInDB = true;
        if (callbackState == 1) {
            dispatchToListeners = false;
            // The position of each value in these two arrays decides which player parameter it
            // sets, so the order must be kept when fields are added or removed.
            RLEngine.instance.players.setParams(playerIndex,
                    new float[]{padWrapperInfo.gain, padWrapperInfo.pan, padWrapperInfo.quantize, padWrapperInfo.repeatFreq, padWrapperInfo.start, padWrapperInfo.end, padWrapperInfo.attack, padWrapperInfo.decay, padWrapperInfo.sustain, padWrapperInfo.release, padWrapperInfo.bpm, padWrapperInfo.replayQuantize, padWrapperInfo.cutStart, padWrapperInfo.cutEnd}
                    , new int[]{padWrapperInfo.isReverse ? 1 : 0, padWrapperInfo.playModeId, padWrapperInfo.beats, padWrapperInfo.pitch, padWrapperInfo.isLinkLauncher ? 1 : 0, padWrapperInfo.linkGroup, padWrapperInfo.shockGroup});
            // Beats are recomputed after the tempo and beat count above have been applied.
            RLEngine.instance.players.computeBeats(playerIndex);
            if (TextUtils.equals("drum", "remix")) {
                int mixColIndex = padWrapperInfo.mixColIndex;
            } else {
                int trackIndex = 0;
                // On a drum grid columns 0 to 3 go to track 0 and columns 4 and up to track 1: a
                // pad in column 5 plays on track 1, one in column 2 on track 0.
                if (getGridType() == PackController.GRID_DRUM_TYPE) {
                    if (padWrapperInfo.colNo >= 4)
                        trackIndex = 1;
                }
                RLEngine.instance.players.setTrackIdx(playerIndex, trackIndex);
            }
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, PadWrapperInfo.allParams);
            }
            // Re-enabled by a post to the main looper instead of directly, so it takes effect only
            // after the main thread finishes its current work.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatchToListeners = true;
                }
            });

            // Starts at most once per requested load: audio starts its player directly, other
            // media go through PackController.
            if (padShouldStartAfterLoad) {
                padShouldStartAfterLoad = false;
                if (padWrapperInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Audio)
                    RLEngine.instance.players.setState(playerIndex, true);
                else
                    PackController.instance.manageLoadedPatternStarting(playerIndex);
            }
        } else if (callbackState == 0) {
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, PadWrapperInfo.allParams);
            }
        }
        dontSaveInDB = false;
    }

    /**
     * Updates the pad row synchronously on the calling thread, moves the envelope and cut points
     * back to their defaults in the engine, and for an audio pad with a sample on a loop grid
     * restores the tempo and beat count read from the sample row. The model follows through the
     * native callbacks.
     */
    public void resetADSR() {
        if (padWrapperInfo != null) {
            ContentValues padCV = new ContentValues();
            padCV.put("override_bpm", -1);
            padCV.put("override_beats", -1);
            contentResolver.update(ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), padCV, null, null);

            RLEngine.instance.players.moveADSRValue(playerIndex, RLPlayer.SettableFloatParameter.START, 0);
            RLEngine.instance.players.moveADSRValue(playerIndex, RLPlayer.SettableFloatParameter.END, 1);
            RLEngine.instance.players.moveADSRValue(playerIndex, RLPlayer.SettableFloatParameter.ATTACK, 0);
            RLEngine.instance.players.moveADSRValue(playerIndex, RLPlayer.SettableFloatParameter.DECAY, 0.5f);
            RLEngine.instance.players.moveADSRValue(playerIndex, RLPlayer.SettableFloatParameter.SUSTAIN, 1);
            RLEngine.instance.players.moveADSRValue(playerIndex, RLPlayer.SettableFloatParameter.RELEASE, 0);
            RLEngine.instance.players.cutSample(playerIndex, true, 0);
            RLEngine.instance.players.cutSample(playerIndex, false, 1);

            if (padWrapperInfo != null && padWrapperInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Audio && gridType == PackController.GRID_LOOP_TYPE && padWrapperInfo.sampleId >= 0) {
                RLEngine.instance.players.computeBeats(playerIndex);
                // Reads the sample's own tempo and beat count, in that column order, so
                // getFloat(0) is BPM and getInt(1) is beats.
                Cursor c = contentResolver.query(ContentUris.withAppendedId(RemixLiveDatabaseHelper.Samples.CONTENT_URI, padWrapperInfo.sampleId), new String[]{"bpm", "beats"}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        RLEngine.instance.players.setParamFloat(playerIndex, RLPlayer.SettableFloatParameter.BPM, c.getFloat(0));
                        RLEngine.instance.players.setParamInt(playerIndex, RLPlayer.SettableIntParameter.BEATS, c.getInt(1));
                    }
                    c.close();
                }
            }
        }
    }

    /**
     * Sends the change to the engine only; the model and override columns change when the matching
     * callback reports back.
     */
    public void setADSRValue(ADSRController.ADSRType adsrType, float newParam) {
        if (padWrapperInfo != null) {
            RLPlayer.SettableFloatParameter paramToSend = null;
            switch (adsrType) {
                case START:
                    paramToSend = RLPlayer.SettableFloatParameter.START;
                    break;
                case END:
                    // On loop grids the end point is snapped one step instead of set: a value
                    // above the current end snaps forward, one below snaps back, and an equal
                    // value does nothing.
                    if (getGridType() == PackController.GRID_LOOP_TYPE) {
                        if (newParam > padWrapperInfo.end) {
                            RLEngine.instance.players.snapEnd(playerIndex, true);
                        } else if (newParam < padWrapperInfo.end) {
                            RLEngine.instance.players.snapEnd(playerIndex, false);
                        }
                        return;
                    } else {
                        paramToSend = RLPlayer.SettableFloatParameter.END;
                    }
                    break;
                case CUT_START:
                // Both cut points go through cutSample, with the flag telling start from end.
                case CUT_END:
                    boolean isCutStart = adsrType == ADSRController.ADSRType.CUT_START;
                    RLEngine.instance.players.cutSample(playerIndex, isCutStart, newParam);
                    return;
                case ATTACK:
                    paramToSend = RLPlayer.SettableFloatParameter.ATTACK;
                    break;
                case DECAY:
                    paramToSend = RLPlayer.SettableFloatParameter.DECAY;
                    break;
                case SUSTAIN:
                    paramToSend = RLPlayer.SettableFloatParameter.SUSTAIN;
                    break;
                case RELEASE:
                    paramToSend = RLPlayer.SettableFloatParameter.RELEASE;
                    break;
            }
            RLEngine.instance.players.moveADSRValue(playerIndex, paramToSend, newParam);
        }
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    /**
     * Requires a model. Sends no listener notification; the engine gets the new pan before the
     * model and the pad row.
     */
    public void setPanValue(float newPanValue) {
        RLEngine.instance.players.setParamFloat(playerIndex, RLPlayer.SettableFloatParameter.PAN, newPanValue);
        padWrapperInfo.pan = newPanValue;
        //save in db
        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
        ContentValues cv = new ContentValues();
        cv.put("pan", newPanValue);
        rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);
    }

    /**
     * Requires a model. Routes the player to the given mixer track and records it in the model and
     * the pad row before notifying listeners.
     */
    public void setTrackIndex(int trackIndex) {
        padWrapperInfo.mixColIndex = trackIndex;

        ContentValues cv = new ContentValues();
        cv.put("mixerChannel", trackIndex);
        RLEngine.instance.players.setTrackIdx(playerIndex, trackIndex);
        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
        rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);
        Set<Integer> param = new HashSet<>();
        param.add(PadWrapperInfo.MIX_COL_INDEX_PARAM);
        for (PadChangedListener padListener : padListeners)
            padListener.onPadChanged(padWrapperInfo, param);
    }

    /**
     * Requires a model. Like setPanValue, no listener notification is sent.
     */
    public void setGainValue(float newGain) {
        RLEngine.instance.players.setParamFloat(playerIndex, RLPlayer.SettableFloatParameter.GAIN, newGain);
        padWrapperInfo.gain = newGain;
        //save in db
        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
        ContentValues cv = new ContentValues();
        cv.put("gain", newGain);
        rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Pads.CONTENT_URI, padWrapperInfo.padId), cv, null, null);
    }


    /**
     * The instrument belongs to the sample row, found by the sample id; no engine call is made.
     */
    public void setInstrument(int newInstrument) {
        if (padWrapperInfo != null){
            padWrapperInfo.instrumentId = newInstrument;

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            ContentValues cv = new ContentValues();
            cv.put("instrumentId", newInstrument);

            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Samples.CONTENT_URI, padWrapperInfo.sampleId), cv, null, null);

            Set<Integer> param = new HashSet<>();
            param.add(PadWrapperInfo.INSTRUMENT_PARAM);
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, param);
            }
        }
    }

    /**
     * The name belongs to the sample row, found by the sample id; no engine call is made.
     */
    public void setName(String newSampleName) {
        if (padWrapperInfo != null){
            padWrapperInfo.name = newSampleName;

            RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(contentResolver);
            ContentValues cv = new ContentValues();
            cv.put("name", newSampleName);

            rlAsyncQueryHandler.startUpdate(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Samples.CONTENT_URI, padWrapperInfo.sampleId), cv, null, null);

            Set<Integer> param = new HashSet<>();
            param.add(PadWrapperInfo.NAME_PARAM);
            for (PadChangedListener listener : padListeners) {
                listener.onPadChanged(padWrapperInfo, param);
            }
        }
    }

    @SuppressWarnings("unused")
    private void onStateChanged(final int state) {
        padState = state;
    }

    /**
     * True while the last reported state is PLAYER_WAITON or PLAYER_ON.
     */
    public boolean padPlayingOrWaiting() {
        return padState == RLPlayer.PLAYER_WAITON || padState == RLPlayer.PLAYER_ON;
    }

    @SuppressWarnings("unused")
    private void onGainChanged(double value) {
        if (padWrapperInfo != null) {
            updateValueIfNeeded(padWrapperInfo.gain, (float) value, "gain","gain", PadWrapperInfo.GAIN_PARAM);
        }
    }

    @SuppressWarnings("unused")
    private void onPanChanged(double value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.pan, (float) value, "pan", "pan", PadWrapperInfo.PAN_PARAM);
    }

    @SuppressWarnings("unused")
    private void onCutStartChanged(float value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.cutStart, value, "cutStart", "cut_start", PadWrapperInfo.ADSR_PARAM);
    }

    /**
     * Update the values of current mediaModel,
     * update in database (asynchronously) unless dontSaveInDB is set,
     * notify the listeners if dispatchToListeners is set
     * @param currentValue the current value of the media model of our Pad
     * @param value    the new value reported by the player
     * @param parameterName the variable name of the value to modify in the padWrapperInfo
     * @param databaseColumnName the name of the column we store in the database
     * @param UIUpdate the parameter id sent to the listeners;
     *                     when they are notified the padWrapperInfo is already updated
     */
    private <N> void updateValueIfNeeded(N currentValue, N value, String parameterName, String databaseColumnName, int UIUpdate) {
        // Both arguments are boxed to the same wrapper type, so equals compares values of one
        // type. For example a model BPM of 120 and a reported 120 do nothing; a reported 121 sets
        // the bpm field by reflection, queues 121 under override_bpm unless dontSaveInDB is set,
        // and sends BPM_PARAM to listeners if dispatchToListeners is set.
        if(!currentValue.equals(value)){
            try {
                // Requires a public field on PadWrapperInfo with exactly this name. If the lookup
                // fails the error is printed, but the database write and the notification below
                // still happen.
                Field parameter = padWrapperInfo.getClass().getField(parameterName);
                parameter.set(padWrapperInfo,value);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
            if (!dontSaveInDB) sPadOperationUpdate.addValueToUpdate(padWrapperInfo.padId, databaseColumnName, value, contentResolver);
            if (dispatchToListeners) {
                Set<Integer> param = new HashSet<>();
                param.add(UIUpdate);
                for (PadChangedListener listener : padListeners) {
                    listener.onPadChanged(padWrapperInfo, param);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void onBeatsChanged(int value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.beats, value, "beats", "override_beats", PadWrapperInfo.BEATS_PARAM);
    }

    @SuppressWarnings("unused")
    private void onBPMChanged(float value) {
        if (padWrapperInfo != null) {
            updateValueIfNeeded(padWrapperInfo.bpm, value, "bpm", "override_bpm", PadWrapperInfo.BPM_PARAM);
        }
    }

    @SuppressWarnings("unused")
    private void onCutEndChanged(float value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.cutEnd, value, "cutEnd", "cut_end", PadWrapperInfo.ADSR_PARAM);
    }

    @SuppressWarnings("unused")
    private void onStartChanged(float value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.start, value, "start", "override_start", PadWrapperInfo.ADSR_PARAM);
    }

    @SuppressWarnings("unused")
    private void onEndChanged(float value) {
        if (padWrapperInfo != null) {
            updateValueIfNeeded(padWrapperInfo.end, value, "end", "override_end", PadWrapperInfo.ADSR_PARAM);
        }
    }

    @SuppressWarnings("unused")
    private void onAttackChanged(float value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.attack, value, "attack", "override_attack", PadWrapperInfo.ADSR_PARAM);
    }

    @SuppressWarnings("unused")
    private void onDecayChanged(float value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.decay, value, "decay", "override_decay", PadWrapperInfo.ADSR_PARAM);
    }

    @SuppressWarnings("unused")
    private void onSustainChanged(float value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.sustain, value, "sustain", "override_sustain", PadWrapperInfo.ADSR_PARAM);
    }

    @SuppressWarnings("unused")
    private void onReleaseChanged(float value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.release, value, "release", "override_release", PadWrapperInfo.ADSR_PARAM);
    }

    @SuppressWarnings("unused")
    private void onLinkLaunchChanged(int value) {
        if (padWrapperInfo != null){
            updateValueIfNeeded(padWrapperInfo.isLinkLauncher, value > 0, "isLinkLauncher", "linkLauncher", PadWrapperInfo.LINK_LAUNCHER_PARAM);
        }
    }

    @SuppressWarnings("unused")
    private void onLinkGroupChanged(int value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.linkGroup, value, "linkGroup", "linkGroup", PadWrapperInfo.LINK_GROUP_PARAM);
    }

    @SuppressWarnings("unused")
    private void onShockGroupChanged(int value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.shockGroup, value,"shockGroup", "shockGroup", PadWrapperInfo.SHOCK_GROUP_PARAM);
    }

    @SuppressWarnings("unused")
    private void onReplayQuantizeChanged(float value) {
        if (padWrapperInfo != null)
            updateValueIfNeeded(padWrapperInfo.replayQuantize, value, "replayQuantize", "replaySequenceQuantize", PadWrapperInfo.REPLAY_QUANTIZE_PARAM);
    }

    /**
     * Builds a default model for an empty grid cell and inserts its pad row synchronously. Loop
     * grids get quantize -1, play mode 0 and time stretch on; other grids get quantize 0, play
     * mode 2 and time stretch off. The mixer channel starts equal to the column.
     */
    void populateEmptyPadId(long gridId, int colNo, int rowNo) {
        padWrapperInfo = new PadWrapperInfo();
        padWrapperInfo.gain = 1;
        padWrapperInfo.pan = 0.5f;
        padWrapperInfo.attack = -1;
        padWrapperInfo.decay = -1;
        padWrapperInfo.sustain = -1;
        padWrapperInfo.release = -1;
        padWrapperInfo.cutStart = 0f;
        padWrapperInfo.cutEnd = 1f;
        padWrapperInfo.mixColIndex = colNo;
        padWrapperInfo.colNo = colNo;
        padWrapperInfo.rowNo = rowNo;
        padWrapperInfo.pitch = 0;
        padWrapperInfo.isReverse = false;
        if (gridType == PackController.GRID_LOOP_TYPE){
            padWrapperInfo.quantize = -1;
            padWrapperInfo.playModeId = 0;
            padWrapperInfo.isTimeStretch = true;
        } else {
            padWrapperInfo.quantize = 0;
            padWrapperInfo.playModeId = 2;
            padWrapperInfo.isTimeStretch = false;
        }
        // Repeat starts at 0 here, while resetPadInfo uses -1.
        padWrapperInfo.repeatFreq = 0;
        padWrapperInfo.sampleId = -1;

        ContentValues padValue = new ContentValues();
        padValue.put("gain", padWrapperInfo.gain);
        padValue.put("pan", padWrapperInfo.pan);
        padValue.put("override_start", -1);
        padValue.put("override_end", -1);
        padValue.put("override_attack", padWrapperInfo.attack);
        padValue.put("override_decay", padWrapperInfo.decay);
        padValue.put("override_sustain", padWrapperInfo.sustain);
        padValue.put("override_release", padWrapperInfo.release);
        padValue.put("cut_start", padWrapperInfo.cutStart);
        padValue.put("cut_end", padWrapperInfo.cutEnd);
        padValue.put("playModeId", padWrapperInfo.playModeId);
        padValue.put("mixerChannel", padWrapperInfo.mixColIndex);
        padValue.put("columnNo", padWrapperInfo.colNo);
        padValue.put("rowNo",padWrapperInfo.rowNo);
        padValue.put("pitch",padWrapperInfo.pitch);
        padValue.put("reverse", padWrapperInfo.isReverse);
        padValue.put("quantize",padWrapperInfo.quantize);
        padValue.put("repeat",padWrapperInfo.repeatFreq);

        // Links the new row to its grid; a sample id of -1 leaves the pad empty.
        padValue.put("sampleGridId", gridId);
        padValue.put("sampleTrackId",  padWrapperInfo.sampleId);

        Uri padUri = contentResolver.insert(RemixLiveDatabaseHelper.Pads.CONTENT_URI,padValue);
        // The id is parsed only when the returned URI ends in digits; otherwise the new model
        // keeps its default pad id.
        if (padUri != null && TextUtils.isDigitsOnly(padUri.getLastPathSegment())) {
            padWrapperInfo.padId = ContentUris.parseId(padUri);
        }
    }

    @SuppressWarnings("unused")
    public void setLinkGroup(int linkGroup){
        if (padWrapperInfo != null && gridType == PackController.GRID_DRUM_TYPE)
            RLEngine.instance.players.setParamInt(playerIndex, RLPlayer.SettableIntParameter.LINK_IDX, linkGroup);
    }

    @SuppressWarnings("unused")
    public void setShockGroup(int shockGroup) {
        if (padWrapperInfo != null && gridType == PackController.GRID_DRUM_TYPE)
            RLEngine.instance.players.setParamInt(playerIndex, RLPlayer.SettableIntParameter.SHOCK_IDX, shockGroup);
    }

    @SuppressWarnings("unused")
    public void setLinkLaunch(boolean isLinkLauncher) {
        if (padWrapperInfo != null && gridType == PackController.GRID_DRUM_TYPE)
            RLEngine.instance.players.setParamInt(playerIndex, RLPlayer.SettableIntParameter.LINK_LAUNCHER, isLinkLauncher ? 1 : 0);
    }

    /**
     * A pad with no model, or with a negative sample id such as the -1 written by unLoadSample,
     * counts as empty.
     */
    public boolean isPadEmpty(){
        return padWrapperInfo == null || padWrapperInfo.sampleId < 0;
    }

    /**
     * onPadChanged receives the current model and the ids of the parameters that changed, or
     * PadWrapperInfo.allParams for a full refresh; onPadLoading runs on the main thread before a
     * load is handed to the grid's load handler.
     */
    public interface PadChangedListener {
        void onPadChanged(PadWrapperInfo padWrapperInfo, @NonNull Set<Integer> params);

        void onPadLoading(@NonNull PadController padController);
    }

}
