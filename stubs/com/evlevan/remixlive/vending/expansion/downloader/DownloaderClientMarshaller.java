// Stand-in for the Google Play Downloader Library's DownloaderClientMarshaller: no expansion file download is ever required.
package com.evlevan.remixlive.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class DownloaderClientMarshaller {

	private static final int NO_DOWNLOAD_REQUIRED = 0;

	public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
		return NO_DOWNLOAD_REQUIRED;
	}
}
