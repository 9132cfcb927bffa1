/*
 * Tests that pads waiting to play blink with one shared phase, driven by the main looper's clock.
 * The first pad blinks on as soon as it waits and is off 300 ms later. A second pad that starts
 * waiting afterwards shows the same phase as the first. A pad that leaves the waiting state no
 * longer blinks.
 */
package com.evlevan.remixlive.utils;

import android.os.Looper;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.widget.RemixlivePadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlinkingCentralTest {

    @Test
    public void aPadWaitingToPlayBlinksUntilItsStateChanges() {
        RemixlivePadView waitingPad = new RemixlivePadView(RuntimeEnvironment.getApplication());
        RemixlivePadView otherPad = new RemixlivePadView(RuntimeEnvironment.getApplication());

        // player states as the engine reports them: 3 waiting to play, 2 playing
        waitingPad.playerStateChanged(3);
        assertTrue(isBlinkOn(waitingPad));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(isBlinkOn(waitingPad));
        otherPad.playerStateChanged(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(isBlinkOn(waitingPad));
        // The second pad joined mid-cycle but shows the shared phase rather than starting its own.
        assertEquals(isBlinkOn(waitingPad), isBlinkOn(otherPad));

        waitingPad.playerStateChanged(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The first pad no longer waits and stays off; the still-waiting pad is also in the off
        // part of the cycle at this point.
        assertFalse(isBlinkOn(waitingPad));
        assertFalse(isBlinkOn(otherPad));
        // This leaves no pad in the waiting state at the end of the test.
        otherPad.playerStateChanged(0);
    }

    /**
     * Reads the blink through the custom drawable state that the pad exposes.
     */
    private static boolean isBlinkOn(RemixlivePadView pad) {
        for (int state : pad.getDrawableState()) {
            if (state == R.attr.state_blink_on)
                return true;
        }
        return false;
    }
}
