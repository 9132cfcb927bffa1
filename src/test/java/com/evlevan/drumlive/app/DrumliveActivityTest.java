/*
 * Launches the drum app's main activity under Robolectric, with or without a stored last pack, and
 * drives it by touches and clicks. Drum pads start and stop their players, the FX list and XY pad
 * set and store the track's effect, and the play button records, plays and stops a sequence.
 * Sequence views select, expand and clear, and the welcome screen and ads follow session counters
 * and the subscription. start builds the activity and then the engine service; tearDown ends a
 * launch and is also called inside tests between launches. idle advances the main looper, and
 * TestData.waitUntil waits for engine state.
 */
package com.evlevan.drumlive.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.evlevan.beatsnap.R;
import com.evlevan.drumlive.ads.BeatSnapAdAndPopupController;
import com.evlevan.drumlive.billing.BeatSnapBillingController;
import com.evlevan.drumlive.widgets.DrumlivePlayButton;
import com.evlevan.drumlive.widgets.DrumliveSequenceBarLayout;
import com.evlevan.drumlive.widgets.DrumliveSequenceMiniView;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.controllers.PackController;
import com.evlevan.remixlive.controllers.TrackController;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.nativeInterface.RLEngine;
import com.evlevan.remixlive.nativeInterface.RLPlayer;
import com.evlevan.remixlive.objects.PadWrapperInfo;
import com.evlevan.remixlive.service.RLEngineService;
import com.evlevan.remixlive.utils.ColorUtils;
import com.evlevan.remixlive.widget.PadsLayout;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BeatSnap's main screen as the app starts it: the engine service it starts, the last pack, the drum pads, the FX pad,
 * the sequence bar and the ads
 */
@RunWith(RobolectricTestRunner.class)
public class DrumliveActivityTest {

	/**
	 * The instrument id from which the first two drum pads' colours are expected in startWithPack.
	 */
	private static final int KICK = 1;

