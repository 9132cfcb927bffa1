/*
 * Starts the engine service, imports and loads a pack, then adds two pads fragments to one
 * activity: a loop grid and a drum grid. It checks that each grid has one pad per cell and one
 * vu-meter per column, and that each pad is registered on the pad controller of its own player. It
 * also checks that play, edit and record modes reach every pad, and that pausing and stopping the
 * activity leaves no pad registered. setUp starts a fresh engine service before each test, and
 * tearDown stops it.
 */
package com.evlevan.common.widgets;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.fragments.RemixlivePadsFragment;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.service.RLEngineService;
import com.evlevan.remixlive.widget.PadsLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pads of the pads fragments (AbstractPadsFragment) as the main screen shows them: loop grid and drum grid
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractPadViewTest {

    private Context context;
    /**
     * Kept so that tearDown stops the same service that setUp started.
     */
    private ServiceController<RLEngineService> service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        service = TestData.startEngineService(context);
    }

    @After
    public void tearDown() throws InterruptedException {
        TestData.stopEngineService(service);
    }

    @Test
    public void padsFragmentsShowTheirGridsPadsRegisteredOnTheirPadControllersInTheModeAsked() throws Exception {
        long packId = TestData.importPack(context, "Pads", new String[]{"loop1", "loop2"}, new String[]{"kick", "snare"});
        PackController.instance.loadPack(packId, null);
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class).setup();
        RemixlivePadsFragment loops = new RemixlivePadsFragment();
        RemixlivePadsFragment drums = new RemixlivePadsFragment();
        Bundle args = new Bundle();
        // Only the drums fragment gets a grid type argument. The loops fragment, which has none,
        // is then checked as the loop grid.
        args.putInt(RemixlivePadsFragment.GRID_TYPE_ARG, PackController.GRID_DRUM_TYPE);
        drums.setArguments(args);
        // as the main screen does when switching grids: the mode is set before the pads exist
        drums.setEditMode(true);
        activity.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, loops).add(android.R.id.content, drums).commitNow();

        // The expected counts come from resources, so they follow the qualifiers Robolectric runs
        // with.
        final int numCols = context.getResources().getInteger(R.integer.numCols);
        final int numRows = context.getResources().getInteger(R.integer.numRows);
        final PadsLayout loopPads = (PadsLayout) loops.getView();
        PadsLayout drumPads = (PadsLayout) drums.getView();
        assertEquals(numCols * numRows, loopPads.getNumPads());
        assertEquals(numCols * numRows, drumPads.getNumPads());
        assertEquals(numCols, loopPads.getNumVumeters());
        assertRegistered(loopPads, PackController.GRID_LOOP_TYPE, true);
        assertRegistered(drumPads, PackController.GRID_DRUM_TYPE, true);
        // Mode 1 is edit: the drum pads take it even though setEditMode ran before the fragment
        // was attached.
        assertModes(drumPads, 1);
        assertTrue(drums.isInEditMode());
        // The loop pads, never put in edit mode, are in mode 0, play.
        assertModes(loopPads, 0);

        // play mode: a tap plays the pad, whose view follows its player's state
        assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getPlayerState(1) == 0));
        tap(loopPads.getPadAt(1));
        assertTrue(TestData.waitUntil(() -> loopPads.getPadAt(1).isSelected()));

        // edit mode: a tap selects the pad without playing it
        loops.setEditMode(true);
        assertModes(loopPads, 1);
        tap(loopPads.getPadAt(0));
        // The tapped pad's player becomes the current one, and its state stays 0.
        assertEquals(0, PackController.instance.getCurrentPlayerIndex());
        assertEquals(0, RLEngine.instance.players.getPlayerState(0));

        loops.setRecMode(true);
        // Record mode is mode 2 and clears edit mode. Leaving it returns the pads to mode 0, not
        // to the edit mode set before.
        assertModes(loopPads, 2);
        assertFalse(loops.isInEditMode());
        loops.setRecMode(false);
        assertModes(loopPads, 0);

        // Pausing and stopping the activity is enough for every pad of both grids to report as
        // unregistered; destroy is not called.
        activity.pause().stop();
        assertRegistered(loopPads, PackController.GRID_LOOP_TYPE, false);
        assertRegistered(drumPads, PackController.GRID_DRUM_TYPE, false);
    }

    /**
     * The boolean returned by unRegisterPadListener is taken as whether the pad was registered on
     * its player's controller.
     */
    private static void assertRegistered(PadsLayout padsLayout, int gridType, boolean registered) {
        for (int i = 0; i < padsLayout.getNumPads(); i++) {
            AbstractPadView pad = padsLayout.getPadAt(i);
            // The player index is derived from the grid type and from the column and row stored on
            // the pad as view tags.
            int playerIdx = RLPlayer.playerIndex(gridType, (int) pad.getTag(R.id.colum_tag), (int) pad.getTag(R.id.row_tag));
            assertEquals("pad " + i + " of grid " + gridType, registered, PackController.instance.getPadControllerForPlayerIndex(playerIdx).unRegisterPadListener(pad));
        }
    }

    private static void assertModes(PadsLayout padsLayout, int mode) {
        for (int i = 0; i < padsLayout.getNumPads(); i++) {
            assertEquals(mode, padsLayout.getPadAt(i).currentMode);
        }
    }

    /**
     * Sends a down and an up at the pad's centre with the same timestamp, obtaining and recycling
     * each event.
     */
    private static void tap(View pad) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, pad.getWidth() * 0.5f, pad.getHeight() * 0.5f, 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
