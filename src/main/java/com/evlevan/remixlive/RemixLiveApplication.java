/*
 * Builds both billing controllers and the news feed manager once, when the process starts, so
 * their static accessors are ready before any screen asks for them.
 */
package com.evlevan.remixlive;

import android.app.Activity;

import com.evlevan.common.app.MvApplication;
import com.evlevan.drumlive.billing.BeatSnapBillingController;
import com.evlevan.remixlive.billing.RemixliveBillingController;
import com.evlevan.remixlive.news.NewsFeedManager;

public class RemixLiveApplication extends MvApplication {

	public static Activity mainActivity;

	public NewsFeedManager newsFeedManager;

	@Override
	public void onCreate() {
		super.onCreate();
		RemixliveBillingController.createInstance(this);
		BeatSnapBillingController.createInstance(this);
		newsFeedManager = new NewsFeedManager(this);
	}
}
