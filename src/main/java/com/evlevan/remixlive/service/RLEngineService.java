/*
 * Hosts the native audio engine in a started, bound service. onCreate creates RLEngine and
 * PackController, takes audio focus and pushes each stored preference into the engine; later
 * preference changes flow through the same onSharedPreferenceChanged. Audio focus changes and the
 * app moving between background and foreground stop and restore the engine clock. stoppedByService
 * and clockOn keep the clock state chosen in the app so it can be restored. While the app is in
 * the background, an ongoing foreground notification reopens the last activity. The
 * "linkWithCross" preference binds or unbinds another app's IMvSync service. onDestroy tears
 * everything down and ends the process.
 */
package com.evlevan.remixlive.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.service.IMvSync;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.nativeInterface.RLEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RLEngineService extends Service
        implements MvApplication.AppBackgroundListener,
        SharedPreferences.OnSharedPreferenceChangeListener, AudioManager.OnAudioFocusChangeListener {

    //callback actions
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PLAY_PAUSE = "action_play_pause";
    public static final String ACTION_QUIT = "action_quit";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_QUEUE_MODE = "action_queue_mode";
    /**
     * Set by mConnection when the cross-sync service connects and cleared when it disconnects;
     * static, so it is shared process-wide.
     */
    public static IMvSync crossSyncService = null;
    //update service UI below, 1 for notification, others for widget
    public static final int REQUESTCODE_WIDGET_OFFSET = 3;
    public static final int REQUESTCODE_PLAYPAUSE_BUTTON = 1;
    public static final int REQUESTCODE_NEXT_BUTTON = 2;
    public static final int REQUESTCODE_PREV_BUTTON = 3;
    public static final int REQUESTCODE_QUIT = 4;
    private static final String CALLBACK_TRACK_HAS_CHANGED = "com.alcatel.music5.TRACK_HAS_CHANGED";
    private static final String CALLBACK_STATE_HAS_CHANGED = "com.alcatel.music5.STATE_HAS_CHANGED";
    private static final int TRACK_HAS_CHANGED = 1,
            STATE_HAS_CHANGED = 2,
            POSITION_HAS_CHANGED = 3;
    static float currentTrackSpeed = 1.0f;
    public static String currentTrackTitle = null;
    private static final int ONGOING_NOTIFICATION_ID = 1;
    private static final String EXTERNAL_ACTION_PLAY = "com.alcatel.music5.PLAY_TRACK";
    private static final String EXTERNAL_ACTION_PLAYLIST = "com.alcatel.music5.PLAY_PLAYLIST";
    public static boolean externalPlayback = false;
    /**
     * Activity reopened by a tap on the notification. While null, buildNotification returns null
     * and no notification is shown.
     */
    protected Class<?> activityClass;

    /**
     * True while the clock is forced off by focus loss or backgrounding. While set, onClockState
     * ignores the engine's reports, so clockOn keeps the last state chosen in the app.
     */
    private boolean stoppedByService = false;
    private double mCurrentMediaPosition = 0d;

    private double mLastSentCurrentMediaPosition = 0d;

    /**
     * Created in onCreate on the main thread, so posts through it run on the main looper.
     */
    private Handler uiThreadHandler;

    /**
     * Tracks whether startForeground is in effect, which picks stopForeground or
     * NotificationManager when the notification changes or is removed.
     */
    private boolean foregroundService = false;

    /**
     * Builds a PendingIntent that delivers action to service class c. requestOffset is the request
     * code. A PendingIntent with the same code and an equal intent is reused, and
     * FLAG_UPDATE_CURRENT refreshes it rather than creating another.
     */
    public static PendingIntent createPendingAction(String action, Context context, int requestOffset, Class<?
            extends RLEngineService> c) {
        Intent buttonIntent = new Intent(context.getApplicationContext(), c);
        buttonIntent.setAction(action);
        return PendingIntent.getService(context.getApplicationContext(), requestOffset,
                buttonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uiThreadHandler = new Handler();

	    // The engine must exist before PackController and before the preference replay and
	    // listener registration below, all of which use RLEngine.instance.
	    RLEngine.createInstance(this);
        PackController.createInstance(this);

        ((MvApplication) getApplication()).registerAppBackgroundListener(this);

        // Clears activityClass and removes any notification left over, so the service starts in
        // foreground mode.
        setServiceBackground(false, null);

        currentTrackTitle = "RemixLive";

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus changes arrive in onAudioFocusChange and drive the clock.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // Replays each stored key through the change handler so the engine starts with saved
        // values. "linkWithCross" and "snap_beat_edit" are not replayed, so cross binding happens
        // only when that preference changes while the service runs.
        onSharedPreferenceChanged(sharedPrefs, "abl_latency_compensation_seekbar");
        onSharedPreferenceChanged(sharedPrefs, "enableABLink");
        onSharedPreferenceChanged(sharedPrefs, "multiple_mode_key");
        onSharedPreferenceChanged(sharedPrefs, "metronome_sounds");
        onSharedPreferenceChanged(sharedPrefs, "metronome_volume");
        onSharedPreferenceChanged(sharedPrefs, "one_shot_key");
        onSharedPreferenceChanged(sharedPrefs, "hq_limiter_key");
        onSharedPreferenceChanged(sharedPrefs, "hq_recording_key");

        onSharedPreferenceChanged(sharedPrefs, "master_clock_key");
        onSharedPreferenceChanged(sharedPrefs, "wait_record_quantize");
        onSharedPreferenceChanged(sharedPrefs, "should_play_follow");

        if (TextUtils.equals("drum", "drum")) {
            onSharedPreferenceChanged(sharedPrefs, "record_quantize");
        }

        // The callbacks are named as strings matching ablPeersNumberListener and onClockState,
        // with this as the target; keep the names in step with those methods.
        RLEngine.instance.registerListener(RLEngine.ListenableParam.ABL_PEERS_NUMBER, "ablPeersNumberListener", this);
        RLEngine.instance.registerListener(RLEngine.ListenableParam.MASTER_CLOCK_STATE, "onClockState", this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind, including RLEngineActivity's, receives the IMvSync stub.
        return mIPCBinder;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (RLEngine.instance != null) {
            // Focus gains are positive and losses negative, so a transient duck loss (-3) also
            // stops the clock.
            if (focusChange > 0) {
                stoppedByService = false;
                // Restarts the clock only if it was running before, as recorded in clockOn.
                RLEngine.instance.setClockState(clockOn);
            } else {
                // Set before stopping the clock, so the engine's resulting clock report does not
                // overwrite clockOn.
                stoppedByService = true;
                RLEngine.instance.setClockState(false);
            }
        }
    }

    private void onClockState(int state) {
        // State 1 means running. Example: the clock is started in the app, the engine reports 1
        // and clockOn becomes true. Focus is lost, the report of 0 is ignored, and on regain the
        // clock restarts.
        if (!stoppedByService) clockOn = state == 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are not read; START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops the service when the task is removed, which leads to onDestroy.
        stopSelf();
    }

    /**
     * IPC interface returned from onBind; setTempo only logs the value.
     */
    private final IMvSync.Stub mIPCBinder = new IMvSync.Stub() {

        @Override
        public void setTempo(double newTempo) throws RemoteException {
            Log.i("Sync", "setTempo " + newTempo);
        }


        @Override
        public double getPhase() throws RemoteException {
            return 51;
        }


    };

    @Override
    public void onDestroy() {
        // Listener and binding cleanup runs before deleteInstance, since unRegisterListener goes
        // through RLEngine.instance.
        RLEngine.instance.unRegisterListener(this);
        unbindFromCrossSyncService();
        ((MvApplication) getApplication()).unRegisterAppBackgroundListener(this);
        cancelNotification();
        audioManager.abandonAudioFocus(this);

        PackController.destroyInstance();
        RLEngine.deleteInstance();
        mCurrentMediaPosition = 0d;
        super.onDestroy();

        // Ends the whole process after cleanup, so static fields such as crossSyncService and the
        // engine do not outlive the service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void runOnUiThread(Runnable runnable) {
        // Lets callbacks arriving on other threads do UI work, such as the Toast in
        // ablPeersNumberListener.
        uiThreadHandler.post(runnable);
    }

    public void ablPeersNumberListener(final int value) {
        // Shows a message only when at least one peer is connected; with value 2, the formatted
        // string receives 2.
        if (value > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RLEngineService.this, getString(R.string.abl_peers_connection, value),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public class LocalBinder extends Binder {
        public RLEngineService getService() {
            return RLEngineService.this;
        }
    }

    /**
     * Sends a local broadcast whose action is message, with a fixed "message" extra.
     */
    public void sendMessage(String message) {
        Intent intent = new Intent(message);
        // add data
        intent.putExtra("message", "data");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Update the current activity class of the service and the notification.
     *
     * @param serviceBackground true when the app goes to background (notification updated),
     *                          false when it comes back (notification cancelled).
     * @param currentActivity   activity launched from the notification, or null.
     */
    protected void setServiceBackground(boolean serviceBackground, Activity currentActivity) {
        // No-op when the engine is gone, so activityClass and the notification are left as they
        // are.
        if (RLEngine.instance != null) {

            // update activity class
            if (currentActivity != null) {
                activityClass = currentActivity.getClass();
            } else {
                activityClass = null;
            }
            // update notification
            if (serviceBackground) {
                updateNotification();
            } else {
                cancelNotification();
            }
        }
    }

    private void publishAppState(boolean titleChanged) {
        if (!titleChanged) {
            updateNotification();
        }
    }

    /**
     * buildNotification always sets FLAG_ONGOING_EVENT on what it returns, so it is posted via
     * startForeground. A non-ongoing notification leaves foreground instead: startForeground swaps
     * in the new content, then stopForeground(false) keeps it visible but dismissible.
     */
    private void updateNotification() {

        if (RLEngine.instance == null) {
            return;
        }

        Notification notif = buildNotification();

        if (notif != null) {
            //only if isOngoing, don't allow cancel notification
            boolean isOnGoingNotification = (notif.flags & Notification.FLAG_ONGOING_EVENT) != 0;
            if (!isOnGoingNotification) {
                if (foregroundService) {
                    // Remove notification out of foreground
                    startForeground(ONGOING_NOTIFICATION_ID, notif);
                    stopForeground(false);
                    foregroundService = false;
                } else {
                    // update notification area
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.notify(ONGOING_NOTIFICATION_ID, notif);
                }
            } else {
                startForeground(ONGOING_NOTIFICATION_ID, notif);
                foregroundService = true;
            }
        }
    }

    private void cancelNotification() {
        // stopForeground(true) also removes the notification; otherwise it is cancelled by id.
        if (foregroundService) {
            stopForeground(true);
            foregroundService = false;
        } else {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(ONGOING_NOTIFICATION_ID);
        }
    }

    protected Notification buildNotification() {
        Notification dstNotif;
        // No activity means nothing to reopen, so appComeToForeground, which passes null, never
        // ends up with a notification.
        if (this.getApplicationContext() != null && activityClass != null) {

            String activityTitle;

            // The content text is the loaded pack's name, or empty when there is no pack info.
            activityTitle = PackController.instance.packInfo != null ? PackController.instance.packInfo.name : null;


            Intent launchActivity = new Intent(this.getApplicationContext(), activityClass);

            String appName = getApplicationContext().getResources().getString(R.string.app_name);

            // Tapping reopens activityClass; the intent is immutable and uses request code 1.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, launchActivity,
                    PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentTitle(appName)
                    .setContentText(activityTitle)
                    .setContentIntent(pendingIntent)
                    .setDefaults(0);

            dstNotif = notificationBuilder.build();

            // Together with setDefaults(0), this keeps the notification silent.
            dstNotif.sound = null;

            // ongoing: the user can't dismiss the notification
            dstNotif.flags |= Notification.FLAG_ONGOING_EVENT;

        } else {
            dstNotif = null;
        }
        return dstNotif;
    }

    protected NotificationCompat.Action generateAction(int icon, String title, String intentAction, int
            requestCode) {
        // getClass() targets this service's runtime class, so a subclass receives the action
        // itself.
        PendingIntent pendingIntent = createPendingAction(intentAction, this, requestCode, getClass());
        NotificationCompat.Action.Builder b = new NotificationCompat.Action.Builder(icon, title, pendingIntent);
        return b.build();
    }

    @Override
    public void appGoToBackground(Activity activity) {
        // Marks the stop as service-made before stopping the clock, then shows the notification
        // that reopens activity.
        RLEngine.instance.onBackground(true);
        stoppedByService = true;
        RLEngine.instance.setClockState(false);
        setServiceBackground(true, activity);
    }

    @Override
    public void appComeToForeground(Activity activity) {
        // Restores the clock to clockOn and removes the notification.
        RLEngine.instance.onBackground(false);
        stoppedByService = false;
        RLEngine.instance.setClockState(clockOn);
        setServiceBackground(false, null);
    }

    private SharedPreferences sharedPrefs;
    private AudioManager audioManager;
    /**
     * The clock state chosen in the app, restored after forced stops; false until the engine first
     * reports state 1.
     */
    private boolean clockOn;


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key is read with its own default. Example: the latency default 10 is read as an int
        // and widened to 10.0 for the engine.
        if (key.equals("enableABLink")) {
            boolean enableABLink = sharedPreferences.getBoolean(key, false);
            RLEngine.instance.enableABLink(enableABLink);
        } else if (key.equals("abl_latency_compensation_seekbar")) {

            double latency = sharedPreferences.getInt(key, 10);
            RLEngine.instance.setABLinkLatency(latency);

        } else if (key.equals("linkWithCross")) {
            // true binds the other app's service, false unbinds it; mIsBound makes repeated calls
            // harmless.
            boolean crosslink = sharedPreferences.getBoolean(key, false);
            if (crosslink) {
                bindToCrossSyncService();
            } else {
                unbindFromCrossSyncService();
            }
        } else if (key.equals("wait_record_quantize")) {
            RLEngine.instance.setQuantizePatternPlayer(sharedPreferences.getFloat(key, 4));
        } else if (key.equals("multiple_mode_key")) {

            boolean multiple = sharedPreferences.getBoolean(key, false);
            RLEngine.instance.setMpcMode(multiple);

        } else if (key.equals("metronome_sounds")) {

            loadMetronome(sharedPreferences.getString(key, "Beep.wav;Beep_16.wav"));

        } else if (key.equals("metronome_volume")) {

            // Stored as a percentage; 50 becomes 0.5f.
            float volume = sharedPreferences.getInt(key, 50) / 100f;
            RLEngine.instance.setMetronomeVolume(volume);

        } else if (key.equals("master_clock_key")) {

            // Stored as a numeric string, so "4" sets quantum 4; a value that is not a number
            // makes parseInt throw NumberFormatException.
            String synchroMode = sharedPreferences.getString("master_clock_key", "4");

            int syncMode = Integer.parseInt(synchroMode);
            RLEngine.instance.setABLinkQuantum(syncMode);
        } else if (key.equals("one_shot_key")) {

            String oneShotMode = sharedPreferences.getString(key, "0");
            // "0" turns retrigger off, and any other integer turns it on.
            int retriggerMode = Integer.parseInt(oneShotMode);
            RLEngine.instance.setOneShotRetriggerMode(retriggerMode != 0);

        } else if (key.equals("hq_limiter_key")) {
            boolean usehqlimiter = sharedPreferences.getBoolean(key, TextUtils.equals("drum", "drum"));
            RLEngine.instance.setHQLimiter(usehqlimiter);
        } else if (key.equals("hq_recording_key")) {
            boolean useHQRecord = sharedPreferences.getBoolean(key, false);
            RLEngine.instance.setHQRecording(useHQRecord);
        } else if (key.equals("snap_beat_edit")) {

            float snapEdit = sharedPreferences.getFloat(key, -1);
            RLEngine.instance.setFloatParam(RLEngine.SettableParam.SNAP_EDIT_BEAT, snapEdit);

        } else if (key.equals("should_play_follow")) {
            boolean followPlayback = sharedPreferences.getBoolean("should_play_follow", TextUtils.equals("drum", "drum"));
            RLEngine.instance.setPlayFollow(followPlayback);
        }

        // Checked after the if-else chain, so it runs for every key and acts only on
        // "record_quantize".
        if (TextUtils.equals("drum", "drum")) {
            if (key.equals("record_quantize")) {
                boolean quantAuto = sharedPreferences.getBoolean(key, true);
                RLEngine.instance.enableRecordQuantize(quantAuto);
            }
        }
    }

    private void loadMetronome(String metronomeSounds) {
        // The value must hold two file names separated by ';'. The default gives "Beep.wav" for
        // the first tick and "Beep_16.wav" for the second.
        String[] files = TextUtils.split(metronomeSounds, ";");

        File firstTickSound = manageMetronomeFile(files[0]);
        File secondTickSound = manageMetronomeFile(files[1]);
        // The engine is updated only when both files are available; otherwise an error toast is
        // shown.
        if (firstTickSound != null && secondTickSound != null) {
            RLEngine.instance.setMetronomeFiles(firstTickSound.getPath(), secondTickSound.getPath());
        } else {
            Toast.makeText(this, getString(R.string.error_metronome), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the metronome sound from the assets to the app data dir if it is not there yet.
     *
     * @param name the metronome file name
     * @return the metronome file, or null on failure
     */
    private File manageMetronomeFile(String name) {
        // Resolves <app data dir>/metronome/<name>. The asset is copied only when that file does
        // not exist yet, so an existing copy is reused. Returns null when the directory is
        // unavailable or the copy fails.
        File extFilesDir = FileUtils.getApplicationDataDir(this);
        if (extFilesDir == null) {
            return null;
        }

        File file = new File(extFilesDir, "metronome");
        boolean dirOk = false;
        // Creates the folder on first use; if mkdirs fails, the method returns null.
        if (!file.exists()) {
            dirOk = file.mkdirs();
        } else {
            dirOk = true;
        }
        if (!dirOk) {
            return null;
        }

        AssetManager assets = getAssets();
        File metronomeFile = new File(file, name);
        if (!metronomeFile.exists()) {
            try {

                // The asset has the same name under the assets "metronome" folder.
                InputStream inputStream = assets.open("metronome/" + name);

                FileOutputStream out = new FileOutputStream(metronomeFile);
                FileUtils.copyFile(inputStream, out);
            } catch (IOException e) {
                e.printStackTrace();
                // Removes a partly written file, so a later call copies again instead of reusing
                // it.
                metronomeFile.delete();

                metronomeFile = null;

                return metronomeFile;
            }
        }

        return metronomeFile;
    }

    /**
     * Guards bindToCrossSyncService and unbindFromCrossSyncService against binding or unbinding
     * twice. It is set right after bindService, before the connection is made.
     */
    private boolean mIsBound = false;

    /**
     * Connection to the cross-sync service, separate from the binder this service hands out.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connection with the cross sync service established.
            crossSyncService = IMvSync.Stub.asInterface(service);

            try {
                // The returned phase is not used; a RemoteException is ignored.
                crossSyncService.getPhase();
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            crossSyncService = null;

        }
    };

    private void bindToCrossSyncService() {
        if (!mIsBound) {
            ComponentName componentName;

            // Binds by explicit package and class name; BIND_AUTO_CREATE starts that service if it
            // is not running.
            componentName = new ComponentName("com.evlevan.crossdjapp", "com.evlevan.crossdj.services.MusicService");
            bindService(new Intent().setComponent(componentName), mConnection, Context.BIND_AUTO_CREATE);

            mIsBound = true;
        }
    }

    private void unbindFromCrossSyncService() {
        if (mIsBound) {
            if (crossSyncService != null) {

            }
            // Detach our existing connection.
            unbindService(mConnection);

            // Cleared after unbinding so a later "linkWithCross" change can bind again.
            mIsBound = false;
        }
    }
}
