/*
 * Bridges the Java side of the app to the native audio engine loaded from native-lib.
 * createInstance builds the single static instance, whose init reads the device's output sample
 * rate and buffer size, sizes the pad grids from resources and calls the native initialize. init
 * then starts a Choreographer loop that, on every frame, pumps native listener notifications and
 * redraws registered views until exit removes it. Static Listener objects hear engineDidStart and
 * engineWillStop around that lifetime. Parameter callbacks are registered with NotificationCenter
 * by enum ordinal, each paired with a JNI signature from callbackSignature.
 */
package com.evlevan.remixlive.nativeInterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Choreographer;

import com.evlevan.common.utils.FileUtils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.objects.TimedSequenceEvent;
import com.evlevan.remixlive.service.RLEngineService;
import com.evlevan.remixlive.widget.ActiveRefreshView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("JniMissingFunction")
public class RLEngine {
	//-----------------------------------------------------------------PUBLIC STATICS
	public static RLEngine instance = null;
	/**
	 * Read by init and forwarded to the native initialize, so it has to be set before
	 * createInstance to reach the engine.
	 */
	public static boolean recordGranted = false;

    public static int NUM_STEPS_PER_BEAT = 8;
    /**
     * Quantize value sent to native code by enableRecordQuantize(true);
     * enableRecordQuantize(false) sends 0.0 instead.
     */
    public static double RECORD_QUANTIZE_VALUE = 0.25;

    //-----------------------------------------------------------------PRIVATE STATICS
    protected static Set<Listener> listeners = new HashSet<Listener>();
    /**
     * JNI method descriptors indexed by ListenableParam ordinal, 17 entries for 17 constants. For
     * example, _TEMPO (ordinal 4) maps to "(D)V", a void callback taking a double, and FX_PARAM
     * (ordinal 6) maps to "([FI)V", taking a float array and an int. Adding or reordering an enum
     * constant needs the same edit here, or the lookup picks the wrong signature or runs past the
     * array.
     */
    private static final String[] callbackSignature = {
			"(F)V",
			"(I)V",
			"(I)V",
			"(F)V",
			"(D)V",
			"(I)V",
			"([FI)V",
			"(I)V",
			"(F)V",
			"(I)V",
			"(I)V",
			"(I)V",
			"(I)V",
			"(Z)V",
			"(Z)V",
			"(Z)V",
			"(I)V"};

	/**
	 * Phase seen by the previous isAlignedWithCross call; it starts at 0.0, so the first call
	 * returns -1 unless the phase is already above 0.
	 */
	private double lastPhase;

