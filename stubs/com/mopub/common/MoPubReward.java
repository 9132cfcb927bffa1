// Stand-in for the MoPub SDK's reward of a watched rewarded video (com.mopub.common.MoPubReward).
package com.mopub.common;

public final class MoPubReward {
}
