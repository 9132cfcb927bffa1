package com.evlevan.remixlive.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.billing.RemixliveBillingController;

/**
 * Full-screen offer of a bundle (extra ad_type: 0 the essential FX bundle, 2 the full feature bundle) at its price
 * (extras newPrice, priceCurrency) against the total price of what it holds (extra totalPrice)
 */
public class FullAdActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_ad);

		Intent intent = getIntent();
		// A missing extra defaults to 0, the FX bundle. Any value other than 0, not only 2,
		// selects the full feature bundle.
		boolean fxBundle = intent.getIntExtra("ad_type", 0) == 0;
		final String bundleSku = fxBundle ? "com.evlevan.livepad.essentialfx" : "com.evlevan.livepad.fullfeature";

		((TextView) findViewById(R.id.full_ad_title)).setText(fxBundle ? R.string.essential_fx_bundle : R.string.features_bundle);
		((TextView) findViewById(R.id.full_ad_price)).setText(getString(R.string.bundle_offer_price, intent.getStringExtra("newPrice"),
				intent.getFloatExtra("totalPrice", 0), intent.getStringExtra("priceCurrency")));

		findViewById(R.id.full_ad_buy_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "inapp" is the one-time product type of Play Billing. The activity stays open
				// after a purchase; only the close button finishes it.
				RemixliveBillingController.getInstance().buySkuItem(bundleSku, FullAdActivity.this, "inapp");
			}
		});
		findViewById(R.id.full_ad_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
