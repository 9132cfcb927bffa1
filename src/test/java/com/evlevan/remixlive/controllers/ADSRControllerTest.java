/*
 * Checks that ADSRController ignores a click on the plus button and a drag on it until advanced
 * editing is bought, here through the fullfeature bundle. After that purchase each gesture reports
 * one attack value to the listener: the click reports 0.01 and the drag reports 0.5. The purchase
 * list is emptied after the test.
 */
package com.evlevan.remixlive.controllers;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.billing.RemixliveBillingController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ADSRControllerTest {

	@After
	public void clearPurchases() {
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
	}

	@Test
	public void advancedEditingStaysLockedWithoutThePurchase() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ADSRController controller = new ADSRController(100, 100, activity);
		final List<Float> changes = new ArrayList<>();
		controller.setADSRCurrentParamChangeListener(new ADSRController.ADSRCurrentParamChangeListener() {
			@Override
			public void onADSRParamValueChange(ADSRController.ADSRType whichParam, float newValue) {
				changes.add(newValue);
			}

			@Override
			public void onADSRParameterSelected(ADSRController.ADSRType whichParam) {
			}

			@Override
			public void onResetADSR() {
			}
		});
		View plusBtn = new View(activity);
		plusBtn.setId(R.id.plus_btn);

		controller.onClick(plusBtn);
		drag(controller, plusBtn);
		// Without the purchase neither the click nor the drag reaches the listener.
		assertTrue(changes.isEmpty());

		// bought through the features bundle: the same gestures edit the attack
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, "com.evlevan.livepad.fullfeature");
		// The query refreshes the billing state the controller reads, so the same controller now
		// accepts the gestures without being rebuilt.
		RemixliveBillingController.getBillingManager().queryPurchases();
		controller.onClick(plusBtn);
		drag(controller, plusBtn);
		assertEquals(2, changes.size());
		// The click reports 0.01, and the 50-pixel drag from x 10 to x 60 reports 0.5 on this
		// controller built with 100 and 100.
		assertEquals(0.01f, changes.get(0), 1e-6f);
		assertEquals(0.5f, changes.get(1), 1e-6f);
	}

	/**
	 * Touch down at (10, 10), then a move 10 ms later to (60, 10): a purely horizontal drag of 50
	 * pixels.
	 */
	private static void drag(ADSRController controller, View view) {
		controller.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		controller.onTouch(view, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 10, 0));
	}
}
