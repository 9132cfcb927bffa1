/*
 * Checks mixer widgets against the engine in both directions. A MixerFragment's volume slider and
 * filter knob show the engine's values once registered and change when touched. A GainDbSlider
 * registered on a player's gain shows that gain's position, and an FxGridView follows the engine's
 * FX enabled flag and X/Y parameters. setUp gives each test a fresh engine service and activity,
 * and tearDown stops the service.
 */
package com.evlevan.common.widgets;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.fragments.MixerFragment;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.service.RLEngineService;
import com.evlevan.remixlive.widget.GainDbSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sliders, knobs and the FX grid driven by the user and moved by the engine's echo
 */
@RunWith(RobolectricTestRunner.class)
public class MixerWidgetsTest {

    private ServiceController<RLEngineService> service;
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        service = TestData.startEngineService(RuntimeEnvironment.getApplication());
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        TestData.stopEngineService(service);
    }

    @Test
    public void mixerFaderAndKnobReportTheDragAndMoveOnTheEnginesEcho() {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MixerFragment()).commitNow();
        // Runs 100 ms of main-looper work so the fragment's columns are built and laid out before
        // their sizes are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child 2 of the mixer container is the column whose controls are checked.
        View column = ((LinearLayout) activity.findViewById(R.id.linear_mixer_container)).getChildAt(2);
        MvSlider volume = (MvSlider) column.findViewById(R.id.volume_slider);
        KnobView filter = (KnobView) column.findViewById(R.id.filter_knob);
        // registered, they show the engine's values
        assertEquals(1, volume.progress, 0);
        assertEquals(0.5f, filter.value, 0);

        // thumb a quarter up its course
        float thumbRadius = Math.min(volume.getWidth(), volume.getHeight()) * 0.25f;
        touch(volume, MotionEvent.ACTION_DOWN, thumbRadius + 0.75f * (volume.getHeight() - 2 * thumbRadius));
        assertEquals(0.25, volume.progress, 1e-6);

        // dragging up by 0.9 knob heights adds 0.3
        touch(filter, MotionEvent.ACTION_DOWN, filter.getHeight());
        touch(filter, MotionEvent.ACTION_MOVE, filter.getHeight() * 0.1f);
        touch(filter, MotionEvent.ACTION_UP, filter.getHeight() * 0.1f);
        assertEquals(0.8f, filter.value, 1e-6);
    }

    @Test
    public void gainSliderShowsThePositionOfThePlayersGain() {
        GainDbSlider gain = new GainDbSlider(activity);
        // The listener is named by its method, "setProgress". The assertion follows the
        // registration with no engine change, so registering alone brings the slider to the
        // current gain.
        RLEngine.instance.players.registerListener(RLPlayer.playerIndex(0, 1, 1), RLPlayer.ListenableParam._GAIN, "setProgress", gain);
        // gain 1 (0 dB)
        assertEquals(0.7, ((MvSlider) gain).progress, 1e-6);
    }

    @Test
    public void fxGridFollowsTheEnginesFxStateAndPosition() {
        FxGridView fxGrid = new FxGridView(activity, null);
        // Listeners are registered by method name: fxEnabledListener gets the enabled flag and
        // positionListener gets the X/Y parameters.
        RLEngine.instance.registerListener(RLEngine.ListenableParam.FX_ENABLED, "fxEnabledListener", fxGrid);
        RLEngine.instance.registerListener(RLEngine.ListenableParam.FX_PARAM, "positionListener", fxGrid);

        // The assertions come right after the engine calls, with no idling, so the grid is updated
        // within these calls.
        RLEngine.instance.enableFx(true);
        RLEngine.instance.setFxParam(0.3f, 0.9f);
        assertTrue(fxGrid.isActivated());
        assertEquals(0.3f, fxGrid.cursorX, 0);
        assertEquals(0.9f, fxGrid.cursorY, 0);

        RLEngine.instance.enableFx(false);
        assertFalse(fxGrid.isActivated());
    }

    /**
     * x is the view's centre, and y is in pixels as given.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() * 0.5f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
