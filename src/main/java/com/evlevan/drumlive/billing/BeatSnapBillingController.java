/*
 * Keeps BeatSnap's purchase state in static fields that other code reads without holding an
 * instance. The free-trial flag comes from one subscription-history query made when the controller
 * is built. Subscription status is refreshed each time the base controller reports queried
 * purchases. Rewarded unlocks are added in memory as videos are watched. createInstance must run
 * before getInstance returns a non-null controller, and both flags read false until their
 * asynchronous answers arrive.
 */
package com.evlevan.drumlive.billing;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.evlevan.common.billing.AbstractBillingController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BeatSnap's subscription and rewarded packs, as Google Play reports them
 */
public final class BeatSnapBillingController extends AbstractBillingController {

	// its own instance: AbstractBillingController.sInstance stays the Remixlive controller
	private static BeatSnapBillingController sInstance;
	private static boolean sSubscribed = false;
	private static boolean sFreeTrialPeriodOver = false;
	/**
	 * Private and filled only by setPackRewardedUnlocked, so an unlock lasts only as long as this
	 * class stays loaded in the process.
	 */
	private static final Set<String> sRewardedUnlockedSkus = new HashSet<>();

	private BeatSnapBillingController(Context context) {
		super(context);
		// the free trial is offered only to users who never subscribed
		billingManager.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
			@Override
			public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
				if (responseCode == BillingClient.BillingResponse.OK) {
					// A non-empty history means the user subscribed before, so the trial is over;
					// a failed query leaves the flag as it was.
					sFreeTrialPeriodOver = purchasesList != null && !purchasesList.isEmpty();
				}
			}
		});
	}

	public static void createInstance(@NonNull Context context) {
		// The application context keeps this long-lived static instance from holding the caller's
		// activity; calling again replaces the instance and sends a new history query.
		sInstance = new BeatSnapBillingController(context.getApplicationContext());
	}

	public static BeatSnapBillingController getInstance() {
		return sInstance;
	}

	public static boolean isSubscribed() {
		return sSubscribed;
	}

	public static boolean isPackRewardedUnlocked(String sku) {
		return sRewardedUnlockedSkus.contains(sku);
	}

	/**
	 * The pack is unlocked: its rewarded video was watched
	 */
	public static void setPackRewardedUnlocked(String sku) {
		sRewardedUnlockedSkus.add(sku);
	}

	public static boolean isFreeTrialPeriodOver() {
		return sFreeTrialPeriodOver;
	}

	@Override
	public void onPurchasesQueried(boolean success, List<Purchase> inAppPurchases, List<Purchase> subscriptions) {
		if (success) {
			// A failed query keeps the previous status instead of reporting the user as
			// unsubscribed.
			sSubscribed = !subscriptions.isEmpty();
		}
		super.onPurchasesQueried(success, inAppPurchases, subscriptions);
	}

	@Override
	protected boolean handleSpecificSkuPurchaseVerification(String sku) {
		return false;
	}
}
