// Stand-in for the app's Google Play expansion-file downloader service (Play Downloader Library): nothing to download.
package com.evlevan.remixlive.vending;

public final class RLDownloaderService {
}
