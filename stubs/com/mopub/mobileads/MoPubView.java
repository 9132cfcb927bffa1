// Stand-in for the MoPub SDK's banner view (com.mopub.mobileads.MoPubView), an ad service that never
// fills: loadAd() records the request, no listener callback ever comes.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

	private int loadRequestCount;

	public MoPubView(Context context) {
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
	}

	public void setAutorefreshEnabled(boolean enabled) {
	}

	public void loadAd() {
		loadRequestCount++;
	}

	/**
	 * Not in the SDK; counts loadAd() calls for tests.
	 */
	public int getLoadRequestCount() {
		return loadRequestCount;
	}

	public void destroy() {
	}

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}
}
