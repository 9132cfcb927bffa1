/*
 * Robolectric tests for RemixliveBillingController, whose purchases come from
 * BillingClient.setPurchasesForTest and become visible only after the billing manager's
 * queryPurchases runs. They check that the fullfeature bundle counts as the purchase of some SKUs
 * but not of flanger. Buying a SKU the bundle already covers shows a toast instead of starting a
 * purchase, and a purchase removed from the billing service locks its features again. Each test
 * ends with the purchase list emptied.
 */
package com.evlevan.remixlive.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.evlevan.common.billing.AbstractBillingController;
import com.evlevan.remixlive.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemixliveBillingControllerTest {

	private static final String TRANSPOSE = "com.evlevan.livepad.transpose";

	private int purchaseUpdates;
	/**
	 * Each purchase update raises purchaseUpdates by one, so a test can check how many updates a
	 * requery sent.
	 */
	private final AbstractBillingController.BillingPurchasesListener countingListener = new AbstractBillingController.BillingPurchasesListener() {
		@Override
		public void onPurchasesUpdated() {
			purchaseUpdates++;
		}
	};

	@After
	public void clearPurchases() {
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
	}

	@Test
	public void unpaidFeatureStaysLockedAndBuyingEndsWithNothingBought() {
		// the Application created the controller and its first purchase query is done
		final boolean[] firstQuery = new boolean[1];
		// The first query has already finished, so this listener is called before the method
		// returns and firstQuery[0] is set when the next line checks it.
		RemixliveBillingController.getInstance().registerOrCallFirstQueryInAppListener(new AbstractBillingController.QueryPurchaseListener() {
			@Override
			public void onQueryPurchasesDone(boolean success) {
				firstQuery[0] = success;
			}
		});
		assertTrue(firstQuery[0]);
		assertTrue(RemixliveBillingController.isBillingServiceValid());
		assertFalse(RemixliveBillingController.isInAppPurchased(TRANSPOSE));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RemixliveBillingController.getInstance().addPurchaseUpdateListener(countingListener);
		// Buying a SKU that is not owned shows no toast, sends no purchase update and leaves the
		// SKU unbought.
		RemixliveBillingController.getInstance().buySkuItem(TRANSPOSE, activity, BillingClient.SkuType.INAPP);

		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, purchaseUpdates);
		assertFalse(RemixliveBillingController.isInAppPurchased(TRANSPOSE));
	}

	@Test
	public void bundlePurchaseCoversItsSkusAndRefusesToSellThemUntilItIsGone() {
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, "com.evlevan.livepad.fullfeature");
		RemixliveBillingController.getBillingManager().queryPurchases();
		RemixliveBillingController controller = (RemixliveBillingController) RemixliveBillingController.getInstance();

		assertTrue(RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.fullfeature"));
		assertTrue(RemixliveBillingController.isInAppPurchased(TRANSPOSE));
		assertTrue(RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.advancedsampleediting"));
		assertFalse(RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.flanger"));
		// A SKU outside the bundle is not verified as bought by
		// handleSpecificSkuPurchaseVerification either.
		assertFalse(controller.handleSpecificSkuPurchaseVerification("com.evlevan.livepad.flanger"));

		// The bundle already covers transpose, so the buy attempt ends with the
		// features_pack_bought_no_need toast.
		controller.buySkuItem(TRANSPOSE, Robolectric.buildActivity(Activity.class).setup().get(), BillingClient.SkuType.INAPP);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.features_pack_bought_no_need), ShadowToast.getTextOfLatestToast());

		// ownership follows the billing service: a purchase that is gone unlocks nothing
		controller.addPurchaseUpdateListener(countingListener);
		// Emptying the purchase list and querying again sends exactly one update to the listener
		// and locks transpose for both checks.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
		RemixliveBillingController.getBillingManager().queryPurchases();
		assertEquals(1, purchaseUpdates);
		assertFalse(RemixliveBillingController.isInAppPurchased(TRANSPOSE));
		assertFalse(controller.handleSpecificSkuPurchaseVerification(TRANSPOSE));
	}
}
