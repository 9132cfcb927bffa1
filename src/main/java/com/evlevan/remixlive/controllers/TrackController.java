/*
 * Applies a track's saved settings to the native audio engine and writes the user's later changes
 * back to the content provider. A negative column index selects the session-wide effect path:
 * engine-level effect calls and Sessions rows. Any other index selects per-column engine calls and
 * Tracks rows. loadEqFxParams sets the shared trackInfo, and most other methods do nothing until
 * it has been set. Volume, filter and EQ saves are debounced through a main-looper handler, while
 * other changes are written at once, and several of them then notify the PackController.
 */
package com.evlevan.remixlive.controllers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLTrack;
import com.evlevan.remixlive.objects.TrackWrapperInfo;

public final class TrackController {
    /**
     * Each debounced parameter gets its own message code, so cancelling a pending save for one
     * parameter leaves pending saves for the others in place.
     */
    private static final int MSG_VOLUME = 10;
    private static final int MSG_FILTER = 11;
    private static final int MSG_EQ_L = 12;
    private static final int MSG_EQ_M = 13;
    private static final int MSG_EQ_H = 14;
    private TrackWrapperInfo trackInfo;
    /**
     * A negative value means this controller drives the session-wide effect rather than a track
     * column.
     */
    private final int colIndex;
    private final PackController packController;
    /**
     * Every database write in this class goes through this handler with token 0 and a null cookie,
     * so no completion callback tells writes apart.
     */
    RLAsyncQueryHandler asyncQueryHandler;
    // Writes debounced track parameter changes to the database
    private final Handler savingHandler = new Handler(Looper.getMainLooper()) {

        // Runs on the main thread once the one-second delay from saveParam expires, then maps the
        // message code to its column. Example: saveParam(0.7f, EQ_M) arrives here as MSG_EQ_M and
        // writes eqMid = 0.7 to the Tracks row for the stored trackId.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final int type = msg.what;
            final MessageObject arg = (MessageObject) msg.obj;
            ContentValues cv = new ContentValues();
            switch (type) {
                case MSG_VOLUME:
                    cv.put("level", arg.param);
                    break;
                case MSG_FILTER:
                    cv.put("filter", arg.param);
                    break;
                case MSG_EQ_L:
                    cv.put("eqBass", arg.param);
                    break;
                case MSG_EQ_M:
                    cv.put("eqMid", arg.param);
                    break;
                case MSG_EQ_H:
                    cv.put("eqTreb", arg.param);
                    break;

                default:
                    break;
            }
            asyncQueryHandler.startUpdate(0, null,
                    ContentUris.withAppendedId(RemixLiveDatabaseHelper.Tracks.CONTENT_URI, arg.trackId),
                    cv, null, null);
        }

    };

    /**
     * Captures the track id when the save is scheduled, so a delayed write still targets that
     * track even if loadEqFxParams replaces trackInfo before the delay ends.
     */
    private class MessageObject {
        float param;
        long trackId;
    }

    public TrackController(final int col, final ContentResolver resolver,
            final PackController packController) {
        colIndex = col;
        asyncQueryHandler = new RLAsyncQueryHandler(resolver);
        this.packController = packController;
    }

    /**
     * Only pushes values from trackInfo into the engine; nothing is written to the database. With
     * a negative column only the effect type, XY and enable state apply. A column track also gets
     * mute, volume, EQ and filter.
     */
    public void loadEqFxParams(TrackWrapperInfo trackInfo) {
        this.trackInfo = trackInfo;

        if (colIndex < 0) {
            RLEngine.instance.selectFx(trackInfo.fxType);
            RLEngine.instance.setFxParam(trackInfo.fxParamX, trackInfo.fxParamY);
            RLEngine.instance.enableFx(trackInfo.fxLock);
        } else {
            // The engine takes mute as a float, so true becomes 1f and false becomes 0f.
            RLEngine.instance.tracks.setParam(colIndex, RLTrack.SettableParam.MUTE, trackInfo.isMuted ? 1f : 0f);
            RLEngine.instance.tracks.selectFx(colIndex, trackInfo.fxType);
            RLEngine.instance.tracks.setFxParam(colIndex, trackInfo.fxParamX, trackInfo.fxParamY);
            RLEngine.instance.tracks.enableFx(colIndex, trackInfo.fxLock);


            RLEngine.instance.tracks.setParam(colIndex, RLTrack.SettableParam.VOLUME_VALUE, trackInfo.volumeLevel);
            RLEngine.instance.tracks.setParam(colIndex, RLTrack.SettableParam.EQ_H, trackInfo.eqHigh);
            RLEngine.instance.tracks.setParam(colIndex, RLTrack.SettableParam.EQ_M, trackInfo.eqMid);
            RLEngine.instance.tracks.setParam(colIndex, RLTrack.SettableParam.EQ_L, trackInfo.eqLow);
            RLEngine.instance.tracks.setParam(colIndex, RLTrack.SettableParam.FILTER_VALUE, trackInfo.filterLevel);

        }
        packController.notifyTrackChanged(this);

    }

    /**
     * Flips the stored lock flag. Turning the lock on always enables the effect, while turning it
     * off disables the effect only when turnOffFxIfNeeded is true. The flag is saved to the
     * Sessions row for a negative column and to the Tracks row otherwise, both keyed by
     * trackInfo.id.
     */
    public void toggleFXLock(boolean turnOffFxIfNeeded) {
        Uri uri = null;
        if (trackInfo != null) {
            trackInfo.fxLock = !trackInfo.fxLock;
            ContentValues cv = new ContentValues();
            if (colIndex < 0) {
                cv.put("effectLockParam", trackInfo.fxLock);

                if (trackInfo.fxLock) {
                    RLEngine.instance.enableFx(true);
                } else if (turnOffFxIfNeeded) {
                    RLEngine.instance.enableFx(false);
                }
                uri = ContentUris.withAppendedId(RemixLiveDatabaseHelper.Sessions.CONTENT_URI, trackInfo.id);
            } else {
                if (trackInfo.fxLock) {
                    RLEngine.instance.tracks.enableFx(colIndex, true);
                } else if (turnOffFxIfNeeded) {
                    RLEngine.instance.tracks.enableFx(colIndex, false);
                }
                cv.put("effectLockParam", trackInfo.fxLock);
                uri = ContentUris.withAppendedId(RemixLiveDatabaseHelper.Tracks.CONTENT_URI, trackInfo.id);
            }
            asyncQueryHandler.startUpdate(0, null, uri,
                    cv, null, null);
            packController.notifyTrackChanged(this);
        }
    }

    public void setColor(int color) {
        if (trackInfo != null) {
            trackInfo.colorId = color;

            ContentValues cv = new ContentValues();
            cv.put("colorId", trackInfo.colorId);
            asyncQueryHandler.startUpdate(0, null,
                    ContentUris.withAppendedId(RemixLiveDatabaseHelper.Tracks.CONTENT_URI, trackInfo.id),
                    cv, null, null);
            packController.notifyTrackChanged(this);
        }
    }

    /**
     * The effect is stored as its enum ordinal, so reordering Fx_Type changes what the ids already
     * saved in the database mean.
     */
    public void selectFX(RLEngine.Fx_Type type) {
        if (trackInfo != null) {
            Uri uri = null;
            trackInfo.fxType = type;


            ContentValues cv = new ContentValues();
            if (colIndex < 0) {
                RLEngine.instance.selectFx(type);
                cv.put("effectId", type.ordinal());
                uri = ContentUris.withAppendedId(RemixLiveDatabaseHelper.Sessions.CONTENT_URI, trackInfo.id);
            } else {
                RLEngine.instance.tracks.selectFx(colIndex, type);


                cv.put("effectId", type.ordinal());
                uri = ContentUris.withAppendedId(RemixLiveDatabaseHelper.Tracks.CONTENT_URI, trackInfo.id);
            }
            asyncQueryHandler.startUpdate(0, null, uri,
                    cv, null, null);
            packController.notifyTrackChanged(this);
        }

    }

    /**
     * Updates only the model and the database; the engine and the PackController are not told, and
     * trackInfo must already be loaded.
     */
    public void setDBSolo(boolean solo) {
        trackInfo.isSolo = solo;
        ContentValues cv = new ContentValues();
        cv.put("isSolo", solo ? 1 : 0);
        asyncQueryHandler.startUpdate(0, null,
                ContentUris.withAppendedId(RemixLiveDatabaseHelper.Tracks.CONTENT_URI, trackInfo.id),
                cv, null, null);
    }

    /**
     * Like setDBSolo, this stores the flag as 1 or 0 without touching the engine, and it needs
     * trackInfo to be loaded.
     */
    public void setDBMute(boolean mute) {
        trackInfo.isMuted = mute;
        ContentValues cv = new ContentValues();
        cv.put("isMute", trackInfo.isMuted ? 1 : 0);
        asyncQueryHandler.startUpdate(0, null,
                ContentUris.withAppendedId(RemixLiveDatabaseHelper.Tracks.CONTENT_URI, trackInfo.id),
                cv, null, null);
    }


    public boolean isFXLock() {
        if (trackInfo == null) {
            return false;
        } else {
            return trackInfo.fxLock;
        }
    }

    /**
     * Writes the effect XY position at once, to the Sessions or Tracks row chosen by colIndex. It
     * updates neither trackInfo nor the engine.
     */
    public void saveFxParam(float x, float y) {
        if (trackInfo != null) {
            ContentValues cv = new ContentValues();
            cv.put("effectXParam", x);
            cv.put("effectYParam", y);
            Uri contentUri;
            if (colIndex < 0) {
                contentUri = ContentUris.withAppendedId(RemixLiveDatabaseHelper.Sessions.CONTENT_URI, trackInfo.id);
            } else {
                contentUri = ContentUris.withAppendedId(RemixLiveDatabaseHelper.Tracks.CONTENT_URI, trackInfo.id);
            }
            asyncQueryHandler.startUpdate(0, null, contentUri, cv, null, null);
        }
    }

    /**
     * Debounces frequent slider values, so only the last value within one second of quiet reaches
     * the database. This method does not touch the engine or trackInfo.
     */
    public void saveParam(float param, RLTrack.SettableParam type) {
        if (trackInfo != null) {
            MessageObject arg = new MessageObject();
            arg.param = param;
            arg.trackId = trackInfo.id;
            int typeMsg = 0;
            switch (type) {
                case VOLUME_VALUE:
                    typeMsg = MSG_VOLUME;
                    break;
                case FILTER_VALUE:
                    typeMsg = MSG_FILTER;
                    break;
                case EQ_L:
                    typeMsg = MSG_EQ_L;
                    break;
                case EQ_M:
                    typeMsg = MSG_EQ_M;
                    break;
                case EQ_H:
                    typeMsg = MSG_EQ_H;
                    break;

                default:
                    break;
            }
            // Drops any pending save of the same type before scheduling the new one. Example:
            // volume moves at 0, 300 and 600 ms, so only the 600 ms value is written, at about
            // 1600 ms.
            savingHandler.removeMessages(typeMsg);
            Message msg = new Message();
            msg.what = typeMsg;
            msg.obj = arg;
            savingHandler.sendMessageDelayed(msg, 1000);
        }

    }

    public TrackWrapperInfo getTrackInfo() {
        return trackInfo;
    }

    public int getColIndex() {
        return colIndex;
    }

}
