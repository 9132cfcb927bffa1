/*
 * Addresses the native engine's sample players by a flat integer index. Static helpers convert
 * between (grid, column, row), pad-in-grid and player indices using the grid sizes held on
 * RLEngine.instance. Native methods load, edit and play samples at such an index, and per-player
 * parameter callbacks go through NotificationCenter with target PLAYER. Every static helper
 * dereferences RLEngine.instance, so none may run before RLEngine.createInstance.
 */
package com.evlevan.remixlive.nativeInterface;

public class RLPlayer {
	//-----------------------------------------------------------------PUBLIC STATICS
	public static final int PLAYER_FREE = -1;
	public static final int PLAYER_OFF = 0;
	public static final int PLAYER_WAITOFF = 1;
	public static final int PLAYER_ON = 2;
	public static final int PLAYER_WAITON = 3;
	public static final int PLAYER_RECORD_WAITON = 4;
	public static final int PLAYER_RECORD_ON = 5;
	public static final int PLAYER_RECORD_WAITOFF = 6;
	public static final int PLAYER_FADEOUT = 7;
	public static final int PLAYER_WAIT_RETRIG = 8;

	//-----------------------------------------------------------------PRIVATE STATICS
	private static final String[] callbackSignature = {
			"(I)V",
			"(D)V",
			"(I)V",
			"(F)V",
			"(F)V",
			"(F)V",
			"(F)V",
			"(F)V",
			"(F)V",
			"(F)V",
			"(I)V",
			"(D)V",
			"(F)V",
			"(F)V",
			"(D)V",
			"(I)V",
			"(I)V",
			"(I)V",
			"(I)V",
			"(I)V",
			"(I)V",
			"(I)V",
			"(I)V",
			"(F)V",
			"(F)V",
			"(F)V",
			"(F)V",
			"(I)V",
			"(I)V"};


	public final int ANALYSIS_RESULT_BPM = 0;
	public final int ANALYSIS_RESULT_BEATS = 1;
	public final int ANALYSIS_RESULT_DURATION = 2;
	public final int ANALYSIS_RESULT_SAMPLERATE = 3;

	//-----------------------------------------------------------------CONSTRUCTORS
	public RLPlayer() {
	}

	/**
	 * Preview players come after both grids; with 8 columns and 8 rows, numTotalPlayers is 128, so
	 * track 3 maps to 131.
	 */
	public static int previewPlayerIndex(int trackIdx){ return RLEngine.instance.numTotalPlayers + trackIdx; }

	/**
	 * Grid-major, then row, then column. With 8 tracks and 64 players per grid, grid 1, col 2, row
	 * 3 gives 64 + 24 + 2 = 90.
	 */
	public static int playerIndex(int grid, int col, int row) {
		return grid * RLEngine.instance.numPlayersByGrid + row * RLEngine.instance.numTracks + col;
	}

	public static int padIndexInGrid(int col, int row) {
		return row * RLEngine.instance.numTracks + col;
	}

	/**
	 * Inverse of the grid offset: player 90 in grid 1 gives pad 26, the same value
	 * padIndexInGrid(2, 3) returns.
	 */
	public static int padIndexFromPlayerIndex(int grid, int playerIndex) {
		return playerIndex - grid * RLEngine.instance.numPlayersByGrid;
	}

	/**
	 * Meant for an index inside one grid, such as a pad index: 26 gives row 3, while a whole-grid
	 * player index like 90 would give row 11.
	 */
	public static int rowIndex(int playerIndex) {
		return playerIndex / RLEngine.instance.numTracks;
	}

	public static int colIndex(int playerIndex) {
		return playerIndex % RLEngine.instance.numTracks;
	}

