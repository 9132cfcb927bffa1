// Stand-in for the Google Play billing library (com.android.billingclient:billing 1.x), the store's
// billing service. It answers unpaid: no purchases, SKU details with no price, every purchase flow ends
// with USER_CANCELED. Only a test may set purchases, through setPurchasesForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

	public @interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public @interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
	}

	private static final Map<String, List<Purchase>> sPurchases = new HashMap<>();

	private final PurchasesUpdatedListener purchasesUpdatedListener;

	private BillingClient(PurchasesUpdatedListener listener) {
		purchasesUpdatedListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/**
	 * For tests only: the SKUs of this type the user owns from now on (none when empty).
	 */
	public static void setPurchasesForTest(String skuType, String... skus) {
		List<Purchase> purchases = new ArrayList<>();
		for (String sku : skus) {
			purchases.add(new Purchase(sku));
		}
		sPurchases.put(skuType, purchases);
	}

	public void startConnection(BillingClientStateListener listener) {
		// Reports OK at once; the library connects asynchronously and calls back later.
		listener.onBillingSetupFinished(BillingResponse.OK);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(BillingResponse.OK, ownedPurchases(skuType));
	}

	public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
		listener.onPurchaseHistoryResponse(BillingResponse.OK, ownedPurchases(skuType));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> skuDetailsList = new ArrayList<>();
		// Details for every SKU asked; the library omits SKUs unknown to the store.
		for (String sku : params.getSkusList()) {
			skuDetailsList.add(new SkuDetails(sku));
		}
		listener.onSkuDetailsResponse(BillingResponse.OK, skuDetailsList);
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
		return BillingResponse.OK;
	}

	private static List<Purchase> ownedPurchases(String skuType) {
		List<Purchase> purchases = sPurchases.get(skuType);
		return purchases == null ? Collections.<Purchase>emptyList() : new ArrayList<>(purchases);
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}
}
