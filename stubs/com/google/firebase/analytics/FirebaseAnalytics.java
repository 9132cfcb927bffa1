// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), an analytics
// service: events are accepted and dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

	private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return sInstance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
	}

	public void logEvent(String name, Bundle params) {
	}
}
