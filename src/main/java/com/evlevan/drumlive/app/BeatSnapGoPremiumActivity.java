/*
 * Shows the subscription offer; its buy button asks the shared BeatSnap billing controller to
 * start a subscription purchase for one fixed SKU, with this activity hosting the purchase flow.
 */
package com.evlevan.drumlive.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.evlevan.beatsnap.R;
import com.evlevan.drumlive.billing.BeatSnapBillingController;

/**
 * The offer of BeatSnap's subscription
 */
public final class BeatSnapGoPremiumActivity extends AppCompatActivity {

	public static final String SUBSCRIPTION_SKU = "com.evlevan.beatsnap.subscription";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beatsnap_go_premium);

		findViewById(R.id.go_premium_buy_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BeatSnapBillingController.getInstance().buySkuItem(SUBSCRIPTION_SKU, BeatSnapGoPremiumActivity.this, BillingClient.SkuType.SUBS);
			}
		});
	}
}
