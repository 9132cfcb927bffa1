// Stand-in for the MoPub SDK's rewarded video listener (com.mopub.mobileads.MoPubRewardedVideoListener): the
// callbacks the app implements; the stand-in service never calls them.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.Set;

public interface MoPubRewardedVideoListener {
	void onRewardedVideoLoadSuccess(String adUnitId);

	void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward);
}
