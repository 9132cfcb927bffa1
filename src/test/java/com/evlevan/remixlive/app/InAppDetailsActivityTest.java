/*
 * Tests the in-app store screens against store JSON served at RLUtils.URL_JSON_INAPP before each
 * test. Purchases are faked with BillingClient.setPurchasesForTest and cleared after each test.
 * The tests check the buy, download and check views of InAppHolder rows before and after a test
 * purchase is applied with queryPurchases. They also check the message shown when the fetch fails,
 * and that closing the details activity ends Volley's dispatcher threads. shownList waits until a
 * list has its expected item count, and row scrolls to a position and runs the main looper briefly
 * so the holder exists.
 */
package com.evlevan.remixlive.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.evlevan.common.objects.InAppDesc;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.adapters.holders.InAppHolder;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.database.ImportManager;
import com.evlevan.remixlive.utils.RLUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppDetailsActivityTest {

	/**
	 * The FX item expected at row 0 of the FX list.
	 */
	private static final String FLANGER = "com.evlevan.livepad.flanger";

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void serveStore() throws Exception {
		TestData.resetImportManager();
		// Served before any activity is built, so the store fetch gets this JSON.
		TestData.serveUrl(RLUtils.URL_JSON_INAPP, TestData.storeJson().toString());
	}

	@After
	public void clearPurchases() {
		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP);
	}

	@Test
	public void packListOffersBuyForPaidPacksAndDownloadForFreeOnes() throws Exception {
		// Importing the "house" pack first makes row 0 appear owned: check visible, buy invisible,
		// download gone.
		TestData.importPack(context, "house", new String[]{"loop1"}, new String[]{});
		InAppDetailsActivity activity = Robolectric.buildActivity(InAppDetailsActivity.class).setup().get();
		// Rows in order: the local pack, a paid pack, then a free one.
		RecyclerView list = shownList(activity, 3);

		InAppHolder local = row(list, 0), paid = row(list, 1), free = row(list, 2);
		assertEquals(View.INVISIBLE, local.buyBtn.getVisibility());
		assertEquals(View.VISIBLE, local.checkView.getVisibility());
		assertEquals(View.GONE, local.downloadBtn.getVisibility());
		assertEquals(View.VISIBLE, paid.buyBtn.getVisibility());
		assertEquals(View.GONE, paid.downloadBtn.getVisibility());
		assertEquals(View.INVISIBLE, free.buyBtn.getVisibility());
		assertEquals(View.VISIBLE, free.downloadBtn.getVisibility());

		// The download click registers a download id for com.test.free. The row is fetched again
		// because the list rebinds it to show the progress bar.
		free.downloadBtn.performClick();
		assertTrue(ImportManager.getInstance(context).getDownloadIDFromSku("com.test.free") >= 0);
		free = row(list, 2);
		assertEquals(View.GONE, free.downloadBtn.getVisibility());
		assertEquals(View.VISIBLE, free.downloadProgressBar.getVisibility());
	}

	@Test
	public void buyingFromTheFxListEndsUnpaidAndOnlyATestPurchaseHidesItsBuyButton() throws Exception {
		// The FX ordinal under STORE_TYPE_KEY selects the FX list, which holds two items.
		Intent intent = new Intent(context, InAppDetailsActivity.class).putExtra(InAppDetailsActivity.STORE_TYPE_KEY, InAppDesc.InAppType.FX.ordinal());
		InAppDetailsActivity activity = Robolectric.buildActivity(InAppDetailsActivity.class, intent).setup().get();
		final RecyclerView list = shownList(activity, 2);

		// In tests a buy click grants nothing, so the button stays visible.
		row(list, 0).buyBtn.performClick();
		assertFalse(RemixliveBillingController.isInAppPurchased(FLANGER));
		assertEquals(View.VISIBLE, row(list, 0).buyBtn.getVisibility());

		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, FLANGER);
		RemixliveBillingController.getBillingManager().queryPurchases();
		// Row 0 may be null while the list rebinds. Only row 0's buy button hides, and row 1 keeps
		// its own.
		assertTrue(TestData.waitUntil(() -> row(list, 0) != null && row(list, 0).buyBtn.getVisibility() == View.INVISIBLE));
		assertEquals(View.VISIBLE, row(list, 0).checkView.getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).buyBtn.getVisibility());
	}

	@Test
	public void packCardOpensItsDetailWhereBuyingEndsUnpaidUntilATestPurchase() throws Exception {
		InAppPackActivity store = Robolectric.buildActivity(InAppPackActivity.class).setup().get();
		// The sales row holds one pack. The recent, free and loop/drum rows hold 2, 1 and 1.
		RecyclerView sales = shownList(store, R.id.sales_rv, 1);
		int[] rows = {R.id.recent_rv, R.id.free_rv, R.id.loop_drum_rv};
		int[] counts = {2, 1, 1};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(counts[i], ((RecyclerView) store.findViewById(rows[i])).getAdapter().getItemCount());
		}

		// The first sales card opens PackDetailActivity, titled with the pack's SKU.
		sales.getChildAt(0).performClick();
		Intent detailIntent = shadowOf(store).getNextStartedActivity();
		assertEquals(PackDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		PackDetailActivity detail = Robolectric.buildActivity(PackDetailActivity.class, detailIntent).setup().get();
		final RecyclerView list = shownList(detail, 1);
		assertEquals("com.test.drums", detail.getSupportActionBar().getTitle().toString());

		row(list, 0).buyBtn.performClick();
		assertFalse(RemixliveBillingController.isInAppPurchased("com.test.drums"));
		assertEquals(View.VISIBLE, row(list, 0).buyBtn.getVisibility());
		// A paid, unbought pack shows buy and hides download; after the test purchase this flips.
		assertEquals(View.GONE, row(list, 0).downloadBtn.getVisibility());

		BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, "com.test.drums");
		RemixliveBillingController.getBillingManager().queryPurchases();
		assertTrue(TestData.waitUntil(() -> row(list, 0) != null && row(list, 0).buyBtn.getVisibility() == View.INVISIBLE));
		assertEquals(View.VISIBLE, row(list, 0).downloadBtn.getVisibility());
	}

	@Test
	public void aFailedStoreFetchEndsTheSpinnerWithTheStoreNotAvailable() throws Exception {
		// A non-JSON body replaces the store data, so both store kinds end with
		// store_not_available and a hidden spinner.
		TestData.serveUrl(RLUtils.URL_JSON_INAPP, "<html>Service unavailable</html>");
		Activity[] stores = {Robolectric.buildActivity(InAppDetailsActivity.class).setup().get(), Robolectric.buildActivity(InAppPackActivity.class).setup().get()};
		for (Activity store : stores) {
			TextView empty = (TextView) store.findViewById(android.R.id.empty);
			assertTrue(TestData.waitUntil(() -> empty.getVisibility() == View.VISIBLE));
			assertEquals(context.getString(R.string.store_not_available), empty.getText().toString());
			assertEquals(View.GONE, store.findViewById(R.id.progress_container).getVisibility());
		}
	}

	@Test
	public void closingTheDetailsStopsItsRequestThreads() throws Exception {
		// Counts dispatcher threads across the whole JVM. Building the details activity starts
		// more, and after destroy the count must fall back to at most the starting value.
		long before = requestThreads();
		ActivityController<InAppDetailsActivity> details = Robolectric.buildActivity(InAppDetailsActivity.class).setup();
		assertTrue(requestThreads() > before);
		details.pause().stop().destroy();
		assertTrue(TestData.waitUntil(() -> requestThreads() <= before));
	}

	private static long requestThreads() {
		// Counted by the thread's class, over every live thread.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher || t instanceof NetworkDispatcher).count();
	}

	private static RecyclerView shownList(InAppDetailsActivity activity, int rows) throws InterruptedException {
		return shownList(activity, R.id.recycler_view, rows);
	}

	private static RecyclerView shownList(Activity activity, int id, final int rows) throws InterruptedException {
		final RecyclerView list = (RecyclerView) activity.findViewById(id);
		// Requires at least one laid-out child and an exact adapter item count, so a partly loaded
		// list is not accepted.
		assertTrue(TestData.waitUntil(() -> list.getChildCount() > 0 && list.getAdapter().getItemCount() == rows));
		return list;
	}

	/**
	 * The row at the position, scrolled into the short list
	 */
	private static InAppHolder row(RecyclerView list, int position) {
		// findViewHolderForAdapterPosition returns null for a position that is not laid out, so
		// the list is scrolled and the main looper is run for 20 ms first.
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return (InAppHolder) list.findViewHolderForAdapterPosition(position);
	}
}
