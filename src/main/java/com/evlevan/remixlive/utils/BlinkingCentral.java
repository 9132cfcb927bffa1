package com.evlevan.remixlive.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes all the views waiting for something blink together: while it has clients, toggles on the UI thread
 * and tells each of them.
 */
public final class BlinkingCentral {

    public static final BlinkingCentral blinkingCentral = new BlinkingCentral();

    private static final long BLINK_PERIOD_MS = 250;

    /**
     * The main looper runs the toggles on the UI thread. The client list has no lock, so
     * registering and unregistering belong on that thread too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BlinkingClient> clients = new ArrayList<>();
    private boolean isBlinkOn = true;

    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            isBlinkOn = !isBlinkOn;
            // Iterates over a copy so a client may register or unregister from doBlink without a
            // ConcurrentModificationException.
            for (BlinkingClient client : new ArrayList<>(clients)) {
                client.doBlink(isBlinkOn);
            }
            // Reschedules itself until removeCallbacks; one full on and off cycle takes 500 ms.
            handler.postDelayed(this, BLINK_PERIOD_MS);
        }
    };

    public interface BlinkingClient {
        void doBlink(boolean isSetActive);

        void finishTransition();
    }

    private BlinkingCentral() {
    }

    public void registerClient(BlinkingClient client) {
        // Duplicates are ignored, so a single unRegisterClient always removes a client.
        if (!clients.contains(client)) {
            clients.add(client);
            // Only the first client starts the timer. Its first callback, 250 ms later, is
            // doBlink(false); later clients join the running phase.
            if (clients.size() == 1) {
                isBlinkOn = true;
                handler.postDelayed(blinkRunnable, BLINK_PERIOD_MS);
            }
        }
    }

    /**
     * Stops the client's blinking and tells it to show its resting state
     */
    public void unRegisterClient(BlinkingClient client) {
        if (clients.remove(client)) {
            // The last client out stops the timer. Clients that were not registered get no
            // finishTransition.
            if (clients.isEmpty())
                handler.removeCallbacks(blinkRunnable);
            client.finishTransition();
        }
    }
}
