package com.evlevan.remixlive;

import android.app.Activity;

import com.evlevan.common.app.MvApplication;
import com.evlevan.drumlive.billing.BeatSnapBillingController;
import com.evlevan.remixlive.billing.RemixliveBillingController;

public class RemixLiveApplication extends MvApplication {

	public static Activity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		RemixliveBillingController.createInstance(this);
		BeatSnapBillingController.createInstance(this);
	}
}
