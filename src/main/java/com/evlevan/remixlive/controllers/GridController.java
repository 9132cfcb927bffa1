/*
 * Builds and owns one PadController per pad of a grid, registering each with the native side on
 * construction and unregistering all of them in destroy. Sample loads and infos copied from
 * another grid travel as messages to one background looper that every GridController shares, so
 * they run in order off the caller's thread. A content observer on the samples URI unloads pads
 * whose sample was deleted and, after an asynchronous query, refreshes pads whose sample row
 * changed. destroy must also be called to unregister that observer.
 */
package com.evlevan.remixlive.controllers;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller responsible for synchronizing all PadControllers of a grid
 */
public final class GridController {

    /**
     * One looper for all instances, created the first time any grid is built.
     */
    private static Looper sLoadLooper;

    public final static int MSG_LOAD_PAD = 0;
    public final static int MSG_APPLY_PAD_INFO = 1;
    /**
     * Bundle key under which the PadWrapperInfo parcel travels with a message.
     */
    private final static String MSG_BUNDLE_PADINFO_KEY = "pad_info";

    private final int gridType;
    private final PackController packController;
    private final Context serviceContext;
    /**
     * Indexed by pad position in the grid, matching the order of the constructor loop.
     */
    private List<PadController> padControllers;
    private final LoadPadHandler loadPadHandler;
    private long currentGridId;

    public static final class LoadPadHandler extends Handler {
        public LoadPadHandler(Looper looper) {
            super(looper);
        }

        /**
         * The controller rides in msg.obj and the pad info in the data bundle, where handleMessage
         * reads them back.
         */
        public void postLoadMessage(int whatMessage, @NonNull PadController controller, PadWrapperInfo padWrapperInfo) {
            Bundle padBundle = new Bundle();
            padBundle.putParcelable(MSG_BUNDLE_PADINFO_KEY, padWrapperInfo);
            Message message = new Message();
            message.obj = controller;
            message.what = whatMessage;
            message.setData(padBundle);
            sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PadController controller = (PadController) msg.obj;
            PadWrapperInfo padWrapperInfo = msg.getData().getParcelable(MSG_BUNDLE_PADINFO_KEY);

            // Messages without an info are dropped; MSG_LOAD_PAD loads only the sample id and
            // path, while any other type applies the full info.
            if (padWrapperInfo != null) {
                if (msg.what == MSG_LOAD_PAD) {
                    controller.loadSampleOnBackground(padWrapperInfo.sampleId, padWrapperInfo.filePath);
                } else {
                    controller.applyInfosAndLoadFromOtherPad(padWrapperInfo);
                }
            }
        }
    }

    GridController(Context serviceContext, PackController packController, int numberOfPads, int whichGridType) {
        this.packController = packController;
        this.serviceContext = serviceContext;
        gridType = whichGridType;

        padControllers = new ArrayList<>(numberOfPads);

        // Locking on the class keeps two grids built at the same time from starting two loader
        // threads.
        synchronized(GridController.class) {
            if (sLoadLooper == null) {
                //Load Pad Thread
                HandlerThread thread = new HandlerThread("LoadPadThread");
                thread.start();
                sLoadLooper = thread.getLooper();
            }
        }

        loadPadHandler = new LoadPadHandler(sLoadLooper);

        for (int i = 0; i < numberOfPads; i++) {
            // Ids are gridType * numberOfPads + i, e.g. with 48 pads grid type 1 gets 48 to 95, so
            // grid types with equal pad counts never share ids.
            PadController padController = new PadController(gridType * numberOfPads + i, serviceContext, whichGridType, loadPadHandler);
            padControllers.add(padController);
            padController.registerToNative();
        }

        // Passing true also delivers changes on descendant URIs such as a single sample's URI,
        // which the observer relies on.
        serviceContext.getContentResolver().registerContentObserver(RemixLiveDatabaseHelper.Samples.CONTENT_URI, true, changeContentObserver);
    }

    public long getCurrentGridId() {
        return currentGridId;
    }

    public PadController getPadControllerAt(int index) {
        return padControllers.get(index);
    }

    public void destroy() {
        for (PadController padController : padControllers) {
            padController.unRegisterFromNative();
        }
        padControllers.clear();
        serviceContext.getContentResolver().unregisterContentObserver(changeContentObserver);
    }

    public void loadGrid(long gridId, PadWrapperInfo[] padWrapperInfos) {
        currentGridId = gridId;
        loadPads(padWrapperInfos);
    }

