package com.evlevan.drumlive.app;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.remixlive.nativeInterface.RLEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host (Robolectric) would: the Application, the launcher activity through its lifecycle and the
 * service it started (if any), then prints the views on screen. Run with {@code mvn test -Dtest=StartExample}; another
 * activity with {@code -Dactivity=<class name>}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// the engine's frame callback reposts itself: frames run only as the clock advances
		ShadowChoreographer.setPaused(true);
		// The "activity" system property picks the class, DrumliveActivity by default. A
		// non-Activity class throws ClassCastException.
		Class<? extends Activity> activityClass = Class.forName(System.getProperty("activity", DrumliveActivity.class.getName())).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass).setup().get();

		// Only the first service the launch started is built.
		Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (serviceIntent != null) {
			// Only create() runs. onStartCommand is not called.
			Robolectric.buildService(Class.forName(serviceIntent.getComponent().getClassName()).asSubclass(Service.class), serviceIntent).create();
		}
		// 200 steps advance the looper clock by 2000 ms. The 5 ms real sleeps let background
		// threads make progress between steps.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}

		System.out.println(activity.getClass().getSimpleName() + " (" + RuntimeEnvironment.getApplication().getClass().getSimpleName()
				+ "), engine " + (RLEngine.instance != null ? "running" : "stopped"));
		print(activity.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		// Skips INVISIBLE and GONE views with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		// 0x0 for a view that was never laid out.
		line.append(' ').append(view.getWidth()).append('x').append(view.getHeight());
		if (!view.isEnabled()) {
			line.append(" disabled");
		}
		if (view.isSelected()) {
			line.append(" selected");
		}
		if (view.isPressed()) {
			line.append(" pressed");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
