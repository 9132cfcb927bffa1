/*
 * Robolectric tests that drive RLEngine and its players, tracks and recorder while the main
 * looper's clock is stepped by hand. This makes quantized waits, recording lengths and deferred
 * callbacks happen at known times. Listeners are registered by method name on this test object.
 * The private on… methods append each reported value to a list, and the tests compare those lists
 * with the expected sequence. setUp creates a fresh engine and keeps its player set; tearDown
 * deletes the engine. Tests that need to watch creation delete and recreate the engine themselves.
 */
package com.evlevan.remixlive.nativeInterface;

import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import com.evlevan.common.service.IMvSync;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.objects.TimedSequenceEvent;
import com.evlevan.remixlive.service.RLEngineService;
import com.evlevan.remixlive.widget.ActiveRefreshView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RLEngineTest {
	/**
	 * Each list holds, in call order, the values given to one callback below. JUnit builds a new
	 * instance for each test, so every test starts with empty lists.
	 */
	private final List<Integer> states = new ArrayList<>();
	private final List<Integer> loaded = new ArrayList<>();
	private final List<Boolean> loadedOnMainThread = new ArrayList<>();
	private final List<Double> progress = new ArrayList<>();
	private final List<Double> gains = new ArrayList<>();
	private final List<Double> pans = new ArrayList<>();
	private final List<Double> tempos = new ArrayList<>();
	private final List<Integer> clockStates = new ArrayList<>();
	private final List<Float> trackValues = new ArrayList<>();
	private final List<Integer> mutes = new ArrayList<>();
	private final List<Integer> recordStates = new ArrayList<>();
	private final List<Double> recordDurations = new ArrayList<>();
	/**
	 * Net count of engine start and stop notices received by the listener in the first test.
	 */
	private int engineStarts;
	private Context context;
	private RLPlayer players;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Frame callbacks are held back until the looper's clock is moved, which advance does, so
		// frame timing follows the test.
		ShadowChoreographer.setPaused(true);
		RLEngine.createInstance(context);
		players = RLEngine.instance.players;
	}

	@After
	public void tearDown() {
		RLEngine.deleteInstance();
	}

	//-----------------------------------------------------------------JOBS
	@Test
	public void engineStartsWithTheGridOfTheResourcesAndTellsItsListeners() {
		// The engine made by setUp is dropped so that a listener can be added before the engine is
		// created.
		RLEngine.deleteInstance();
		RLEngine.Listener listener = new RLEngine.Listener() {
			@Override
			public void engineDidStart() {
				engineStarts++;
			}

			@Override
			public void engineWillStop() {
				engineStarts--;
			}
		};
		RLEngine.addListener(listener);
		RLEngine.createInstance(context);
		RLEngine.removeListener(listener);
		// A listener added before creation and removed right after gets no start notice, so
		// createInstance does not deliver it during the call. Adding the same listener to a
		// running engine calls engineDidStart at once.
		assertEquals(0, engineStarts);
		RLEngine.addListener(listener);
		assertEquals(1, engineStarts);
		RLEngine.removeListener(listener);

		int cols = context.getResources().getInteger(R.integer.numCols);
		assertEquals(cols, RLEngine.instance.numTracks);
		// Two players per grid cell: for example, 4 columns and 3 rows would give 24.
		assertEquals(2 * cols * context.getResources().getInteger(R.integer.numRows), RLEngine.instance.numTotalPlayers);
		players = RLEngine.instance.players;
		// Preview player indices stop at cols - 1. A load on the last valid index returns 0, and
		// one index past the end returns -1.
		assertEquals(0, players.loadSample(RLPlayer.previewPlayerIndex(cols - 1), ""));
		assertEquals(-1, players.loadSample(RLPlayer.previewPlayerIndex(cols), ""));
		assertTrue(RLEngine.instance.recorder instanceof RLDjMixRecorder);
	}

	@Test
	public void playerLoadsAWavAndPlaysThroughTheQuantizedWaits() throws Exception {
		File wav = TestData.writeWav(new File(context.getCacheDir(), "loop.wav"), 1f);
		players.registerListener(0, RLPlayer.ListenableParam.STATE, "onState", this);
		players.registerListener(0, RLPlayer.ListenableParam._SMP_LOADED, "onLoaded", this);
		players.registerTimeSyncedListener(0, RLPlayer.ListenableParam.PROGRESS_PERCENT, "onProgress", this);

		// A missing file fails with -1.
		assertEquals(-1, players.loadSample(0, new File(context.getCacheDir(), "missing.wav").getPath()));
		assertEquals(0, players.loadSample(0, wav.getPath()));
		// The loaded reports from registration and the two loads end in 1 once the one-second WAV
		// is in.
		assertEquals(Arrays.asList(0, 0, 1), loaded);
		assertEquals(1000, players.getDurationInMs(0));

		// Quantizing player 0 makes start and stop pass through the WAITON and WAITOFF states
		// below.
		players.setParamFloat(0, RLPlayer.SettableFloatParameter.QUANTIZE, 1);
		players.setState(0, true);
		advance(300);
		// Progress is read before stopping: after 300 ms of a 1 s loop it should be near 0.3.
		double playedProgress = progress.get(progress.size() - 1);
		players.setState(0, false);
		advance(600);
		// Registering reports the current state at once (-1 with nothing loaded). The entries up
		// to 0 come before playback, and the rest trace one quantized start and stop.
		assertEquals(Arrays.asList(-1, -1, 0, RLPlayer.PLAYER_WAITON, RLPlayer.PLAYER_ON, RLPlayer.PLAYER_WAITOFF, RLPlayer.PLAYER_OFF), states);
		assertEquals(0.3, playedProgress, 0.05);
	}

	@Test
	public void tempoClockAndTrackParamsAreReported() {
		RLEngine engine = RLEngine.instance;
		engine.registerListener(RLEngine.ListenableParam._TEMPO, "onTempo", this);
		engine.registerListener(RLEngine.ListenableParam.MASTER_CLOCK_STATE, "onClockState", this);
		engine.setTempo(97.5, false);
		engine.setClockState(true);
		engine.setClockState(false);
		// 120 is the tempo reported at registration, before 97.5 is set. The clock list likewise
		// opens with its registration value of 0.
		assertEquals(Arrays.asList(120.0, 97.5), tempos);
		assertEquals(Arrays.asList(0, 1, 0), clockStates);

		RLTrack tracks = engine.tracks;
		for (RLTrack.ListenableParam param : new RLTrack.ListenableParam[]{RLTrack.ListenableParam.VOLUME, RLTrack.ListenableParam.FILTER,
				RLTrack.ListenableParam.EQ_LOW, RLTrack.ListenableParam.EQ_MID, RLTrack.ListenableParam.EQ_HIGH}) {
			tracks.registerListener(2, param, "onTrackValue", this);
		}
		tracks.registerListener(2, RLTrack.ListenableParam.MUTE_ENABLED, "onMute", this);
		// Registration has already reported the current values, so the list is cleared to keep
		// only the values set below.
		trackValues.clear();
		tracks.setParam(2, RLTrack.SettableParam.VOLUME_VALUE, 0.25f);
		tracks.setParam(2, RLTrack.SettableParam.FILTER_VALUE, 0.75f);
		tracks.setParam(2, RLTrack.SettableParam.EQ_L, 0.1f);
		tracks.setParam(2, RLTrack.SettableParam.EQ_M, 0.2f);
		tracks.setParam(2, RLTrack.SettableParam.EQ_H, 0.3f);
		tracks.setParam(2, RLTrack.SettableParam.MUTE, 1f);
		tracks.setParam(2, RLTrack.SettableParam.MUTE, 0f);
		// The two mute changes reach onMute only, after its registration value of 0.
		assertEquals(Arrays.asList(0.25f, 0.75f, 0.1f, 0.2f, 0.3f), trackValues);
		assertEquals(Arrays.asList(0, 1, 0), mutes);
	}

	@Test
	public void recordedSequenceGivesBackItsEvents() {
		RLEngine engine = RLEngine.instance;
		int sequencePlayer = RLPlayer.playerIndex(0, 0, 0);
		int drumPlayer = RLPlayer.playerIndex(1, 1, 0);
		players.registerListener(sequencePlayer, RLPlayer.ListenableParam.STATE, "onState", this);
		engine.setRecordNumBeats(4);
		engine.startEventRecording(sequencePlayer);
		advance(50);
		// Value 0 starts a note and 1 ends it. Events at 50, 300, 550 and 650 ms give notes of 250
		// ms and 100 ms, starting 500 ms apart, as checked below.
		engine.trackEvent(drumPlayer, 0);
		advance(250);
		engine.trackEvent(drumPlayer, 1);
		advance(250);
		engine.trackEvent(drumPlayer, 0);
		advance(100);
		engine.trackEvent(drumPlayer, 1);
		engine.stopEventRecording(sequencePlayer, true);
		assertEquals(Arrays.asList(-1, RLPlayer.PLAYER_RECORD_WAITON, RLPlayer.PLAYER_RECORD_ON, RLPlayer.PLAYER_OFF), states);

		File sequence = new File(context.getCacheDir(), "Sequence.mid");
		engine.saveEventSequence(sequencePlayer, sequence.getPath());
		int otherPlayer = RLPlayer.playerIndex(0, 1, 0);
		players.registerListener(otherPlayer, RLPlayer.ListenableParam._SMP_LOADED, "onLoaded", this);
		engine.loadEventSequence(otherPlayer, sequence.getPath());
		// The saved sequence loads into a different player, which reports 0 and then 1.
		assertEquals(Arrays.asList(0, 1), loaded);

		SparseArray<List<TimedSequenceEvent>> events = engine.getTimedEvents(otherPlayer);
		// All notes were recorded for one player, so the events map has that single key.
		assertEquals(1, events.size());
		assertEquals(drumPlayer, events.keyAt(0));
		List<TimedSequenceEvent> notes = events.valueAt(0);
		assertEquals(2, notes.size());
		assertEquals(250, notes.get(0).getEndTimeMs() - notes.get(0).getStartTimeMs(), 0.01);
		assertEquals(500, notes.get(1).getStartTimeMs() - notes.get(0).getStartTimeMs(), 0.01);
		assertEquals(100, notes.get(1).getEndTimeMs() - notes.get(1).getStartTimeMs(), 0.01);
	}

	@Test
	public void masterRecorderWritesTheMixIntoTheRecordDir() {
		RLRecorder recorder = RLEngine.instance.recorder;
		recorder.registerListener(RLRecorder.ListenableParam.STATE, "onRecordState", this);
		recorder.registerListener(RLRecorder.ListenableParam.MASTER_RECORDING_DURATION, "onRecordDuration", this);
		assertEquals(RLRecorder.NO_ERROR, recorder.startRecording("Mix.m4a"));
		advance(1500);
		recorder.stopRecording();
		// The second stopRecording adds no further state change: the states stay 0, 1, 0.
		recorder.stopRecording();

		assertEquals(Arrays.asList(0, 1, 0), recordStates);
		assertTrue(recordDurations.stream().anyMatch(seconds -> seconds > 0.5 && seconds < 1.5));
		// 1500 ms were advanced in 10 ms frames, so the final duration reported is exactly 1.5 s,
		// with earlier reports in between.
		assertEquals(1.5, recordDurations.get(recordDurations.size() - 1), 0);
		File mix = new File(RLEngine.getRecordDir(context), "Mix.m4a");
		assertTrue(mix.length() >= 1024);
		float[] results = new float[4];
		assertTrue(players.analyseSample(mix.getPath(), 120, results));
		// Analysing the written mix gives 1.5 in results[2], the same as the recorded length.
		assertEquals(1.5, results[2], 0.001);
	}

	@Test
	public void aDeletedEngineNoLongerRefreshesAtEachFrame() {
		ActiveRefreshView view = new ActiveRefreshView(context);
		RLEngine.instance.activeRefreshViews.add(view);
		advance(20);
		// While registered, the view is invalidated on the stepped frames.
		assertTrue(shadowOf(view).wasInvalidated());
		RLEngine.deleteInstance();
		shadowOf(view).clearWasInvalidated();
		advance(20);
		RLEngine.createInstance(context);
		// After deletion no frame invalidates the view, and a newly created engine does not pick
		// it up again.
		assertFalse(shadowOf(view).wasInvalidated());
	}

	//-----------------------------------------------------------------RULES
	@Test
	public void startAndStopWaitForTheNextQuantumUnlessUnquantized() throws Exception {
		File wav = TestData.writeWav(new File(context.getCacheDir(), "loop.wav"), 1f);
		players.loadSample(0, wav.getPath());
		players.loadSample(1, wav.getPath());
		// Only player 0 is quantized; player 1 below switches at once.
		players.setParamFloat(0, RLPlayer.SettableFloatParameter.QUANTIZE, 1);
		RLEngine.instance.setClockState(true);
		// The checks fit a 500 ms quantum. A start at 200 ms is still waiting at 280 and playing
		// by 580. A stop at 580 is still waiting at 880 and off by 1080.
		advance(200);
		players.setState(0, true);
		advance(80);
		assertEquals(RLPlayer.PLAYER_WAITON, players.getPlayerState(0));
		advance(300);
		assertEquals(RLPlayer.PLAYER_ON, players.getPlayerState(0));
		players.setState(0, false);
		advance(300);
		assertEquals(RLPlayer.PLAYER_WAITOFF, players.getPlayerState(0));
		advance(200);
		assertEquals(RLPlayer.PLAYER_OFF, players.getPlayerState(0));

		players.setState(1, true);
		assertEquals(RLPlayer.PLAYER_ON, players.getPlayerState(1));
		players.setState(1, false);
		assertEquals(RLPlayer.PLAYER_OFF, players.getPlayerState(1));
	}

	@Test
	public void drumAndOneShotPlayersStopAfterTheirDurationLoopsPlayOn() throws Exception {
		File wav = TestData.writeWav(new File(context.getCacheDir(), "hit.wav"), 0.5f);
		int drum = RLPlayer.playerIndex(1, 0, 0), preview = RLPlayer.previewPlayerIndex(0), loop = RLPlayer.playerIndex(0, 0, 0);
		for (int player : new int[]{drum, preview, loop}) {
			players.loadSample(player, wav.getPath());
		}
		// Set to 1, the preview player stops after its half-second sample, like the drum. The loop
		// player, left as it is, keeps playing.
		players.setParamInt(preview, RLPlayer.SettableIntParameter.PLAY_MODE, 1);
		players.toggleState(drum);
		players.setState(preview, true);
		players.setState(loop, true);
		// At 450 ms the 0.5 s hits are still playing; by 550 ms both have stopped.
		advance(450);
		assertEquals(RLPlayer.PLAYER_ON, players.getPlayerState(drum));
		assertEquals(RLPlayer.PLAYER_ON, players.getPlayerState(preview));
		advance(100);
		assertEquals(RLPlayer.PLAYER_OFF, players.getPlayerState(drum));
		assertEquals(RLPlayer.PLAYER_OFF, players.getPlayerState(preview));
		assertEquals(RLPlayer.PLAYER_ON, players.getPlayerState(loop));
	}

	@Test
	public void padRecordingStopsAfterItsBeatsAndSavesAWavTheSamplerLoads() {
		int pad = RLPlayer.playerIndex(0, 2, 0);
		players.registerListener(pad, RLPlayer.ListenableParam.STATE, "onState", this);
		// Recording two beats gives the 1000 ms sample checked below, matching the 500 ms beat
		// seen in the quantize test.
		RLEngine.instance.setRecordNumBeats(2);
		players.setRecordState(pad, true);
		advance(1100);
		assertEquals(Arrays.asList(-1, RLPlayer.PLAYER_RECORD_WAITON, RLPlayer.PLAYER_RECORD_ON, RLPlayer.PLAYER_OFF), states);

		File recording = new File(context.getCacheDir(), "Record.wav");
		assertTrue(players.saveSample(pad, recording.getPath()));
		assertEquals(0, players.loadSample(pad, recording.getPath()));
		assertEquals(1000, players.getDurationInMs(pad));
	}

	@Test
	public void unregisteredAndMissingCallbacksAreNotCalled() {
		// An unknown method name is ignored, and a repeated registration does not double calls.
		// gains gets a single 1.0 from registration, then 0.5.
		players.registerListener(0, RLPlayer.ListenableParam._GAIN, "noSuchMethod", this);
		players.registerListener(0, RLPlayer.ListenableParam._GAIN, "onGain", this);
		players.registerListener(0, RLPlayer.ListenableParam._GAIN, "onGain", this);
		players.registerListener(0, RLPlayer.ListenableParam._PAN, "onPan", this);
		players.setParamFloat(0, RLPlayer.SettableFloatParameter.GAIN, 0.5f);
		// This drops only the gain listener, so 0.25 for gain is not reported while pan still is.
		players.unRegisterListener(0, RLPlayer.ListenableParam._GAIN, this);
		players.setParamFloat(0, RLPlayer.SettableFloatParameter.GAIN, 0.25f);
		players.setParamFloat(0, RLPlayer.SettableFloatParameter.PAN, 0.25f);
		// This drops every listener this object has on player 0, so the 0.75 pan is never
		// reported.
		players.unRegisterListener(0, this);
		players.setParamFloat(0, RLPlayer.SettableFloatParameter.PAN, 0.75f);
		assertEquals(Arrays.asList(1.0, 0.5), gains);
		assertEquals(Arrays.asList(0.5, 0.25), pans);
	}

	@Test
	public void changesMadeOnAnotherThreadReachTheMainThreadAtTheNextFrame() throws Exception {
		final File wav = TestData.writeWav(new File(context.getCacheDir(), "loop.wav"), 1f);
		players.registerListener(0, RLPlayer.ListenableParam._SMP_LOADED, "onLoaded", this);
		Thread loader = new Thread(() -> players.loadSample(0, wav.getPath()));
		loader.start();
		loader.join();
		// The 0 comes from registration on the main thread. The 1 from the background load is held
		// until the next frame runs on the main thread.
		assertEquals(Arrays.asList(0), loaded);
		advance(20);
		assertEquals(Arrays.asList(0, 1), loaded);
		assertEquals(Arrays.asList(true, true), loadedOnMainThread);
	}

	@Test
	public void waveformPeaksComeFromTheLoadedFile() throws Exception {
		File wav = TestData.writeWav(new File(context.getCacheDir(), "sine.wav"), 1f);
		float[] peaks = new float[8];
		// With no sample loaded, no peaks are filled.
		assertEquals(0, players.getWaveform(0, peaks, 0, 1));
		players.loadSample(0, wav.getPath());
		assertEquals(8, players.getWaveform(0, peaks, 0.5, 0.5));
		for (float peak : peaks) {
			// Every peak fits a signal peaking at 16000 on the 16-bit scale, normalised to 1.
			assertEquals(16000 / 32768f, peak, 0.01);
		}
	}

	@Test
	public void crossPhaseIsAlignedOnceItPassesTheLastOneShiftedByTheOffset() {
		// A one-element array lets the test change the phase that the stub returns.
		final double[] phase = {1};
		RLEngineService.crossSyncService = new IMvSync.Stub() {
			@Override
			public void setTempo(double tempo) {
			}

			@Override
			public double getPhase() {
				return phase[0];
			}
		};
		try {
			// At phase 1 with no offset, the first call returns 1. Repeating it at the same phase
			// returns -1, since the phase has not moved past the last alignment. At phase 2 with
			// offset -0.5, the result is 2.5, which equals 2 - (-0.5).
			assertEquals(1, RLEngine.instance.isAlignedWithCross(0, 0), 0);
			assertEquals(-1, RLEngine.instance.isAlignedWithCross(0, 0), 0);
			phase[0] = 2;
			assertEquals(2.5, RLEngine.instance.isAlignedWithCross(-0.5, 0), 0);
		} finally {
			// The stub is stored in a static field, so it is cleared even when an assertion fails,
			// keeping it out of other tests.
			RLEngineService.crossSyncService = null;
		}
	}

	//-----------------------------------------------------------------HELPERS
	/**
	 * Runs the main looper frame by frame for ms of its clock
	 */
	private static void advance(int ms) {
		// Steps of 10 ms round up: advance(15) runs two frames, 20 ms in all.
		for (int t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/**
	 * The callbacks below are named in the registerListener calls; each appends the reported value
	 * to its list.
	 */
	private void onState(int state) {
		states.add(state);
	}

	private void onLoaded(int state) {
		loaded.add(state);
		// Also records whether the callback ran on the main looper.
		loadedOnMainThread.add(Looper.myLooper() == Looper.getMainLooper());
	}

	private void onProgress(double value) {
		progress.add(value);
	}

	private void onGain(double value) {
		gains.add(value);
	}

	private void onPan(double value) {
		pans.add(value);
	}

	private void onTempo(double value) {
		tempos.add(value);
	}

	private void onClockState(int state) {
		clockStates.add(state);
	}

	private void onTrackValue(float value) {
		trackValues.add(value);
	}

	private void onMute(int value) {
		mutes.add(value);
	}

	private void onRecordState(int state) {
		recordStates.add(state);
	}

	private void onRecordDuration(double seconds) {
		recordDurations.add(seconds);
	}
}
