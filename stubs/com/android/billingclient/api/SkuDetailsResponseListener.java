// Stand-in for the Google Play billing library's SkuDetailsResponseListener (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
