/*
 * Checks the static answers of BeatSnapBillingController for an unpaid user and for one with a
 * subscription. The purchases come from BillingClient.setPurchasesForTest, which must be set
 * before createInstance so that the new controller reads them. They are cleared after each test so
 * that a subscription never carries over.
 */
package com.evlevan.drumlive.billing;

import com.android.billingclient.api.BillingClient;
import com.evlevan.remixlive.billing.RemixliveBillingController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BeatSnapBillingControllerTest {

	@After
	public void clearPurchases() {
		// Passing no sku leaves no subscription purchase for the next test.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS);
	}

	@Test
	public void unpaidUserIsNotSubscribedAndHasNoRewardedPack() {
		// both controllers are created by the Application
		assertFalse(BeatSnapBillingController.isSubscribed());
		assertFalse(BeatSnapBillingController.isPackRewardedUnlocked("com.evlevan.beatsnap.pack1"));
		// Without a subscription the free trial still runs.
		assertFalse(BeatSnapBillingController.isFreeTrialPeriodOver());
		assertTrue(BeatSnapBillingController.getInstance() != null);
		// each controller keeps its own instance
		assertTrue(RemixliveBillingController.getInstance() instanceof RemixliveBillingController);
	}

	@Test
	public void subscriptionFromTheBillingServiceCountsAndEndsTheFreeTrial() {
		BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, "com.evlevan.beatsnap.subscription");
		// The controller the Application created predates these purchases, so a new one is built
		// to read them.
		BeatSnapBillingController.createInstance(RuntimeEnvironment.getApplication());

		assertTrue(BeatSnapBillingController.isSubscribed());
		assertTrue(BeatSnapBillingController.isFreeTrialPeriodOver());
	}
}
