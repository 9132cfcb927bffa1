package com.evlevan.common.image;

/**
 * The project's AsyncTask: doInBackground on a worker thread, onPreExecute and onPostExecute on the main thread
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
