// Stand-in for the MoPub SDK's rewarded videos (com.mopub.mobileads.MoPubRewardedVideos), an ad service that
// never fills: loadRewardedVideo() records the request, no listener callback ever comes, so no reward is granted.
package com.mopub.mobileads;

import android.app.Activity;

public final class MoPubRewardedVideos {

	private static int loadRequestCount;

	private MoPubRewardedVideos() {
	}

	public static void initializeRewardedVideo(Activity activity) {
	}

	public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
	}

	public static void loadRewardedVideo(String adUnitId) {
		loadRequestCount++;
	}

	/**
	 * Not in the SDK; counts load requests.
	 */
	public static int getLoadRequestCount() {
		return loadRequestCount;
	}

	public static void showRewardedVideo(String adUnitId) {
	}
}
