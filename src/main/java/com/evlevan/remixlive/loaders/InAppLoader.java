/*
 * Builds the list of in-app products for one type and category from the store JSON, then fills in
 * live prices from Google Play Billing. onForceLoad parses on the calling thread, querying the
 * packs table for installed products, and then asks billing for prices asynchronously. The
 * finished list is cached in inApps and delivered only while the loader is started. onStartLoading
 * serves the cache until onReset clears it. An empty list, or an unusable billing service, is
 * delivered straight away without prices.
 */
package com.evlevan.remixlive.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper.Packs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The in-app products of one type (and for packs one category) of the store JSON, with their Google Play prices,
 * whether the user bought them and whether the pack is installed
 */
public final class InAppLoader extends Loader<List<InAppDesc>> {

	private static final int ALL = 0;
	private static final int OWNED = -1;
	private static final int LOOP_DRUM = -2;

	private final JSONObject inAppJSON;
	private final InAppDesc.InAppType inAppType;
	private final int categoryID;
	/**
	 * This cache is null before the first load and again after a reset.
	 */
	private List<InAppDesc> inApps;

	/**
	 * @param categoryID 0 all, -1 owned, -2 loop and drum packs, a genre id otherwise
	 */
	public InAppLoader(Context context, JSONObject inAppJSON, InAppDesc.InAppType inAppType, int categoryID) {
		super(context);
		this.inAppJSON = inAppJSON;
		this.inAppType = inAppType;
		this.categoryID = categoryID;
	}

	//--------------------------------------------------------------------------------------------------------------LOADER

	@Override
	protected void onStartLoading() {
		if (inApps != null) {
			deliverResult(inApps);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onForceLoad() {
		// Keying by SKU lets the billing response, which is listed by SKU, update the same objects
		// that loaded holds. If two entries share a SKU, the later one wins in the map, so only
		// that entry gets a price.
		final Map<String, InAppDesc> inAppsBySku = new HashMap<>();
		final List<InAppDesc> loaded = parseInApps();
		for (InAppDesc inAppDesc : loaded) {
			inAppsBySku.put(inAppDesc.sku, inAppDesc);
		}
		// When there is nothing to price or billing is unusable, the unpriced list is delivered at
		// once rather than waiting on a callback.
		if (loaded.isEmpty() || !RemixliveBillingController.isBillingServiceValid()) {
			onInAppsLoaded(loaded);
			return;
		}
		RemixliveBillingController.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.INAPP, new ArrayList<>(inAppsBySku.keySet()), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
				// If the query fails or returns a null list, prices stay unset, but the list is
				// still delivered below so the loader always completes.
				if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
					for (SkuDetails skuDetails : skuDetailsList) {
						InAppDesc inAppDesc = inAppsBySku.get(skuDetails.getSku());
						// SKUs that billing returns but the JSON did not list are ignored.
						if (inAppDesc != null) {
							inAppDesc.price = skuDetails.getPrice();
							inAppDesc.priceInMicro = skuDetails.getPriceAmountMicros();
							inAppDesc.priceCurrency = skuDetails.getPriceCurrencyCode();
						}
					}
				}
				onInAppsLoaded(loaded);
			}
		});
	}

	@Override
	protected void onReset() {
		// Clearing the cache makes the next start run a fresh load.
		inApps = null;
	}

	//--------------------------------------------------------------------------------------------------------------PRIVATE METHODS

	private void onInAppsLoaded(List<InAppDesc> loaded) {
		inApps = loaded;
		// A response that arrives while the loader is stopped is cached but not delivered. The
		// next onStartLoading delivers it from the cache.
		if (isStarted()) {
			deliverResult(loaded);
		}
	}

	private List<InAppDesc> parseInApps() {
		List<InAppDesc> loaded = new ArrayList<>();
		// A null JSON gives an empty list, which onForceLoad then delivers without contacting
		// billing.
		if (inAppJSON == null) {
			return loaded;
		}
		Set<String> localProductIds = new HashSet<>();
		// Only pack products need the installed check. It collects the productId of every
		// samplePacks row.
		if (inAppType == InAppDesc.InAppType.PACK) {
			Cursor cursor = getContext().getContentResolver().query(Packs.CONTENT_URI, new String[]{"productId"}, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					localProductIds.add(cursor.getString(0));
				}
				cursor.close();
			}
		}
		// The enum name is lowercased to match the JSON "type" field; for example, PACK becomes
		// "pack".
		String type = inAppType.name().toLowerCase(Locale.US);
		try {
			JSONArray inAppArray = inAppJSON.getJSONArray("inapp");
			for (int i = 0; i < inAppArray.length(); i++) {
				JSONObject inAppObject = inAppArray.getJSONObject(i);
				// optString returns an empty string when "type" is missing, so an entry without a
				// type never matches. Entries flagged inactive_android are also skipped.
				if (!TextUtils.equals(inAppObject.optString("type"), type) || inAppObject.optBoolean("inactive_android")) {
					continue;
				}
				InAppDesc inAppDesc = InAppDesc.parseInAppDesc(inAppObject);
				inAppDesc.ownedByUser = RemixliveBillingController.isInAppPurchased(inAppDesc.sku);
				inAppDesc.isLocalOwned = localProductIds.contains(inAppDesc.sku);
				// A category of 0 keeps every product, -1 keeps those bought or installed, and -2
				// keeps those with packTypeID 1. Every category value, these included, also keeps
				// products whose own categoryID equals it.
				if (categoryID == ALL
						|| (categoryID == OWNED && (inAppDesc.ownedByUser || inAppDesc.isLocalOwned))
						|| (categoryID == LOOP_DRUM && inAppDesc.packTypeID == 1)
						|| categoryID == inAppDesc.categoryID) {
					loaded.add(inAppDesc);
				}
			}
		} catch (JSONException e) {
			// A missing "inapp" array gives an empty list. A malformed entry stops parsing, and
			// the entries parsed before it are still returned.
			e.printStackTrace();
		}
		return loaded;
	}
}
