package com.evlevan.remixlive.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.utils.RLUtils;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * One pack of the store (extra pack_inapp): its row of the pack list, with the list's preview, buy and download,
 * kept up to date from the store JSON and the purchases
 */
public final class PackDetailActivity extends InAppDetailsActivity {

	public static final String PACK_INAPP_KEY = "pack_inapp";

	private InAppDesc pack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so pack is already set if the parent's creation calls
		// onLoadFinished, which reads pack.sku.
		pack = getIntent().getParcelableExtra(PACK_INAPP_KEY);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(pack.title);
		// A categoryID of 0 or below gets no subtitle.
		getSupportActionBar().setSubtitle(pack.categoryID > 0 ? getString(RLUtils.getCategoryResFromID(pack.categoryID)) : null);
		Picasso.with(this).load(Uri.parse(pack.logoURLStr)).into((ImageView) findViewById(R.id.inapp_header));
		// Shows the pack from the intent at once, before any store data has loaded.
		onLoadFinished(null, null);
	}

	@Override
	public void onLoadFinished(Loader<List<InAppDesc>> loader, List<InAppDesc> data) {
		if (data != null) {
			// The last item with the same sku wins. With no match, the current pack is kept.
			for (InAppDesc inAppDesc : data) {
				if (TextUtils.equals(inAppDesc.sku, pack.sku)) {
					pack = inAppDesc;
				}
			}
		}
		// The parent always gets exactly one item, so only this pack is listed.
		super.onLoadFinished(loader, Collections.singletonList(pack));
	}
}
