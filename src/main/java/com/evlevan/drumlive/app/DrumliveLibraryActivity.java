package com.evlevan.drumlive.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evlevan.beatsnap.R;
import com.evlevan.common.app.FragmentHostActivity;
import com.evlevan.drumlive.billing.BeatSnapBillingController;
import com.evlevan.drumlive.fragments.DrumlivePackStoreFragment;
import com.evlevan.drumlive.objects.PackStoreDesc;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Set;

/**
 * BeatSnap's pack library and store; a pack it loads is loaded in the main screen, then it closes
 */
public final class DrumliveLibraryActivity extends FragmentHostActivity {

	public interface RewardedCallback {
		void onRewardedSuccess(PackStoreDesc packStoreDesc);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialized when the activity is created, so a rewarded video can be loaded as soon as a
		// pack asks for one.
		MoPubRewardedVideos.initializeRewardedVideo(this);
	}

	@Override
	protected Fragment onCreateFragment() {
		return new DrumlivePackStoreFragment();
	}

	/**
	 * Shows a rewarded video: once it is watched the pack is unlocked, then the callback is told
	 */
	public void launchDisplayAdsForPack(final PackStoreDesc packStoreDesc, final RewardedCallback rewardedCallback) {
		// The listener is set again on each launch and replaces the previous one, so a completed
		// video unlocks only the pack of the latest request.
		MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
			@Override
			public void onRewardedVideoLoadSuccess(String adUnitId) {
				// Shown as soon as it loads, because loading only starts from the user's request
				// below.
				MoPubRewardedVideos.showRewardedVideo(adUnitId);
			}

			@Override
			public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
				// Recorded before the callback runs, so isPackRewardedUnlocked already returns
				// true for this sku inside it.
				BeatSnapBillingController.setPackRewardedUnlocked(packStoreDesc.sku);
				rewardedCallback.onRewardedSuccess(packStoreDesc);
			}
		});
		MoPubRewardedVideos.loadRewardedVideo(getString(R.string.ads_rewarded_unit_id));
	}
}
