/*
 * Robolectric tests that run InAppLoader over a store JSON and a faked list of in-app purchases,
 * then check which SKUs each type and category yields, in what order, and with which ownership,
 * price, description and discount values. The load helper builds a loader, collects whatever its
 * listener receives, starts it, and requires exactly one delivery before returning it. Purchases
 * come from the billing client's test hook.
 */
package com.evlevan.remixlive.loaders;

import android.content.Context;
import android.support.v4.content.Loader;

import com.android.billingclient.api.BillingClient;
import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.billing.RemixliveBillingController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InAppLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void clearPurchases() {
		// Called with no SKUs, this empties the INAPP purchases after each test, so ownership set
		// by one test cannot carry into the next.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
	}

	@Test
	public void listsPacksByCategoryFxAndFeaturesWithNothingOwnedUnpaid() throws Exception {
		TestData.importPack(context, "house", new String[]{"loop1"}, new String[]{});
		JSONObject json = TestData.storeJson();

		// With category 0 every pack in the store data comes back. Below, -1 yields only the packs
		// held, -2 only drums, and 2 drums and free.
		List<InAppDesc> all = load(json, InAppDesc.InAppType.PACK, 0);
		assertEquals(Arrays.asList("com.test.house", "com.test.drums", "com.test.free"), skus(all));
		for (InAppDesc pack : all) {
			assertFalse(pack.ownedByUser);
			// No purchase or price query has run in this test, so no pack has a price.
			assertNull(pack.price);
		}
		// The house pack was imported just above, so it counts as held on the device, while the
		// store-only free pack does not.
		assertTrue(all.get(0).isLocalOwned);
		assertFalse(all.get(2).isLocalOwned);
		assertEquals("<b>com.test.drums</b>", all.get(1).desc);
		assertEquals(30, all.get(1).discount);

		// In this test -1 gives the imported house pack; in the next test it gives the purchased
		// drums pack.
		assertEquals(Arrays.asList("com.test.house"), skus(load(json, InAppDesc.InAppType.PACK, -1)));
		assertEquals(Arrays.asList("com.test.drums"), skus(load(json, InAppDesc.InAppType.PACK, -2)));
		assertEquals(Arrays.asList("com.test.drums", "com.test.free"), skus(load(json, InAppDesc.InAppType.PACK, 2)));
		assertEquals(Arrays.asList("com.evlevan.livepad.flanger", "com.evlevan.livepad.reverb"), skus(load(json, InAppDesc.InAppType.FX, 0)));
		List<InAppDesc> features = load(json, InAppDesc.InAppType.FEATURE, 0);
		assertEquals(Arrays.asList("com.evlevan.livepad.transpose"), skus(features));
		assertFalse(features.get(0).ownedByUser);

		// A null store JSON gives an empty list rather than a failure.
		assertTrue(load(null, InAppDesc.InAppType.PACK, 0).isEmpty());
	}

	@Test
	public void ownershipComesFromTheTestsOwnPurchasesIncludingBundles() throws Exception {
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, "com.test.drums", "com.evlevan.livepad.fullfeature");
		// The controller must query purchases before loading, or the faked purchases would not be
		// seen as owned.
		RemixliveBillingController.getBillingManager().queryPurchases();
		JSONObject json = TestData.storeJson();

		List<InAppDesc> owned = load(json, InAppDesc.InAppType.PACK, -1);
		assertEquals(Arrays.asList("com.test.drums"), skus(owned));
		assertTrue(owned.get(0).ownedByUser);
		// Only the fullfeature bundle was bought, yet the transpose feature reports as owned,
		// while the flanger FX does not.
		assertTrue(load(json, InAppDesc.InAppType.FEATURE, 0).get(0).ownedByUser);
		assertFalse(load(json, InAppDesc.InAppType.FX, 0).get(0).ownedByUser);
	}

	private List<InAppDesc> load(JSONObject json, InAppDesc.InAppType type, int categoryID) {
		final List<List<InAppDesc>> results = new ArrayList<>();
		InAppLoader loader = new InAppLoader(context, json, type, categoryID);
		loader.registerListener(0, new Loader.OnLoadCompleteListener<List<InAppDesc>>() {
			@Override
			public void onLoadComplete(Loader<List<InAppDesc>> loader, List<InAppDesc> data) {
				results.add(data);
			}
		});
		loader.startLoading();
		// startLoading delivers within the call here, so exactly one result must already be
		// present when it returns.
		assertEquals(1, results.size());
		return results.get(0);
	}

	private static List<String> skus(List<InAppDesc> inApps) {
		List<String> skus = new ArrayList<>();
		for (InAppDesc inApp : inApps) {
			skus.add(inApp.sku);
		}
		return skus;
	}
}