	//--------------------------------------------------------------Listener Registration
	public void registerTimeSyncedListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
		String className = NotificationCenter.getClassName(object);
		NotificationCenter.instance.registerTimeSyncedListener(NotificationCenter.TargetType.PLAYER, playerIdx,paramToListen.ordinal(), className, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}
	public void registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
		String className = NotificationCenter.getClassName(object);
		NotificationCenter.instance.registerListener(NotificationCenter.TargetType.PLAYER, playerIdx,paramToListen.ordinal(), className, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}
	public void unRegisterListener(int playerIdx, ListenableParam paramToListen, Object object) {
		NotificationCenter.instance.unRegisterListenerForOneParam(NotificationCenter.TargetType.PLAYER, playerIdx, paramToListen.ordinal(), object);
	}
	/**
	 * Removes every registration object holds on that one player; the overload above removes a
	 * single parameter.
	 */
	public void unRegisterListener(int playerIdx, Object object) {
		NotificationCenter.instance.unRegisterListener(NotificationCenter.TargetType.PLAYER, playerIdx, object);
	}


	//-----------------------------------------------------------------OUT CALLS
	public native void setTrackIdx(int playerIndex , int absoluteIndex);

    public native void setTimeStretch (int playerIndex , boolean setTimeStretch);

	public native void snapEnd (int playerIndex , boolean setSnapEnd);

	/**
	 *
	 * @param sampleToLoad sample file path
	 * @return 0 when sample is loaded and ready, -1 on error
	 */
	public native int loadSample(int playerIndex , String sampleToLoad);
	public native int getWaveform(int idx, float[] array, double start, double stop);
	public native boolean saveSample(int playerIndex , String savePath);
	public native void cutSample(int playerIndex , boolean backwards, float percent);
	/**
	 * Get Duration of the sample in playerIndex,
	 * @param playerIndex AS0/AS1/AP2/AP3...
	 * @return -1 if no player at playerIndex. Duration in ms.
	 */
	public native long getDurationInMs(int playerIndex);
	public native void forceState(int playerIndex , int state);
	public native void setRecordState(int playerIndex , boolean state);
	public native void setState(int playerIndex , boolean state);
	public native void toggleState(int playerIndex);
	public native void setParamInt(int playerIndex, RLPlayer.SettableIntParameter param, int intToSend);
	public native void setParamFloat(int playerIndex, RLPlayer.SettableFloatParameter param, float floatToSend);
	public native void moveADSRValue(int playerIndex, RLPlayer.SettableFloatParameter param, float value);
	public native void setParams(int playerIndex, float[] floatParams, int[] intParams);
	public native void computeBeats(int playerIndex);
	public native void selectPlayer(int playerIndex);

	public native boolean analyseSample(String path, float startAnalysis, float[] results);

	/**
	 * Retrieve the state of a player.
	 * @param playerIndex AS0/ASI/AP0/API...
	 * @return PLAYER_OFF, PLAYER_WAITOFF, PLAYER_ON, PLAYER_WAITON, PLAYER_RECORD_ON
	 */
	public native int getPlayerState(int playerIndex);

	//-----------------------------------------------------------------INNER TYPES
		//These parameters below can be read and writen from and to the AbletonModule
	public enum SettableIntParameter{
		REVERSE,
		PLAY_MODE,
		BEATS,
		PITCH,
		LINK_LAUNCHER,
		LINK_IDX,
		SHOCK_IDX
	}
	/**
	 * Passed to setParamFloat and moveADSRValue.
	 */
	public enum SettableFloatParameter{
		GAIN,
		PAN,
		QUANTIZE,
		REPEAT,
		START,
		END,
		ATTACK,
		DECAY,
		SUSTAIN,
		RELEASE,
		BPM,
		REPLAY_QUANTIZE,
		CUT_START,
		CUT_END
	}
//These parameters can only be read by AbletonModule but can be callbacks
	public enum ListenableParam{
		PROGRESS_STEP,
		PROGRESS_PERCENT,
		STATE,
		_START,
		_END,
		_ATTACK,
		_DECAY,
		_SUSTAIN,
		_RELEASE,
		_BPM,
		_REVERSE,
		_PAN,
		_QUANTIZE,
		_REPEAT,
		_GAIN,
		_BEATS,
		_PITCH,
		_SMP_LOADED,
		_SMP_UPDATED,
		_PLAY_MODE,
		_LINK_LAUNCHER,
		_LINK_IDX,
		_SHOCK_IDX,
		_REPLAY_QUANTIZE,
		_DURATION,
		_CUT_START,
		_CUT_END,
		_CUT_BEATS,
		_RECORD_PRECOUNT_BEAT
	}
}