	private Context context;
	/**
	 * Stays null when no activity was started, which tearDown uses to skip stopping it.
	 */
	private ActivityController<DrumliveActivity> controller;
	private DrumliveActivity activity;
	private ServiceController<RLEngineService> service;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Resets the test purchases after every test, so a subscription set by one test does not
		// carry into the next.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS);
		if (controller != null) {
			// The activity is destroyed before the engine service is stopped. controller is then
			// set to null, so the JUnit tearDown that follows an in-test call does nothing more.
			controller.pause().stop().destroy();
			TestData.stopEngineService(service);
			controller = null;
		}
	}

	@Test
	public void withoutPackTheScreenOpensOnTheRunningEngineWithEmptyPads() throws Exception {
		start();
		// One second of main-looper time for the service to start and the pads to be built.
		idle(1000);

		assertNotNull(RLEngine.instance);
		// No pack id is stored in this test, so no pack is loaded.
		assertNull(PackController.instance.packInfo);
		PadsLayout pads = pads();
		// Each of the 16 pads gets the colour of instrument id -1, as for a pad without a sample.
		assertEquals(16, pads.getNumPads());
		for (int i = 0; i < pads.getNumPads(); i++) {
			assertEquals(ColorUtils.getPadColorFromInstrumentId(-1, false), padColor(pads.getPadAt(i)));
		}
		// the sequences need a pack
		assertFalse(sequence(0).isEnabled());
		assertFalse(playButton().isEnabled());
	}

	@Test
	public void touchingADrumPadOfTheLastPackPlaysItsSampleUntilItsEnd() throws Exception {
		startWithPack();
		final PadsLayout pads = pads();
		// Pad 2 gets no sample from the pack, so it keeps the colour of id -1.
		assertEquals(ColorUtils.getPadColorFromInstrumentId(-1, false), padColor(pads.getPadAt(2)));
		// Column 0, row 0 of the drum grid is pad 0's player.
		final int kickPlayer = RLPlayer.playerIndex(PackController.GRID_DRUM_TYPE, 0, 0);

		touch(pads.getPadAt(0), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		assertTrue(pads.getPadAt(0).isPressed());
		assertEquals(RLPlayer.PLAYER_ON, RLEngine.instance.players.getPlayerState(kickPlayer));
		// Child 0 of the pad, the layer whose paint padColor reads, is selected while the player
		// is on.
		assertTrue(((ViewGroup) pads.getPadAt(0)).getChildAt(0).isSelected());
		touch(pads.getPadAt(0), MotionEvent.ACTION_UP, 0.5f, 0.5f);
		// In the default play mode, the release leaves the player on; the wait below sees the
		// sample reach its end.
		assertFalse(pads.getPadAt(0).isPressed());

		// the sample lasts 0.5 s
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getPlayerState(kickPlayer) == RLPlayer.PLAYER_OFF));
		assertFalse(((ViewGroup) pads.getPadAt(0)).getChildAt(0).isSelected());

		// in gate mode it ends on release
		PackController.instance.getPadControllerForPlayerIndex(kickPlayer).setPlayMode(2);
		touch(pads.getPadAt(0), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		assertEquals(RLPlayer.PLAYER_ON, RLEngine.instance.players.getPlayerState(kickPlayer));
		touch(pads.getPadAt(0), MotionEvent.ACTION_UP, 0.5f, 0.5f);
		// The player is off right after the UP event, with no idling: in play mode 2, the release
		// stops the player within the touch handling.
		assertEquals(RLPlayer.PLAYER_OFF, RLEngine.instance.players.getPlayerState(kickPlayer));
	}

	@Test
	public void fxPickedFromTheListThenPlayedOnTheXYPadAndSavedOnRelease() throws Exception {
		startWithPack();
		final Button fxName = (Button) activity.findViewById(R.id.fx_name_btn);
		RecyclerView fxList = (RecyclerView) activity.findViewById(R.id.recycler_view);
		View fxGrid = activity.findViewById(R.id.fx_grid_view);
		// the pack's tracks
		assertTrue(TestData.waitUntil(() -> context.getString(R.string.fx_name_delay).equals(fxName.getText().toString())));

		// Clicking the name shows the FX list.
		fxName.performClick();
		assertEquals(View.VISIBLE, fxList.getVisibility());
		// the list starts at the value after NONE
		final int flanger = RLEngine.Fx_Type.FLANGER.ordinal() - 1;
		// Scrolling and idling lay out that row, so findViewHolderForAdapterPosition returns it
		// instead of null.
		fxList.scrollToPosition(flanger);
		idle(100);
		fxList.findViewHolderForAdapterPosition(flanger).itemView.performClick();
		assertEquals(View.GONE, fxList.getVisibility());
		assertEquals(context.getString(R.string.fx_name_flanger), fxName.getText().toString());

		// x and y are fractions of the grid's size. The grid is activated while touched, and its
		// cursor follows the move.
		touch(fxGrid, MotionEvent.ACTION_DOWN, 0.25f, 0.25f);
		touch(fxGrid, MotionEvent.ACTION_MOVE, 0.75f, 0.5f);
		assertTrue(fxGrid.isActivated());
		// cursorX and cursorY are private fields read by reflection. The 0.01 tolerance allows for
		// pixel rounding.
		assertEquals(0.75f, (float) field(fxGrid, "cursorX"), 0.01f);
		assertEquals(0.5f, (float) field(fxGrid, "cursorY"), 0.01f);
		touch(fxGrid, MotionEvent.ACTION_UP, 0.75f, 0.5f);
		assertFalse(fxGrid.isActivated());
		final long trackId = PackController.instance.getTrackControllerAt(0).getTrackInfo().id;
		// The effect is written to the track's row after the release, not at once, hence the wait.
		// trackFloat reads it back through the content provider.
		assertTrue(TestData.waitUntil(() -> trackFloat(trackId, "effectXParam") == 0.75f));
		assertEquals(0.5f, trackFloat(trackId, "effectYParam"), 0.01f);
		assertEquals(RLEngine.Fx_Type.FLANGER.ordinal(), trackFloat(trackId, "effectId"), 0);

		// locked: stays on when released
		TrackController track = PackController.instance.getTrackControllerAt(0);
		track.toggleFXLock(false);
		touch(fxGrid, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(fxGrid, MotionEvent.ACTION_UP, 0.5f, 0.5f);
		assertTrue(fxGrid.isActivated());
	}

	@Test
	public void aSequenceIsRecordedFromPadTouchesPlayedBackExpandedAndClearedWithASwipe() throws Exception {
		startWithPack();
		final DrumliveSequenceMiniView sequence = sequence(0);
		final DrumlivePlayButton playButton = playButton();
		// At start, sequence 0 is enabled and selected, and sequence 1 is not.
		assertTrue(sequence.isEnabled() && sequence.isSelected());
		assertFalse(sequence(1).isSelected());

		// a long press on the play button records the selected sequence, from the next bar
		playButton.performLongClick();
		// Right after the long click, the button is only waiting. Player 0, the first sequence
		// pad, enters record later, when the engine reaches the next bar.
		assertTrue(hasState(playButton, R.attr.state_waiting_record));
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getPlayerState(0) == RLPlayer.PLAYER_RECORD_ON));
		assertTrue(hasState(playButton, R.attr.state_record));
		touch(pads().getPadAt(0), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(pads().getPadAt(0), MotionEvent.ACTION_UP, 0.5f, 0.5f);
		// A second of looper time between the two hits places them at different positions in the
		// sequence.
		idle(1000);
		touch(pads().getPadAt(1), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(pads().getPadAt(1), MotionEvent.ACTION_UP, 0.5f, 0.5f);

		// after 16 beats the sequence is saved on its pad and plays back
		assertTrue(TestData.waitUntil(() -> isSequence(PackController.instance.getPadControllerForPlayerIndex(0).getPadWrapperInfo())
				&& hasEvents(sequence)));
		// Once saved, player 0 is playing it, and the button is selected but no longer in the
		// record state.
		assertEquals(RLPlayer.PLAYER_ON, RLEngine.instance.players.getPlayerState(0));
		assertTrue(playButton.isSelected());
		assertFalse(hasState(playButton, R.attr.state_record));
		assertTrue((boolean) field(sequence, "isPlaying"));
		// Layer 1 is the playback cursor. Its normalizedPosition must move during 500 ms of looper
		// time.
		View cursor = sequenceLayer(sequence, 1);
		assertEquals(View.VISIBLE, cursor.getVisibility());
		float position = (float) field(cursor, "normalizedPosition");
		idle(500);
		assertNotEquals(position, (float) field(cursor, "normalizedPosition"), 0.001f);

		// A click while playing stops player 0 at once and hides the cursor as INVISIBLE.
		playButton.performClick();
		assertEquals(RLPlayer.PLAYER_OFF, RLEngine.instance.players.getPlayerState(0));
		assertFalse((boolean) field(sequence, "isPlaying"));
		assertEquals(View.INVISIBLE, cursor.getVisibility());
		// the recorded sequence plays again after its stop
		playButton.performClick();
		// Waits because the player comes back on after the click, not during it.
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getPlayerState(0) == RLPlayer.PLAYER_ON));
		playButton.performClick();
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getPlayerState(0) == RLPlayer.PLAYER_OFF));

		// a tap selects a sequence, a tap on the selected one expands it
		touch(sequence(1), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		// The first tap moves the selection to sequence 1. The two taps on sequence 0 then select
		// it again and expand it.
		touch(sequence(1), MotionEvent.ACTION_UP, 0.5f, 0.5f);
		assertTrue(sequence(1).isSelected() && !sequence.isSelected());
		touch(sequence, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(sequence, MotionEvent.ACTION_UP, 0.5f, 0.5f);
		touch(sequence, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
		touch(sequence, MotionEvent.ACTION_UP, 0.5f, 0.5f);
		// One second for the expansion animation to finish.
		idle(1000);
		DrumliveSequenceBarLayout bar = (DrumliveSequenceBarLayout) activity.findViewById(R.id.sequence_bar);
		// Expanded, the first sequence takes the bar's full width, and its animation flag is
		// cleared.
		assertEquals(0, bar.getCurrentChildIndexExpanded());
		assertEquals(bar.getWidth(), sequence.getWidth());
		assertFalse(sequence.isAnimatingExpansion);

		// swiped down: kept; swiped up past the remove layer: cleared
		touch(sequence, MotionEvent.ACTION_DOWN, 0.5f, 0.05f);
		// y goes from 0.05 to 0.9 of the height: a downward swipe, after which the events must
		// still be there.
		touch(sequence, MotionEvent.ACTION_MOVE, 0.5f, 0.9f);
		touch(sequence, MotionEvent.ACTION_UP, 0.5f, 0.9f);
		idle(500);
		assertTrue(hasEvents(sequence));
		touch(sequence, MotionEvent.ACTION_DOWN, 0.5f, 0.9f);
		// The upward swipe activates the remove layer before the release. The release then clears
		// the sequence.
		touch(sequence, MotionEvent.ACTION_MOVE, 0.5f, 0.05f);
		assertTrue(sequence.isRemoveLayerActivated());
		touch(sequence, MotionEvent.ACTION_UP, 0.5f, 0.05f);
		assertTrue(TestData.waitUntil(() -> !hasEvents(sequence)
				&& isSequence(PackController.instance.getPadControllerForPlayerIndex(0).getPadWrapperInfo())));
		// After clearing, the pad still holds a sequence sample, but the engine has no timed
		// events left for player 0.
		assertEquals(0, RLEngine.instance.getTimedEvents(0).size());
	}

	@Test
	public void firstLaunchWelcomesThenAdsFollowTheLaunchCounterAndNothingShowsWhenSubscribed() throws Exception {
		// the first session: the welcome screen
		start();
		// With no session preferences stored, the first launch opens the welcome activity.
		assertEquals(BeatSnapWelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Ends this launch, so the next start is a separate launch with new session settings.
		tearDown();

		// first sessions: the house free trial banner, which opens Go Premium
		setSessions(2, false);
		start();
		Button freeTrial = (Button) activity.findViewById(R.id.ad_free_trial_btn);
		freeTrial.performClick();
		Intent goPremium = shadowOf(activity).getNextStartedActivity();
		assertEquals(BeatSnapGoPremiumActivity.class.getName(), goPremium.getComponent().getClassName());
		// its offer goes through the billing service, which leaves the user unpaid
		Robolectric.buildActivity(BeatSnapGoPremiumActivity.class, goPremium).setup().get().findViewById(R.id.go_premium_buy_btn).performClick();
		// The test billing client completes the flow without any subscription.
		assertFalse(BeatSnapBillingController.isSubscribed());
		tearDown();

		// later sessions: the ad service's banner
		setSessions(2, true);
		start();
		ViewGroup banner = (ViewGroup) activity.findViewById(R.id.ads_banner_layout);
		// The banner holds a single MoPubView, which has been asked to load once.
		assertEquals(1, banner.getChildCount());
		assertEquals(1, ((MoPubView) banner.getChildAt(0)).getLoadRequestCount());
		tearDown();
		// Drains the activities started by earlier launches, so the final assertNull sees only the
		// subscribed launch.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// the popups of the previous sessions
		}

		// Registers a test subscription purchase. createInstance rebuilds the billing controller
		// so that the next launch sees it.
		BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, BeatSnapGoPremiumActivity.SUBSCRIPTION_SKU);
		BeatSnapBillingController.createInstance(context);
		start();
		// When subscribed, the screen adds no banner and starts no activity.
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ads_banner_layout)).getChildCount());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theSequencesDrawInTheFirstFrameBeforeTheEngineServiceIsUp() throws Exception {
		// The activity is built before any engine service exists, so its first draw runs with no
		// sequence known. The test passes if that draw does not throw.
		controller = Robolectric.buildActivity(DrumliveActivity.class).setup();
		activity = controller.get();
		View cursor = sequenceLayer(sequence(0), 1);
		assertEquals(View.VISIBLE, cursor.getVisibility());
		// the first frame, drawn before the engine service the screen started is created: no sequence is known yet
		cursor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(80, 40, android.graphics.Bitmap.Config.ARGB_8888)));
		// Stored so that tearDown stops this service.
		service = TestData.startEngineService(context);
	}

	@Test
	public void aPadLaidOutAgainAtAnotherSizeLeavesTheOtherPadsHighlightUsable() throws Exception {
		start();
		idle(100);
		View pad = pads().getPadAt(0);
		int width = pad.getWidth() / 2;
		pad.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(pad.getHeight(), View.MeasureSpec.EXACTLY));
		// Pad 0 is measured and laid out again at half its width. What is checked is pad 1's
		// highlight bitmap, which must not have been recycled by pad 0's new layout.
		pad.layout(pad.getLeft(), pad.getTop(), pad.getLeft() + width, pad.getBottom());
		// the highlight layer of the second pad, shown when it is played
		android.widget.ImageView highlight = (android.widget.ImageView) ((ViewGroup) pads().getPadAt(1)).getChildAt(1);
		assertFalse(((android.graphics.drawable.BitmapDrawable) highlight.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void theSequenceNumberTakesItsSizeInPixelsOnAHighDensityScreen() throws Exception {
		// Runs with xhdpi qualifiers. Layer 3 of the sequence is its number, whose text size must
		// equal the dimension in pixels.
		RuntimeEnvironment.setQualifiers("+xhdpi");
		start();
		android.widget.TextView number = (android.widget.TextView) sequenceLayer(sequence(0), 3);
		assertEquals(context.getResources().getDimensionPixelSize(R.dimen.beatsnap_sequence_num_size), number.getTextSize(), 0);
	}

	@Test
	public void aFailedInterstitialLoadIsTriedOnceMoreAndNotAfterTheScreenIsDestroyed() throws Exception {
		// a later session of an interstitial, already counted
		ReflectionHelpers.setStaticField(BeatSnapAdAndPopupController.class, "sSessionNumberAlreadyIncremented", true);
		// Session 10, with the initial sessions already passed.
		setSessions(10, true);
		start();
		// The ad controller and its interstitial are private, so they are read by reflection.
		BeatSnapAdAndPopupController ads = ReflectionHelpers.getField(activity, "adAndPopupController");
		MoPubInterstitial interstitial = ReflectionHelpers.getField(ads, "moPubInterstitial");
		tearDown();
		ads.onInterstitialFailed(interstitial, MoPubErrorCode.NO_FILL);
		// The failure arrives after tearDown, so no new load is requested and the count stays at
		// 1.
		assertEquals(1, interstitial.getLoadRequestCount());

		start();
		ads = ReflectionHelpers.getField(activity, "adAndPopupController");
		interstitial = ReflectionHelpers.getField(ads, "moPubInterstitial");
		for (int i = 0; i < 3; i++) {
			ads.onInterstitialFailed(interstitial, MoPubErrorCode.NO_FILL);
		}
		// Three failures on the live screen give a single retry: the first load plus one.
		assertEquals(2, interstitial.getLoadRequestCount());
	}

	//-----------------------------------------------------------------HELPERS
	private void start() {
		// each launch is a new process
		ReflectionHelpers.setStaticField(BeatSnapAdAndPopupController.class, "sAlreadyDisplayedInterstitial", false);
		// setup runs create, start and resume before the engine service is started.
		controller = Robolectric.buildActivity(DrumliveActivity.class).setup();
		activity = controller.get();
		service = TestData.startEngineService(context);
	}

	/**
	 * Starts on a last pack with a kick and a snare on the first drum pads and an empty first sequence pad
	 */
	private void startWithPack() throws Exception {
		long packId = TestData.importPack(context, "Beat", new String[]{null}, new String[]{"kick", "snare"});
		// The stored pack id is what makes the activity open this pack as the last one.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PackController.PACK_ID_KEY, packId).commit();
		start();
		// the pads are loaded in order: the drum pads after the sequences
		assertTrue(TestData.waitUntil(() -> RLEngine.instance.players.getPlayerState(RLPlayer.playerIndex(PackController.GRID_DRUM_TYPE, 1, 0)) == RLPlayer.PLAYER_OFF
				&& sequence(0).isEnabled()));
		// 100 ms more for the pads to take their colours after the players are ready.
		idle(100);
		assertEquals(ColorUtils.getPadColorFromInstrumentId(KICK, false), padColor(pads().getPadAt(0)));
		assertEquals(ColorUtils.getPadColorFromInstrumentId(KICK, false), padColor(pads().getPadAt(1)));
	}

	private void setSessions(int sessionNumber, boolean passedInitialSessions) {
		// The session number and whether the initial sessions are over, both of which the ad
		// controller reads at launch.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(BeatSnapAdAndPopupController.SESSION_NUMBER_KEY, sessionNumber)
				.putBoolean(BeatSnapAdAndPopupController.PASSED_INITIAL_SESSIONS_KEY, passedInitialSessions).commit();
	}

	private PadsLayout pads() {
		// The pads layout is the first child of the pads container.
		return (PadsLayout) ((ViewGroup) activity.findViewById(R.id.pads_container)).getChildAt(0);
	}

	private DrumliveSequenceMiniView sequence(int index) {
		return (DrumliveSequenceMiniView) ((ViewGroup) activity.findViewById(R.id.sequence_bar)).getChildAt(index);
	}

	private DrumlivePlayButton playButton() {
		return (DrumlivePlayButton) activity.findViewById(R.id.play_btn);
	}

	/**
	 * @param index in the sequence's background layer: 0 events, 1 cursor, 2 border
	 */
	private static View sequenceLayer(DrumliveSequenceMiniView sequence, int index) {
		// Child 1 of the sequence view is the group of background layers.
		return ((ViewGroup) sequence.getChildAt(1)).getChildAt(index);
	}

	private static boolean hasEvents(DrumliveSequenceMiniView sequence) {
		try {
			boolean[][] cells = (boolean[][]) field(sequence, "hasEvents");
			// A null hasEvents array counts as having no events.
			for (boolean[] column : cells == null ? new boolean[0][] : cells) {
				for (boolean cell : column) {
					if (cell) {
						return true;
					}
				}
			}
			return false;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean isSequence(PadWrapperInfo padInfo) {
		// A sampleId of 0 or more means a sample is set, and the media type must be Sequence.
		return padInfo != null && padInfo.sampleId >= 0 && padInfo.mediaType == RemixLiveDatabaseHelper.Samples.MediaType.Sequence;
	}

	private static boolean hasState(View view, int state) {
		for (int drawableState : view.getDrawableState()) {
			if (drawableState == state) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Colour of a drum pad's background layer
	 */
	private static int padColor(View pad) {
		try {
			// The colour comes from the private backgroundPaint of the pad's layer 0.
			return ((Paint) field(((ViewGroup) pad).getChildAt(0), "backgroundPaint")).getColor();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object target, String name) throws ReflectiveOperationException {
		// getDeclaredField searches only the runtime class itself, not its superclasses, so the
		// field must be declared on the exact class of target.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private float trackFloat(long trackId, String column) {
		Cursor c = context.getContentResolver().query(RemixLiveDatabaseHelper.Tracks.CONTENT_URI, new String[]{column}, "_id = ?",
				new String[]{String.valueOf(trackId)}, null);
		// Reads the only requested column of the first row, selected by the track's _id.
		c.moveToFirst();
		float value = c.getFloat(0);
		c.close();
		return value;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// x and y are fractions of the view's size: 0.5, 0.5 is the centre.
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() * x, view.getHeight() * y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void idle(long millis) {
		// Advances Robolectric's main-looper clock by millis, running the tasks that fall due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
