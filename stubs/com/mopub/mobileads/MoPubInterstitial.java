// Stand-in for the MoPub SDK's interstitial (com.mopub.mobileads.MoPubInterstitial), an ad service that
// never fills: load() records the request, isReady() stays false, no listener callback ever comes.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {

	private int loadRequestCount;

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
	}

	public void load() {
		loadRequestCount++;
	}

	/**
	 * Not in the SDK; counts load() calls for tests.
	 */
	public int getLoadRequestCount() {
		return loadRequestCount;
	}

	public boolean isReady() {
		return false;
	}

	public boolean show() {
		return false;
	}

	public void destroy() {
	}

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}
}
