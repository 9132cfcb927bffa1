/*
 * Hosts the sample pack collection screen with a toolbar whose up arrow closes it. The first start
 * after the class loads logs an analytics event. The menu can add a new pack, or import packs if
 * the import purchase is owned and offer that purchase otherwise. Import progress comes back
 * through a listener that updates a progress dialog and shows toasts.
 */
package com.evlevan.remixlive.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.database.ImportManager;
import com.evlevan.remixlive.widget.ActiveRefreshView;

public class SamplePackActivity extends AppCompatActivity {

	public static final String FREE_PACKS_AD_SHOULD_SHOW_KEY = "free_packs_ad_should_show";

	private static int numStartDone = 0;
	/**
	 * Static, so shared by every instance: once set, later starts of any instance skip the event
	 * until the class is reloaded.
	 */
	private static boolean sessionOpened = false;

	static {
		// Runs once at class load, before any instance exists, so vector drawables from resources
		// work in compat widgets.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sample_pack);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Works only because the toolbar was installed as the action bar just above; otherwise
		// this returns null.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ActiveRefreshView.createAndAttachRefreshView(getWindow().getDecorView());
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!sessionOpened) {
			sessionOpened = true;

			FirebaseAnalytics.getInstance(this).logEvent("collection_opened", null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int idItem = item.getItemId();
		// The up arrow simply finishes this activity instead of navigating to a parent.
		if (idItem == android.R.id.home) {
			finish();
			return true;
		} else if (idItem == R.id.action_new_pack) {
			ImportManager.getInstance(this).launchAddNewPack();
			return true;
		} else if (idItem == R.id.action_import_pack) {

			//importing packs requires the import samples purchase: offer it if not owned yet
			if (!RemixliveBillingController.isInAppPurchased("com.evlevan.livepad.importsamples")) {
				// Only starts the purchase; the user must choose import again once it is owned.
				RemixliveBillingController.getInstance().buySkuItem("com.evlevan.livepad.importsamples", this, "inapp");
				return true;
			} else {
				// Indeterminate and not cancelable, so only the dismiss in onTaskFinished closes
				// it.
				final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.import_pack_title), "", true, false);
				ImportManager.getInstance(this).launchImportManualPacks(new ImportManager.ImportListener() {
					@Override
					public void onTaskProgressInfo(Object info) {
						// An Integer is the number of packs found; zero or less explains why
						// nothing can be imported, and the dialog stays open.
						if (info instanceof Integer) {
							final int numPack = (int) info;
							if (numPack <= 0) {
								Toast.makeText(SamplePackActivity.this, getString(R.string.explain_no_packs_import), Toast.LENGTH_LONG).show();
							}
							return;
						} else if (info instanceof String) {
							// A String names the pack now importing and replaces the dialog
							// message.
							progressDialog.setMessage(getString(R.string.importing_pack, info));
						} else if (info instanceof Bundle) {
							final Bundle numPackInfo = (Bundle) info;
							final int numPacksImported = numPackInfo.getInt("numPacksImported");
							final int numPackFiles = numPackInfo.getInt("numPackFiles");

							//fewer packs imported than pack files found: some packs failed to import
							if (numPackFiles > numPacksImported) {
								// With 3 packs imported out of 5 files, this error toast shows
								// both numbers; when the counts match, a plural count toast is
								// shown instead.
								Toast.makeText(SamplePackActivity.this, getString(R.string.error_num_packs_imported, numPacksImported, numPackFiles), Toast.LENGTH_LONG).show();
							} else
								Toast.makeText(SamplePackActivity.this, getResources().getQuantityString(R.plurals.num_packs_imported, numPacksImported, numPacksImported), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onTaskFinished(boolean hasSucceded) {
						if (!hasSucceded) {
							Toast.makeText(SamplePackActivity.this, getString(R.string.issue_import_manual_pack), Toast.LENGTH_LONG).show();
						}
						// Runs on both success and failure, so the dialog never stays open.
						progressDialog.dismiss();
					}
				});
			}

			return true;
		}
		// Any other item is left to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sample_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
