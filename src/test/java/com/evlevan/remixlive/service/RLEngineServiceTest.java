/*
 * Tests that start RLEngineService with the TestData helpers. They check that it creates the
 * engine and pack controller and applies a saved preference, that its binder answers the IMvSync
 * calls, and that stopping it clears both. A second test checks that the service goes to the
 * foreground with a notification when the app's screen stops, and leaves it when the screen
 * returns.
 */
package com.evlevan.remixlive.service;

import android.app.Notification;
import android.content.Context;
import android.preference.PreferenceManager;

import com.evlevan.common.service.IMvSync;
import com.evlevan.drumlive.app.BeatSnapAboutActivity;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.nativeInterface.RLEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RLEngineServiceTest {

	@Test
	public void startingTheServiceCreatesTheEngineAndPackControllerAndReplaysThePreferences() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The preference is committed synchronously before the service starts, so the engine comes
		// up with play-follow off.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("should_play_follow", false).commit();

		ServiceController<RLEngineService> service = TestData.startEngineService(context);

		assertNotNull(RLEngine.instance);
		assertNotNull(PackController.instance);
		assertFalse(RLEngine.instance.getPlayFollow());
		// The binder from onBind is wrapped as IMvSync, as another process would use it.
		IMvSync sync = IMvSync.Stub.asInterface(service.get().onBind(service.getIntent()));
		assertEquals(51, sync.getPhase(), 0);

		TestData.stopEngineService(service);
		// Stopping the service clears both instances.
		assertNull(RLEngine.instance);
		assertNull(PackController.instance);
	}

	@Test
	public void theAppInBackgroundKeepsTheServiceInTheForegroundWithANotificationOpeningTheLastScreen() throws Exception {
		ServiceController<RLEngineService> service = TestData.startEngineService(RuntimeEnvironment.getApplication());
		ShadowService shadowService = shadowOf(service.get());
		ActivityController<BeatSnapAboutActivity> screen = Robolectric.buildActivity(BeatSnapAboutActivity.class).setup();
		// Pausing and stopping the only screen puts the app in the background, which makes the
		// service post its foreground notification.
		screen.pause().stop();
		Notification notification = shadowService.getLastForegroundNotification();
		assertNotNull(notification);
		// Tapping the notification reopens the activity that was last shown.
		assertEquals(BeatSnapAboutActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(shadowService.isForegroundStopped());

		// Bringing the screen back takes the service out of the foreground.
		screen.start();
		assertTrue(shadowService.isForegroundStopped());
		TestData.stopEngineService(service);
	}
}
