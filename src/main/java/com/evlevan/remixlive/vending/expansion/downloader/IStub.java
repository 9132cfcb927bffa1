package com.evlevan.remixlive.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * A wrapper for an IInterface implemented by a Stub. It only wraps the
 * IInterface directly; you are responsible for providing the various client
 * registration methods. A local Messenger is also attached to the Stub for
 * message transmission.
 */
public interface IStub {
    /**
     * Get the messenger for the IStub.
     *
     * @return a Messenger wrapping the local handler.
     */
    Messenger getMessenger();

    /**
     * Call this from the {@code onCreate()} method in your Activity
     *
     * @param c the context from which the client is bound to the service
     */
    void connect(Context c);

    /**
     * Call this from the {@code onDestroy()} method in your Activity
     *
     * @param c the context from which the client is bound to the service
     */
    void disconnect(Context c);
}
