// Stand-in for the Google Play billing library's PurchaseHistoryResponseListener (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
	void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
