/*
 * Counts started activities through lifecycle callbacks registered in onCreate, and notifies every
 * registered AppBackgroundListener only when that count leaves or returns to zero, passing the
 * activity that caused the change.
 */
package com.evlevan.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Application telling its listeners when the app goes to background (no activity started) and comes back
 */
public class MvApplication extends Application implements Application.ActivityLifecycleCallbacks {

	private final Set<AppBackgroundListener> appBackgroundListeners = new HashSet<>();
	/**
	 * Number of activities between onActivityStarted and onActivityStopped.
	 */
	private int numStartedActivities = 0;

	public interface AppBackgroundListener {
		void appGoToBackground(Activity activity);

		void appComeToForeground(Activity activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
	}

	public void registerAppBackgroundListener(AppBackgroundListener listener) {
		appBackgroundListeners.add(listener);
	}

	public void unRegisterAppBackgroundListener(AppBackgroundListener listener) {
		appBackgroundListeners.remove(listener);
	}

	//-----------------------------------------------------------------ACTIVITY LIFECYCLE
	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment: only the 0 to 1 step notifies, e.g. count 0 becomes 1 and listeners get
		// appComeToForeground; later starts stay silent.
		if (numStartedActivities++ == 0) {
			// Iterating a copy lets a listener unregister itself during the callback without a
			// ConcurrentModificationException.
			for (AppBackgroundListener listener : new HashSet<>(appBackgroundListeners)) {
				listener.appComeToForeground(activity);
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Pre-decrement: only the 1 to 0 step reports going to background.
		if (--numStartedActivities == 0) {
			for (AppBackgroundListener listener : new HashSet<>(appBackgroundListeners)) {
				listener.appGoToBackground(activity);
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
