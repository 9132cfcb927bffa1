package com.evlevan.remixlive.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Client proxy for a service when you want to make all the requests from
 * one client to a service that might change at some point.
 */
public interface IDownloaderService {
    /**
     * This should be set for a downloader that is downloading over the
     * cellular connection (i.e. not Wi-Fi)
     */
    public static final int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /**
     * Set the flags for this download.
     *
     * @param flags the flags indicating the reason and nature of the
     *              download
     */
    void setDownloadFlags(int flags);

    /**
     * Call this from an Activity when it starts up (e.g. in onResume()). When
     * the download service has been updated, the Activity will get an message
     * indicating the current status of the download.
     */
    void requestDownloadStatus();

    /**
     * Request that the downloader service pause its download. This can be
     * called from an Activity (e.g. in onResume()) in the case where we want to
     * halt the download while the UI is active.
     * <p/>
     * It's not necessary to call this method to pause the download when it's
     * running in the background. The downloader service sets itself up as a
     * foreground service in the case when the download needs to continue while
     * the phone is asleep.
     */
    void requestPauseDownload();

    /**
     * Request that a paused download resume. DO NOT call this from an Activity
     * onResume.
     */
    void requestContinueDownload();

    /**
     * Request that a download abort. This should only be called from the UI.
     */
    void requestAbortDownload();

    /**
     * Tell the downloader that it has a new client and to reestablish the
     * messages. This should only be called from the client
     *
     * @param msg the Message you wish the downloader to send when it has
     *            status updates
     */
    void onClientUpdated(Messenger msg);
}
