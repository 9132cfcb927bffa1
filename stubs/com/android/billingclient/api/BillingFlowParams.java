// Stand-in for the Google Play billing library's BillingFlowParams (see BillingClient).
package com.android.billingclient.api;

public class BillingFlowParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		public Builder setSku(String sku) {
			// The SKU is dropped; the library's builder keeps it.
			return this;
		}

		public Builder setType(String type) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}
}
