/*
 * Wraps one BillingClient. The constructor connects and then queries purchases, and every request
 * goes through executeServiceRequest, which runs it at once when connected or connects first and
 * runs it on success. Purchase data flows only to the BillingUpdatesListener through
 * onPurchasesQueried: after a query, after a completed purchase flow (which triggers a fresh
 * query), and as a failed query when the connection setup fails.
 */
package com.evlevan.common.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Talks to the Google Play billing service: connection, purchases, SKU details and purchase flows
 */
public final class BillingManager implements PurchasesUpdatedListener {

	private final BillingClient billingClient;
	private final BillingUpdatesListener billingUpdatesListener;
	/**
	 * Set once setup returns OK; requests read it to choose between running directly and
	 * connecting first.
	 */
	private boolean isServiceConnected = false;

	public interface BillingUpdatesListener {
		/**
		 * Current purchases of the user, null lists when the query failed
		 */
		void onPurchasesQueried(boolean success, List<Purchase> inAppPurchases, List<Purchase> subscriptions);
	}

	BillingManager(Context context, BillingUpdatesListener billingUpdatesListener) {
		this.billingUpdatesListener = billingUpdatesListener;
		// Registers this object to receive the results of purchase flows in onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(context).setListener(this).build();
		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				queryPurchases();
			}
		});
	}

	//--------------------------------------------------------------------------------------------------------------PUBLIC METHODS

	public boolean isServiceConnected() {
		return isServiceConnected;
	}

	public void queryPurchases() {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				Purchase.PurchasesResult inApps = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				Purchase.PurchasesResult subscriptions = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
				// Both the in-app and the subscription query must return OK; if either fails the
				// listener gets success false and null lists.
				if (inApps.getResponseCode() == BillingClient.BillingResponse.OK && subscriptions.getResponseCode() == BillingClient.BillingResponse.OK) {
					billingUpdatesListener.onPurchasesQueried(true, inApps.getPurchasesList(), subscriptions.getPurchasesList());
				} else {
					billingUpdatesListener.onPurchasesQueried(false, null, null);
				}
			}
		});
	}

	public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
				billingClient.querySkuDetailsAsync(params, listener);
			}
		});
	}

	public void queryPurchaseHistoryAsync(final String itemType, final PurchaseHistoryResponseListener listener) {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				billingClient.queryPurchaseHistoryAsync(itemType, listener);
			}
		});
	}

	public void initiatePurchaseFlow(final Activity activity, final String skuId, final String billingType) {
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				// The SKU type given by the caller decides whether this is an in-app or
				// subscription purchase flow.
				BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
				billingClient.launchBillingFlow(activity, params);
			}
		});
	}

	/**
	 * End of a purchase flow: ownership is read again from the service when something was bought
	 */
	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		// The purchases list passed in is not used; non-OK codes, such as a canceled flow, leave
		// everything as it was.
		if (responseCode == BillingClient.BillingResponse.OK) {
			queryPurchases();
		}
	}

	//--------------------------------------------------------------------------------------------------------------PRIVATE METHODS

	private void startServiceConnection(final Runnable executeOnSuccess) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int responseCode) {
				if (responseCode == BillingClient.BillingResponse.OK) {
					isServiceConnected = true;
					executeOnSuccess.run();
				} else {
					// A failed setup drops the pending request and reports a failed purchase
					// query, so a controller waiting for its first query result is still answered.
					billingUpdatesListener.onPurchasesQueried(false, null, null);
				}
			}
		});
	}

	/**
	 * Each request made while disconnected starts its own connection attempt.
	 */
	private void executeServiceRequest(Runnable runnable) {
		if (isServiceConnected) {
			runnable.run();
		} else {
			startServiceConnection(runnable);
		}
	}
}
