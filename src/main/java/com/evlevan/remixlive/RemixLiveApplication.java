package com.evlevan.remixlive;

import android.app.Activity;

import com.evlevan.common.app.MvApplication;

public class RemixLiveApplication extends MvApplication {

	public static Activity mainActivity;
}
