package com.evlevan.remixlive;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow runs the AsyncQueryHandler operations at once on the calling thread and never calls
 * createHandler, on which RLAsyncQueryHandler builds its own operations. This shadow implements nothing: the real
 * AsyncQueryHandler runs, as on a device (a worker thread, the results on the main looper).
 * Installed for every test by robolectric.properties.
 */
@Implements(AsyncQueryHandler.class)
public class RealAsyncQueryHandler {
}
