// Stand-in for the Google Play billing library's SkuDetails (see BillingClient): a SKU with no price.
package com.android.billingclient.api;

public class SkuDetails {

	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return null;
	}

	public String getPriceCurrencyCode() {
		return null;
	}

	public long getPriceAmountMicros() {
		return 0;
	}
}