    public void applyFromAnotherGrid(PadWrapperInfo[] padWrapperInfosFromAnotherGrid) {
        // Pending messages are dropped first, so work queued for an earlier grid cannot overwrite
        // the pads after this call.
        loadPadHandler.removeMessages(MSG_LOAD_PAD);
        loadPadHandler.removeMessages(MSG_APPLY_PAD_INFO);

        for (final PadWrapperInfo info : padWrapperInfosFromAnotherGrid) {
            if (info == null)
                continue;

            RLPlayer.playerIndex(gridType, info.colNo, info.rowNo);
            final int padIndex = RLPlayer.padIndexInGrid(info.colNo, info.rowNo);

            final PadController padController = getPadControllerAt(padIndex);

            if (padController != null) {
                loadPadHandler.postLoadMessage(MSG_APPLY_PAD_INFO, padController, info);
            }
        }
    }

    private void loadPads(PadWrapperInfo[] padWrapperInfos) {
        loadPadHandler.removeMessages(MSG_LOAD_PAD);
        loadPadHandler.removeMessages(MSG_APPLY_PAD_INFO);

        final int maxCols = serviceContext.getResources().getInteger(R.integer.numCols);
        final int maxRows = serviceContext.getResources().getInteger(R.integer.numRows);

        for (final PadWrapperInfo info : padWrapperInfos) {
            // Infos outside the grid's resource-defined size are ignored.
            if (info == null || info.colNo >= maxCols || info.rowNo >= maxRows) {
                continue;
            }

            // An out-of-range mix column is replaced in the caller's info. Loop grids use the
            // pad's own column; other grids use the first or last column by half. With 8 columns,
            // column 4 maps to 0 and column 5 maps to 7.
            if (info.mixColIndex >= maxCols) {
                if (gridType == PackController.GRID_LOOP_TYPE) {
                    info.mixColIndex = info.colNo;
                } else {
                    info.mixColIndex = (info.colNo <= maxCols / 2 ? 0 : maxCols - 1);
                }
            }

            RLPlayer.playerIndex(gridType, info.colNo, info.rowNo);
            final int padIndex = RLPlayer.padIndexInGrid(info.colNo, info.rowNo);

            final PadController padController = getPadControllerAt(padIndex);

            if (padController != null) {
                padController.loadPadInfo(info);
            }
        }
    }


    /**
     * Runs on the main looper, so it reads padControllers on that thread.
     */
    private ContentObserver changeContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            final long sampleId;
            // A URI carrying both deleted and sampleId unloads every pad that uses that sample.
            if (uri.getQueryParameter("deleted") != null && uri.getQueryParameter("sampleId") != null) {
                sampleId = Long.valueOf(uri.getQueryParameter("sampleId"));
                for (final PadController padController : padControllers) {
                    final PadWrapperInfo info = padController.getPadWrapperInfo();
                    if (info != null && info.sampleId == sampleId) {
                        padController.unLoadSample();
                    }
                }
            } else if (!TextUtils.isEmpty(uri.getLastPathSegment()) && TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                sampleId = ContentUris.parseId(uri);

                if (sampleId >= 0) {
                    RLAsyncQueryHandler handler = new RLAsyncQueryHandler(serviceContext.getContentResolver()) {
                        @Override
                        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                            super.onQueryComplete(token, cookie, cursor);

                            if (cursor != null) {

                                // An empty result changes no pad, and the cursor is closed whether
                                // or not a row was found.
                                if (cursor.moveToFirst()) {
                                    for (PadController padController : padControllers) {
                                        PadWrapperInfo info = padController.getPadWrapperInfo();
                                        if (info != null && info.sampleId == sampleId) {
                                            padController.sampleChanged(cursor);
                                        }
                                    }
                                }

                                cursor.close();
                            }
                        }
                    };
                    handler.startQuery(0, null, ContentUris.withAppendedId(RemixLiveDatabaseHelper.Samples.CONTENT_URI, sampleId), null, null, null, null);
                }
            }
        }
    };

    /**
     * Only pads routed to the given mix column are notified, with the mix-column parameter as the
     * change.
     */
    public void notifyColorChangedforTrack(int indexOfTrack) {
        for (PadController controller : padControllers) {
            PadWrapperInfo padWrapperInfo = controller.getPadWrapperInfo();
            if (padWrapperInfo != null && padWrapperInfo.mixColIndex == indexOfTrack) {
                controller.notifyListeners(PadWrapperInfo.MIX_COL_INDEX_PARAM);
            }
        }
    }
}
