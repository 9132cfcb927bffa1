/*
 * On each broadcast it calls DownloaderClientMarshaller.startDownloadServiceIfRequired with the
 * received intent and RLDownloaderService as the service class. A NameNotFoundException is only
 * printed, so the receiver returns normally.
 */
package com.evlevan.remixlive.vending.expansion.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evlevan.remixlive.vending.RLDownloaderService;

public class RLAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, RLDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
