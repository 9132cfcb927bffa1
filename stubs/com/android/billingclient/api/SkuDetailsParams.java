// Stand-in for the Google Play billing library's SkuDetailsParams (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

/**
 * Keeps SKUs only; setType drops the type the library keeps.
 */
public class SkuDetailsParams {

	private List<String> skusList;

	public static Builder newBuilder() {
		return new Builder();
	}

	public List<String> getSkusList() {
		return skusList;
	}

	public static class Builder {
		private final SkuDetailsParams params = new SkuDetailsParams();

		public Builder setSkusList(List<String> skusList) {
			params.skusList = skusList;
			return this;
		}

		public Builder setType(String type) {
			return this;
		}

		public SkuDetailsParams build() {
			return params;
		}
	}
}