	static {
        // Runs when the class is first initialized, before any native method here can be called; a
        // missing library fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    //-----------------------------------------------------------------PUBLIC FIELDS
    public int bufferSize = 1024;
    /**
     * Defaults only; init resets both and then replaces them with the values the device reports.
     */
    public int sampleRate = 44100;

    //-----------------------------------------------------------------PRIVATE FIELDS
    private Choreographer.FrameCallback timedSyncedCallback = new Choreographer.FrameCallback() {
		@Override
		public void doFrame(long frameTimeNanos) {
			refreshAllListeners();
			// activeRefreshViews must not gain or lose views from inside refreshView, because the
			// HashSet iterator is fail-fast and would throw ConcurrentModificationException.
			for (ActiveRefreshView refreshView : activeRefreshViews) {
				refreshView.refreshView();
			}
			Choreographer.getInstance().postFrameCallback(timedSyncedCallback);
		}
	};

    /**
     * Grid geometry set by init: numTracks is the column count, numPlayersByGrid is columns ×
     * rows, and numTotalPlayers covers two grids. RLPlayer's index helpers divide by numTracks, so
     * before init they divide by 0 and throw ArithmeticException.
     */
    public int numTracks = 0;
    public int numPlayersByGrid = 0;
    public int numTotalPlayers = 0;

    public RLTrack tracks = new RLTrack();
    public RLPlayer players = new RLPlayer();
    /**
     * Stays null until init creates it.
     */
    public RLRecorder recorder;
    /**
     * Each view in this set is redrawn once per frame by the Choreographer loop.
     */
    public Set<ActiveRefreshView> activeRefreshViews = new HashSet<ActiveRefreshView>();

	private List<Long> timeSyncedNotificationSenders = new ArrayList<Long>();
	/**
	 * Keyed by player index and shared across calls; getTimedEvents clears it before every fill.
	 */
	private SparseArray<List<TimedSequenceEvent>> timedEventsArray = new SparseArray<List<TimedSequenceEvent>>();

	/**
	 * A listener added while an engine exists is told engineDidStart at once, so it ends up in the
	 * same state as listeners registered before createInstance. Adding it again calls
	 * engineDidStart again, even though the set keeps one entry.
	 */
	public static void addListener(Listener listener) {
		listeners.add(listener);
		if (instance != null) {
			listener.engineDidStart();
		}
	}

	/**
	 * Mirrors addListener: the listener hears engineWillStop only while an engine exists, and
	 * before it is removed.
	 */
	public static void removeListener(Listener listener) {
		if (instance != null) {
			listener.engineWillStop();
		}
		listeners.remove(listener);
	}

	/**
	 * init runs before any listener hears engineDidStart, so listeners already see the grid sizes
	 * and the started native engine. init calls Choreographer.getInstance, so this must run on a
	 * thread that has a Looper.
	 */
	public static void createInstance(Context context) {
		instance = new RLEngine();
		instance.init(context);
		for (Listener listener : listeners) {
			listener.engineDidStart();
		}
	}

	/**
	 * Listeners hear engineWillStop while instance is still set and the native engine still runs;
	 * only then does exit shut it down. Calling this with no instance notifies the listeners and
	 * then throws NullPointerException.
	 */
	public static void deleteInstance() {
		for (Listener listener : listeners) {
			listener.engineWillStop();
		}
		instance.exit();
		instance = null;
	}

	public void registerTimeSyncedNotificationSenderForChoregrapherCallback(long notificationSenderPtr) {
		timeSyncedNotificationSenders.add(notificationSenderPtr);
	}
	public void init(Context context) {
        // initialize native audio system

        bufferSize = 1024;
        sampleRate = 44100;

        final int SDK_INT = Build.VERSION.SDK_INT;

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getProperty returns a string or null. Null keeps the 44100 default, and text that cannot
        // be parsed also falls back to 44100.
        String nativeParam = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (nativeParam != null) {
            try {
                sampleRate = Integer.parseInt(nativeParam);
            } catch (NumberFormatException numberFormatException) {
                sampleRate = 44100;
            }
        }
        nativeParam = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (nativeParam != null) {
            try {
                bufferSize = Integer.parseInt(nativeParam);
            } catch (NumberFormatException numberFormatException) {
                bufferSize = 1024;
            }
        }
        // Floor on the buffer size; for example, a device reporting 192 frames gets 256.
        if (bufferSize < 256) bufferSize = 256;

        Resources res = context.getResources();
        // Grid size comes from integer resources. For example, 8 columns and 8 rows give numTracks
        // 8, numPlayersByGrid 64 and numTotalPlayers 128.
        int cols = res.getInteger(R.integer.numCols);
        int rows = res.getInteger(R.integer.numRows);
        numTracks = cols;
        numPlayersByGrid = numTracks * rows;
        numTotalPlayers = numPlayersByGrid * 2;

        //For fx
	    final boolean intFxFilter = res.getBoolean(R.bool.eq_enabled);

			// The sizes computed above go to the native engine, with the record directory passed
			// in the slot named emptySamplePath and false for the low-latency mixer.
			initialize(bufferSize, sampleRate, cols, rows, getRecordDir(context), recordGranted, intFxFilter, false);

	    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	// -1 means no value has been stored yet. The preference is then seeded with one buffer's
    	// duration in whole milliseconds: 1024 frames at 44100 Hz gives 1024000/44100 = 23, and
    	// 256 at 48000 gives 5. A stored value is left untouched on later starts, and commit
    	// writes it synchronously.
    	final int latencyInMS = defaultSharedPreferences.getInt("abl_latency_compensation_seekbar", -1);
	    if (latencyInMS < 0) {
			final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
			final int bufferLatencyMs = 1000 * bufferSize / sampleRate;
			edit.putInt("abl_latency_compensation_seekbar", bufferLatencyMs);
			edit.commit();
	    }

	    // Called only so that both folders exist; the returned paths are discarded.
	    getPublicImportDir(context);
	    getPublicExportDir(context);

        recorder = new RLDjMixRecorder(context, getRecordDir(context), sampleRate, 2);


        // The frame loop starts last, on this thread's Choreographer. exit removes the callback
        // through the calling thread's Choreographer, so exit should run on the same thread as
        // init.
        Choreographer.getInstance().postFrameCallback(timedSyncedCallback);
    }

    /**
     * Drops every NotificationCenter registration keyed on this engine object for target ENGINE,
     * index 0. The frame callback is removed before shutdown, so the per-frame loop stops calling
     * into the native engine before it shuts down.
     */
    public void exit () {
		RLEngine.this.unRegisterListener(this);
		Choreographer.getInstance().removeFrameCallback(timedSyncedCallback);
        shutdown();
    }


    /**
     * @return A tab containing the informations needed by the Report tools for the easy answer tool.
     */
    public int[] getInfoForEmail() {
        // Fixed order, [sampleRate, bufferSize], holding the values left by init's fallbacks and
        // its 256 floor.
        int[] info = new int[2];
        info[0] = sampleRate;
        info[1] = bufferSize;
        return info;
    }


	//--------------------------------------------------------------Listener Registration
	public void registerListener(ListenableParam paramToListen, String callbackName, Object object) {
		// The enum ordinal serves both as the parameter id sent to NotificationCenter and as the
		// index into callbackSignature. The target index is always 0 for the engine, and
		// callbackName is paired with the signature for that ordinal.
		String className = NotificationCenter.getClassName(object);
		NotificationCenter.instance.registerListener(NotificationCenter.TargetType.ENGINE, 0,paramToListen.ordinal(), className, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public void registerTimeSyncedListener(ListenableParam paramToListen, String callbackName, Object object) {
		// Same pairing as registerListener, but registered through NotificationCenter's
		// time-synced path.
		String className = NotificationCenter.getClassName(object);
		NotificationCenter.instance.registerTimeSyncedListener(NotificationCenter.TargetType.ENGINE, 0,paramToListen.ordinal(), className, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public void unRegisterListener(ListenableParam paramToListen, Object object) {
		// Removes only the one parameter's registration for object; the overload below removes all
		// of object's engine registrations.
		NotificationCenter.instance.unRegisterListenerForOneParam(NotificationCenter.TargetType.ENGINE, 0, paramToListen.ordinal(), object);
	}
    public void unRegisterListener(Object object) {
	    NotificationCenter.instance.unRegisterListener(NotificationCenter.TargetType.ENGINE, 0, object);
    }

    /**
     * Returns the samples folder under the app data dir, creating it if it is missing. It gives
     * null when there is no data dir, "" when creation fails and logs an error, and the absolute
     * path otherwise.
     */
    private static String getSampleDir(Context context) {
		String sampleDirPath;
		final File applicationDataDir = FileUtils.getApplicationDataDir(context);
		if (applicationDataDir == null) sampleDirPath = null;
		else {
			final File file = new File(applicationDataDir, "samples");

			if (!file.exists() && !file.mkdirs()) {
				sampleDirPath = "";
				Log.e("RL Sample Dir", "Directory not created");
			}
			else {
				sampleDirPath = file.getAbsolutePath();
			}
		}

		return sampleDirPath;
	}

	/**
	 * Builds samples/records on top of getSampleDir. A null from getSampleDir propagates;
	 * otherwise the same "" or absolute-path result rules apply.
	 */
	public static String getOrCreateDir(Context context){
		String sampleDirPath;
		final String sampleDir = getSampleDir(context);
		if (sampleDir == null) sampleDirPath = null;
		else {
			final File file = new File(sampleDir, "records");

			if (!file.exists() && !file.mkdirs()) {
				sampleDirPath = "";
				Log.e("RL Sample Record Dir", "Directory not created");
			}
			else {
				sampleDirPath = file.getAbsolutePath();
			}
		}

		return sampleDirPath;
	}

	/**
	 * Resolves and creates the same samples/records path as getOrCreateDir, with the same null, ""
	 * and path results.
	 */
	public static String getRecordSampleDir(Context context) {
		String sampleDirPath;
		final String sampleDir = getSampleDir(context);
		if (sampleDir == null) sampleDirPath = null;
		else {
			final File file = new File(sampleDir, "records");

			if (!file.exists() && !file.mkdirs()) {
				sampleDirPath = "";
				Log.e("RL Sample Record Dir", "Directory not created");
			}
			else {
				sampleDirPath = file.getAbsolutePath();
			}
		}

		return sampleDirPath;
	}

	/**
	 * Hidden .rldbz folder under the app data dir, created on demand, with the same null, "" and
	 * path results as getSampleDir.
	 */
	public static String getPrivateImportDir(Context context) {
		String sampleDirPath;
		final File applicationDataDir = FileUtils.getApplicationDataDir(context);
		if (applicationDataDir == null) sampleDirPath = null;
		else {
			final File file = new File(applicationDataDir, ".rldbz");

			if (!file.exists() && !file.mkdirs()) {
				sampleDirPath = "";
				Log.e("RL Sample Dir", "Directory not created");
			}
			else {
				sampleDirPath = file.getAbsolutePath();
			}
		}

		return sampleDirPath;
	}

	/**
	 * Import_pack_here folder under the app data dir; init calls it so that the folder exists from
	 * the start.
	 */
	public static String getPublicImportDir(Context context) {
		String sampleDirPath;
		final File applicationDataDir = FileUtils.getApplicationDataDir(context);
		if (applicationDataDir == null) sampleDirPath = null;
		else {
			final File file = new File(applicationDataDir, "Import_pack_here");

			if (!file.exists() && !file.mkdirs()) {
				sampleDirPath = "";
				Log.e("RL Sample Dir", "Directory not created");
			}
			else {
				sampleDirPath = file.getAbsolutePath();
			}
		}

		return sampleDirPath;
	}

	/**
	 * Exports folder under the app data dir; it is also created during init.
	 */
	public static String getPublicExportDir(Context context) {
		String sampleDirPath;
		final File applicationDataDir = FileUtils.getApplicationDataDir(context);
		if (applicationDataDir == null) sampleDirPath = null;
		else {
			final File file = new File(applicationDataDir, "Exports");

			if (!file.exists() && !file.mkdirs()) {
				sampleDirPath = "";
				Log.e("RL Sample Dir", "Directory not created");
			}
			else {
				sampleDirPath = file.getAbsolutePath();
			}
		}

		return sampleDirPath;
	}

	/**
	 * Unlike the String helpers, this one reports both a missing data dir and a failed creation as
	 * null, never as "".
	 */
	public static File getPacksDirFile(Context context) {
		File packsDir;
		final File applicationDataDir = FileUtils.getApplicationDataDir(context);
		if (applicationDataDir == null) packsDir = null;
		else {
			packsDir = new File(applicationDataDir, "packs");

			if (!packsDir.exists() && !packsDir.mkdirs()) {
				Log.e("RL Sample Dir", "Directory not created");
				packsDir = null;
			}
		}

		return packsDir;
	}

	public static String getRecordDir(Context context) {
		String recordDir = null;
		// Both arguments are string constants, so the first branch always matches and the folder
		// is the BeatSnapRecords music subfolder.
		if (TextUtils.equals("drum", "drum")) {
			recordDir = FileUtils.getMusicSubDir(context, "BeatSnapRecords");
		} else if (TextUtils.equals("drum", "remix")) {
			recordDir = FileUtils.getMusicSubDir(context, "RemixliveRecords");
		}
		return recordDir;
	}

	public void clearSequence(int playerIdx) {
    // Shorthand for the native clearSequence with following set to false.
    clearSequence(playerIdx, false);
  }

  public void enableRecordQuantize(boolean pEnable) {
    setRecordQuantizeValue(pEnable?RECORD_QUANTIZE_VALUE:0.0);
  }

	public SparseArray<List<TimedSequenceEvent>> getTimedEvents(int pIndex) {
		// Returns the shared timedEventsArray after the native parse; the only Java code that
		// fills it is timedEventReceived. The same object comes back on every call, so a result
		// kept from an earlier call is cleared and refilled by the next one.
		timedEventsArray.clear();
		parseTimedEventsInSequence(pIndex);
		return timedEventsArray;
	}

	/**
	 * Groups events into start/end pairs per player: pStartOrEnd 0 is a start, and any other value
	 * is an end. The first event for a player always opens a new pair, so an end arriving first
	 * closes a pair whose start was never set.
	 */
	private void timedEventReceived(int pIndex, int pStartOrEnd, double pTimestampMs) {
		List<TimedSequenceEvent> timedEventsForPlayerIdx = timedEventsArray.get(pIndex);
		TimedSequenceEvent currentTimedEvent;
		if (timedEventsForPlayerIdx == null) {
			timedEventsForPlayerIdx = new ArrayList<TimedSequenceEvent>();
			timedEventsArray.put(pIndex, timedEventsForPlayerIdx);
			currentTimedEvent = new TimedSequenceEvent();
			timedEventsForPlayerIdx.add(currentTimedEvent);// play on from the start so first item is stop event
		} else {
			//there are already timed events for this player
			currentTimedEvent = timedEventsForPlayerIdx.get(timedEventsForPlayerIdx.size() - 1);
			// A new pair opens only when the last pair is completed and a start arrives. Any other
			// event updates the last pair in place.
			if (currentTimedEvent.isCompleted() && pStartOrEnd == 0) {
				//if it is a new start event so create the new timedEvent instance
				currentTimedEvent = new TimedSequenceEvent();
				timedEventsForPlayerIdx.add(currentTimedEvent);
			}
		}

		if (pStartOrEnd == 0) {
			currentTimedEvent.setStartTimeMs((float) pTimestampMs);
		} else {
			//there can be a case in which the start and the end are same timestamp, this leads to the sequence stop instead of starting it
			//so this case i simply add 2ms to resolve this issue
			pTimestampMs = currentTimedEvent.getStartTimeMs() > 0 && pTimestampMs - currentTimedEvent.getStartTimeMs() < 1 ? pTimestampMs + 2 : pTimestampMs;
			currentTimedEvent.setEndTimeMs((float) pTimestampMs);
		}
	}

	/**
	 * Tell if it is the moment which is good for a play
	 * @param crossOffset Often negative offset of one sequence side to ajust it to the cross.
	 * @param oldPhase Unused, the stored last phase is compared instead.
	 * @return The new phase or -1 if it is not the moment.
	 */
	double isAlignedWithCross(double crossOffset, double oldPhase) {
		// -1 = not yet !
		// -----------0-------1-------2--------3-------4--------
		//                       mmmmmmm
		// -------0-------1-------2--------3-------4--------
		//                       mmmmmmm
		//            x                -1
		//                 x           5
		//                      x      3
		//                           x -1

		double crossPhase = 0;
		try {
			// A RemoteException is printed and leaves crossPhase at 0 for the comparison below.
			crossPhase = RLEngineService.crossSyncService.getPhase();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (crossOffset != 0) {
			crossPhase -= crossOffset;
			// a key point is not before 0
			while (crossPhase < 0) {
				crossPhase += 4;
			}
		}

		// A phase not above the last one yields -1. For example, lastPhase 3.9 followed by 0.1
		// returns -1, and a next phase of 0.3 returns 0.3. lastPhase is updated even when -1 is
		// returned, so a wrap suppresses a single call.
		double alignedPhase = crossPhase <= lastPhase ? -1 : crossPhase;
		lastPhase = crossPhase;
		return alignedPhase;
	}

	//-----------------------------------------------------------------OUT CALLS
	private native void setRecordQuantizeValue(double quantizeStartRecord);
  public native void setMpcMode(boolean pMpcMode);
    public native void startPatternWithStarBeat(int masterIdx, double delayedBeat);
	/**
	 * Static natives need no engine instance, only the library loaded by the static block.
	 */
	public static native int numStepsPerBeat();
	public static native double numSequenceTicksPerBeat();

	public native int patternPlayerIndex();
	public native double getStartBeat(int index);//for index recorded pad
	public native void setQuantizePatternPlayer(float quantize);
	public native void resetPatternPlayer();


	public native void trackEvent(int playerIndex, int eventIndex);//0 for start, 1 for end
	public native void clearSequence(int playerIndex, boolean following);
	public native void undoLastSequence(int playerIndex);

	public native void loadEventSequence(int playerIndex , String eventSequencePath);
	public native void unloadEventSequence(int playerIndex);
	public native void saveEventSequence(int playerIndex , String eventSequencePath);
	public native boolean isEventRecording(int playerIndex);
	public native void startEventRecording(int playerIndex);
	public native void stopEventRecording(int playerIndex, boolean pFollow);
	public native void parseTimedEventsInSequence(int playerIndex);


	public native void refreshAllListeners();
	public native void setRecordSequenceOverdub(boolean enabled);
	public native void setRecordOverdubOn(boolean enabled);
	public native void setRecordNumBeats(int numBeats);
    public native void toggleSelectedSequencePlayState(boolean tapToPlay);
	public native void setOneShotRetriggerMode(boolean enabled);
	public native void activateRecord(boolean enabled);
    public native void createSequence(double length, String name);
	public native void setGlobalQuantize (float quantize);
	public native void setGlobalDrumQuantize(float quantize);
	public native void setRoll(boolean enabled, float subdiv);

	/**
	 * param is one of the SettableParam constants.
	 */
	public native void setFloatParam(SettableParam param, float value);

    public native void selectFx(Fx_Type fxType);
    public native void enableFx(boolean enabled);
    public native void setFxParam(float fxParamIndex, float value);

    public native void onBackground(boolean enabled);

    /**
     * Called once from init with the sizes and paths it computed.
     */
    public native boolean initialize(int bufferSize, int sampleRate, int numCols, int numRows, String emptySamplePath, boolean recordGranted, boolean enableEqualizer, boolean useLowLatencyMixer);

    /**
     * Called by exit after the frame callback has been removed.
     */
    public native boolean shutdown();

    public native void setMetronomeState(boolean pEnable);
    public native void setMetronomeFiles(String pMetronomeBigFile, String pMetronomeSmallFile);
    public native void setMetronomeVolume(float pVolume);

    public native boolean setClockState(boolean pIsPlaying);
	public native void setTempo(double newBPM, boolean useSampleRate);
	public native void enableABLink(boolean enable);
	public native void setABLinkQuantum(int quantum);
	public native void setABLinkLatency(double latencyMs);

	/**
	 * Wake up all the registered TimedListeners.
	 *
	 * @param tickIdx The tick index updateTimeSynced.
	 */
	public native void wakeTimeSyncedNotificationSenders(long[] senders, int tickIdx);

	public native void setPlayFollow(boolean enabled);
	public native boolean getPlayFollow();
	public native int getPlayFollowSelectedPlayerState();
	public native int getPlayFollowSelectedPlayerIndex();

	public native void setHQRecording(boolean enabled);
    public native void setHQLimiter(boolean enabled);

	/**
	 * Effect choices passed to selectFx.
	 */
	public enum Fx_Type {
        NONE,
        DELAY,
        FILTER,
        FLANGER,
        REVERB,
        PING_PONG_DELAY,
        WHOOSH
    }

	//These parameters below can be read and writen from and to the Engine
	public enum SettableParam {
			SNAP_EDIT_BEAT;
	}

	//These parameters can only be read by Engine but can be callbacks
	public enum ListenableParam{
		MASTER_VU_METER,
		MASTER_CLOCK_STEP,
		MASTER_CLOCK_STATE,
	  RECORD_COUNTDOWN_BEAT_NORMAL,
		_TEMPO,
		FX_ENABLED,
		FX_PARAM,
		ABL_PEERS_NUMBER,
		_SNAP_EDIT_BEAT,
		PLAYFOLLOW_SELECTION,
		PLAYFOLLOW_FUTURE_SELECTION,
		PLAYFOLLOW_SELECTION_DENIED,
		PLAYFOLLOW_PLAYING,
		PLAYFOLLOW_LOOPING,
		PLAYFOLLOW_ENABLED,
	  RECORD_UNDO_POSSIBLE,
	  _RECORD_FOLLOW_NEXT,
	}

	//-----------------------------------------------------------------INNER CLASSES
	public interface Listener {
		void engineDidStart();
		void engineWillStop();
	}
}
