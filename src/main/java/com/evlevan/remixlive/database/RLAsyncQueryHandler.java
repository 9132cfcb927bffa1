package com.evlevan.remixlive.database;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * A helper class to help make handling asynchronous queries easier.
 * <p/>
 */
public class RLAsyncQueryHandler extends AsyncQueryHandler {

    private static final String TAG = "RLAsyncQuery";

    /**
     * Both values are 100 or more, so they never clash with the base class event codes.
     * handleMessage on either side passes any arg1 below 100 to the base class.
     */
    private static final int EVENT_ARG_QUERY_SPECIAL_HANDLING = 101;
    private static final int EVENT_ARG_SPECIFIC_OPERATION = 102;
    /**
     * Once the resolver has been collected, the worker silently drops this class's own events and
     * sends no reply.
     */
    private WeakReference<ContentResolver> resolverRef;
    private WorkerHandler ownHandler;

    public interface OnQueryProcessingObject {
        /**
         * Method called on the worker thread when the cursor query is done
         *
         * @param cursor Cursor of the query, null if the query failed
         * @return any object the operation outcomes
         */
        Object onQueryProcessing(Cursor cursor);
    }

    public interface OnSpecificDatabaseOperationObject {

        void onSpecificOperationObject(ContentResolver resolver);
    }

    public RLAsyncQueryHandler(ContentResolver cr) {
        super(cr);
        resolverRef = new WeakReference<>(cr);
    }

    @Override
    protected Handler createHandler(Looper looper) {
        // The base constructor calls this before the subclass's field initializers run. ownHandler
        // must therefore keep no initializer, or it would be reset to null.
        ownHandler = new WorkerHandler(looper);
        return ownHandler;
    }

    /**
     * Start an asynchronous query. If the cookie is an OnQueryProcessingObject,
     * the resulting cursor is passed to its onQueryProcessing, and the returned
     * object is delivered to onSpecificQueryComplete
     *
     * @param token         A token passed into onSpecificQueryComplete to identify
     *                      the query.
     * @param cookie        The cookie object that's passed in will be
     *                      called when the query completes.
     * @param uri           The URI, using the content:// scheme, for the content to
     *                      retrieve.
     * @param projection    A list of which columns to return. Passing
     *                      null will return all columns, which is
     *                      discouraged to prevent reading data from
     *                      storage that isn't going to be used.
     * @param selection     A filter declaring which rows to return,
     *                      formatted as an SQL WHERE clause (excluding
     *                      the WHERE itself). Passing null will return
     *                      all rows for the given URI.
     * @param selectionArgs You may include ?s in selection, which will
     *                      be replaced by the values from selectionArgs,
     *                      in the order that they appear in the
     *                      selection. The values will be bound as
     *                      Strings.
     * @param orderBy       How to order the rows, formatted as an SQL
     *                      ORDER BY clause (excluding the ORDER BY
     *                      itself). Passing null will use the default
     *                      sort order, which may be unordered.
     */
    @Override
    public void startQuery(int token, Object cookie, Uri uri,
                           String[] projection, String selection,
                           String[] selectionArgs, String orderBy) {

        // Any other cookie takes the standard path, and its cursor arrives in onQueryComplete.
        if (!(cookie instanceof OnQueryProcessingObject)) {
            super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
        } else {
            Message msg = ownHandler.obtainMessage(token);
            msg.arg1 = EVENT_ARG_QUERY_SPECIAL_HANDLING;

            OwnWorkerArgs args = new OwnWorkerArgs();
            // The reply is posted to this handler, so onSpecificQueryComplete runs on the thread
            // that created it.
            args.handler = this;
            args.uri = uri;
            args.projection = projection;
            args.selection = selection;
            args.selectionArgs = selectionArgs;
            args.orderBy = orderBy;
            args.cookie = cookie;

            msg.obj = args;

            ownHandler.sendMessage(msg);
        }


    }


    /**
     * Schedule a delayed specific database operation on the worker thread,
     * unless the same operation is already pending.
     *
     * @param token           A token identifying the operation.
     * @param operationObject The OnSpecificDatabaseOperationObject object whose
     *                        onSpecificOperationObject() method will be
     *                        called to perform the operation.
     */
    public void startSpecificOperation(int token, OnSpecificDatabaseOperationObject operationObject) {
        // hasMessages matches both token and object. Repeated requests for the same pair within
        // the 100 ms delay therefore run once, at the time of the first request.
        if (!ownHandler.hasMessages(token, operationObject)) {
            Message msg = ownHandler.obtainMessage(token);
            msg.arg1 = EVENT_ARG_SPECIFIC_OPERATION;
            msg.obj = operationObject;

            ownHandler.sendMessageDelayed(msg, 100);

        }
    }


    /**
     * Receives whatever onQueryProcessing returned, on this handler's thread. It is not called for
     * specific operations, or when the resolver has gone.
     */
    public void onSpecificQueryComplete(int token, Object cookie, Object result) {

    }

    @Override
    public void handleMessage(Message msg) {
        int event = msg.arg1;

        if (event < 100) {
            super.handleMessage(msg);
        } else if (event == EVENT_ARG_QUERY_SPECIAL_HANDLING) {
            OwnWorkerArgs args = (OwnWorkerArgs) msg.obj;
            int token = msg.what;

            onSpecificQueryComplete(token, args.cookie, args.result);
        }

    }


    /**
     * Runs on the base class's worker looper, so queries and operations never block the caller's
     * thread.
     */
    protected class WorkerHandler extends AsyncQueryHandler.WorkerHandler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int event = msg.arg1;

            if (event < 100) {
                super.handleMessage(msg);
            } else {
                ContentResolver rv = resolverRef.get();
                if (rv != null) {
                    OwnWorkerArgs args;

                    int token = msg.what;
                    switch (event) {
                        case EVENT_ARG_QUERY_SPECIAL_HANDLING:
                            args = (OwnWorkerArgs) msg.obj;
                            Cursor cursor = null;
                            try {
                                cursor = rv.query(args.uri, args.projection,
                                        args.selection, args.selectionArgs, args.orderBy);
                                if (cursor != null) {
                                    // Ensure the cursor window is filled
                                    cursor.getCount();
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Exception thrown during handling EVENT_ARG_QUERY", e);
                                if (cursor != null) {
                                    cursor.close();
                                }
                                cursor = null;
                            }

                            // Runs on the worker thread with a null cursor if the query failed.
                            // Nothing here closes a successful cursor, so the callback must.
                            if (args.cookie instanceof OnQueryProcessingObject) {
                                args.result = ((OnQueryProcessingObject) args.cookie).onQueryProcessing(cursor);
                            }

                            Message reply = args.handler.obtainMessage(token);
                            reply.obj = args;
                            // Keeping arg1 lets handleMessage route the reply to
                            // onSpecificQueryComplete instead of the base class.
                            reply.arg1 = msg.arg1;
                            reply.sendToTarget();

                            break;

                        case EVENT_ARG_SPECIFIC_OPERATION:
                            OnSpecificDatabaseOperationObject specificDatabaseOperationObject = (OnSpecificDatabaseOperationObject) msg.obj;
                            specificDatabaseOperationObject.onSpecificOperationObject(rv);
                            break;
                    }
                }
            }
        }
    }

    protected static final class OwnWorkerArgs {
        public Handler handler;
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public Object result;
        public String orderBy;
        public Object cookie;
        public ContentValues values;
    }
}
