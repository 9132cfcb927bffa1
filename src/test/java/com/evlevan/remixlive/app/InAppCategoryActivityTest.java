/*
 * With the device offline, each of the three category buttons starts its store. The packs button
 * opens InAppPackActivity, while the fx and features buttons open InAppDetailsActivity. Each
 * store, built from the started intent, shows the category title, the no-internet message, and a
 * hidden progress container.
 */
package com.evlevan.remixlive.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evlevan.remixlive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppCategoryActivityTest {

	@Test
	public void opensPackStoreFxAndFeaturesWhichSayTheyAreOffline() {
		Context context = RuntimeEnvironment.getApplication();
		// Setting null active network info makes the device look offline before any store starts.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		InAppCategoryActivity categories = Robolectric.buildActivity(InAppCategoryActivity.class).setup().get();

		int[] buttons = {R.id.packs_btn, R.id.fx_btn, R.id.features_btn};
		String[] titles = {context.getString(R.string.sample_packs), context.getString(R.string.fx), context.getString(R.string.features)};
		for (int i = 0; i < buttons.length; i++) {
			categories.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(categories).getNextStartedActivity();
			// Only the first button, packs, leads to InAppPackActivity.
			Class<? extends Activity> storeClass = i == 0 ? InAppPackActivity.class : InAppDetailsActivity.class;
			assertEquals(storeClass.getName(), started.getComponent().getClassName());

			// Cast so getSupportActionBar can read the title; both store classes are treated as
			// AppCompatActivity.
			AppCompatActivity store = (AppCompatActivity) Robolectric.buildActivity(storeClass, started).setup().get();
			assertEquals(titles[i], store.getSupportActionBar().getTitle().toString());
			TextView empty = (TextView) store.findViewById(android.R.id.empty);
			assertEquals(View.VISIBLE, empty.getVisibility());
			assertEquals(context.getString(R.string.no_internet), empty.getText().toString());
			assertEquals(View.GONE, store.findViewById(R.id.progress_container).getVisibility());
		}
	}
}
