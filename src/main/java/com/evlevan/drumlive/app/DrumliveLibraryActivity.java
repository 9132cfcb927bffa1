package com.evlevan.drumlive.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evlevan.beatsnap.R;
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
public final class DrumliveLibraryActivity extends AppCompatActivity {

	public interface RewardedCallback {
		void onRewardedSuccess(PackStoreDesc packStoreDesc);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new DrumlivePackStoreFragment()).commit();
		}
		MoPubRewardedVideos.initializeRewardedVideo(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a rewarded video: once it is watched the pack is unlocked, then the callback is told
	 */
	public void launchDisplayAdsForPack(final PackStoreDesc packStoreDesc, final RewardedCallback rewardedCallback) {
		MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
			@Override
			public void onRewardedVideoLoadSuccess(String adUnitId) {
				MoPubRewardedVideos.showRewardedVideo(adUnitId);
			}

			@Override
			public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
				BeatSnapBillingController.setPackRewardedUnlocked(packStoreDesc.sku);
				rewardedCallback.onRewardedSuccess(packStoreDesc);
			}
		});
		MoPubRewardedVideos.loadRewardedVideo(getString(R.string.ads_rewarded_unit_id));
	}
}
