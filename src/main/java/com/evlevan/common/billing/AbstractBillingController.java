package com.evlevan.common.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.evlevan.common.objects.InAppDesc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the user's in-app purchases as the billing service reports them, and starts purchase flows
 */
public abstract class AbstractBillingController implements BillingManager.BillingUpdatesListener {

	/**
	 * Stays null until assigned. getBillingManager dereferences it without a check;
	 * isBillingServiceValid checks it.
	 */
	protected static AbstractBillingController sInstance;
	/** In-app products by SKU: ownedByUser comes from the billing service's purchases only */
	protected static final Map<String, InAppDesc> inAppInformation = new HashMap<>();

	protected final Context applicationContext;
	protected final BillingManager billingManager;

	private final Set<BillingPurchasesListener> purchasesListeners = new HashSet<>();
	private final List<QueryPurchaseListener> firstQueryListeners = new ArrayList<>();
	/**
	 * firstQueryDone becomes true after the first query whatever its result. purchasesKnown
	 * becomes true once any query has succeeded.
	 */
	private boolean firstQueryDone = false;
	private boolean purchasesKnown = false;

	public interface BillingPurchasesListener {
		void onPurchasesUpdated();
	}

	public interface QueryPurchaseListener {
		void onQueryPurchasesDone(boolean success);
	}

	protected AbstractBillingController(Context context) {
		applicationContext = context;
		billingManager = new BillingManager(context, this);
	}

	//--------------------------------------------------------------------------------------------------------------PUBLIC METHODS

	public static AbstractBillingController getInstance() {
		return sInstance;
	}

	public static boolean isBillingServiceValid() {
		return sInstance != null && sInstance.billingManager.isServiceConnected();
	}

	public static BillingManager getBillingManager() {
		return sInstance.billingManager;
	}

	/**
	 * Starts the purchase flow of the SKU unless the controller refuses it (e.g. already owned through a bundle)
	 */
	public void buySkuItem(String sku, Activity activity, String skuType) {
		if (handleSpecificSkuPurchaseVerification(sku)) {
			return;
		}
		billingManager.initiatePurchaseFlow(activity, sku, skuType);
	}

	public void addPurchaseUpdateListener(BillingPurchasesListener listener) {
		purchasesListeners.add(listener);
	}

	public void removePurchaseUpdateListener(BillingPurchasesListener listener) {
		purchasesListeners.remove(listener);
	}

	/**
	 * Calls the listener once the first purchase query is done, at once if it is already done
	 */
	public void registerOrCallFirstQueryInAppListener(QueryPurchaseListener listener) {
		if (firstQueryDone) {
			listener.onQueryPurchasesDone(purchasesKnown);
		} else {
			firstQueryListeners.add(listener);
		}
	}

	@Override
	public void onPurchasesQueried(boolean success, List<Purchase> inAppPurchases, List<Purchase> subscriptions) {
		if (success) {
			// Every product is cleared before the reported purchases set it again, so a purchase
			// no longer reported loses ownership. A failed query keeps the last known state.
			for (InAppDesc inAppDesc : inAppInformation.values()) {
				inAppDesc.ownedByUser = false;
			}
			// Only in-app purchases count here. A SKU not yet described gets a bare entry so its
			// ownership is kept.
			for (Purchase purchase : inAppPurchases) {
				InAppDesc inAppDesc = inAppInformation.get(purchase.getSku());
				if (inAppDesc == null) {
					inAppDesc = new InAppDesc(purchase.getSku());
					inAppInformation.put(purchase.getSku(), inAppDesc);
				}
				inAppDesc.ownedByUser = true;
			}
			purchasesKnown = true;
			for (BillingPurchasesListener listener : new ArrayList<>(purchasesListeners)) {
				listener.onPurchasesUpdated();
			}
		}
		// A failure also completes the first query, and waiting listeners then get false. Each
		// listener is called once, and later queries never call it again.
		if (!firstQueryDone) {
			// Set before the loop, so a listener registering another one from its callback is
			// called at once and the list is not modified during iteration.
			firstQueryDone = true;
			for (QueryPurchaseListener listener : firstQueryListeners) {
				listener.onQueryPurchasesDone(purchasesKnown);
			}
			firstQueryListeners.clear();
		}
	}

	//--------------------------------------------------------------------------------------------------------------PROTECTED METHODS

	/**
	 * @return true when the SKU must not be sold (the purchase flow is not started)
	 */
	protected abstract boolean handleSpecificSkuPurchaseVerification(String sku);
}
