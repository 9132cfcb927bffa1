package com.evlevan.drumlive.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evlevan.beatsnap.R;
import com.evlevan.drumlive.app.BeatSnapGoPremiumActivity;
import com.evlevan.drumlive.app.BeatSnapWelcomeActivity;
import com.evlevan.drumlive.billing.BeatSnapBillingController;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

/**
 * POJO class that is holdling ad management. This class is the one showing interstitials and banners in the activity
 * it is attached to. It also takes care of destroying ad instances when necessary
 */
public final class BeatSnapAdAndPopupController implements MoPubView.BannerAdListener, MoPubInterstitial.InterstitialAdListener {

	public static final String SESSION_NUMBER_KEY = "session_number";
	public static final String PASSED_INITIAL_SESSIONS_KEY = "passed_initial_sessions";
	public final static int NUM_SESSIONS_BEFORE_LAUNCHING_ADS = 6;
	/**
	 * Stored session numbers are kept in 0..19. The ad intervals 5 and 10 both divide 20, so
	 * wrapping keeps their cycle.
	 */
	public final static int MAX_SESSIONS_PREFERENCE_INTERVAL = 20;
	// MV ads banner every 1 out of 5 sessions
	private static final int MV_ADS_BANNER_INTERVAL = 5;
	// MoPub interstitial every 1 out of 10 sessions
	private static final int OTHER_ADS_INTERSTITIAL_INTERVAL = 10;
	private final Activity activity;
	// boolean for preventing incrementation of session number twice if activity is recreated
	private static boolean sSessionNumberAlreadyIncremented = false;
	// boolean for showing just ONE time a pop up.
	private static boolean sAlreadyDisplayedInterstitial = false;
	// views for destroying instances in activity onDestroy
	private MoPubView moPubView;
	/**
	 * Set only by generateMoPubInterstitial and shown later by showIntertitialIfNeeded once it is
	 * ready.
	 */
	private MoPubInterstitial moPubInterstitial;
	// a failed interstitial load is tried once more, not again and again
	private boolean interstitialReloaded = false;

	public BeatSnapAdAndPopupController(Activity activity) {
		this.activity = activity;
		initAdPreferences();
	}

	/**
	 * Counts one session per process. With no saved value (-1), the first six launches store 0..5.
	 * The seventh stores 1 and sets the passed flag, and later launches go 2, 3, ... 19, 0.
	 */
	private void initAdPreferences() {
		// prevent incrementing twice
		if (!sSessionNumberAlreadyIncremented) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

			int sessionNumber = preferences.getInt(SESSION_NUMBER_KEY, -1);
			boolean hasPassedFirstSessions = preferences.getBoolean(PASSED_INITIAL_SESSIONS_KEY, false);
			// here hasPassedFirstSessions equals : passed 6 first sessions
			if (!hasPassedFirstSessions) {
				if (sessionNumber < NUM_SESSIONS_BEFORE_LAUNCHING_ADS - 1) {
					sessionNumber++;
				} else {
					sessionNumber = 1;
					preferences.edit().putBoolean(PASSED_INITIAL_SESSIONS_KEY, true).apply();
				}
				// here hasPassedFirstSessions equals : passed 6 first sessions are OK
			} else {
				sessionNumber++;
			}
			// Example: stored 19 becomes 20, which is saved as 0.
			preferences.edit().putInt(SESSION_NUMBER_KEY, sessionNumber % MAX_SESSIONS_PREFERENCE_INTERVAL).apply();
			sSessionNumberAlreadyIncremented = true;
		}
	}


	/**
	 * Relies on the constructor having stored this session's number already. apply() updates the
	 * in-memory preferences at once, so the new value is read here.
	 */
	public void runPopupAndAdsDisplay() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		int sessionNumber = preferences.getInt(SESSION_NUMBER_KEY, 0);
		boolean hasPassedFirstSessions = preferences.getBoolean(PASSED_INITIAL_SESSIONS_KEY, false);
		// here hasPassedFirstSessions equals : passed 6 first sessions
		if (!hasPassedFirstSessions) {
			if (sessionNumber == 0) {
				inflateMVAdsBanner();
				showWelcomeActivity();
			} else if (sessionNumber < NUM_SESSIONS_BEFORE_LAUNCHING_ADS) {
				inflateMVAdsBanner();
			} else {
				// sessions 6+ case
				inflateMopubAdsBanner();
				generateMoPubInterstitial();
			}
			// here hasPassedFirstSessions equals : passed 6 first sessions are OK
		} else {
			// After the first sessions, 0, 5, 10 and 15 get the MV banner and 0 and 10 get a MoPub
			// interstitial. Every other session opens the go-premium screen instead.
			if (sessionNumber % MV_ADS_BANNER_INTERVAL == 0) {
				inflateMVAdsBanner();
			} else {
				inflateMopubAdsBanner();
			}
			if (sessionNumber % OTHER_ADS_INTERSTITIAL_INTERVAL == 0){
				// add static ad
				generateMoPubInterstitial();
			} else {
				// add MVADS interstitial
				showMVInterstitial();
			}
		}
	}

	private void showWelcomeActivity() {
		// we can't know in advance if user purchased subscription so checking before showing or generating ads has to be made
		if (BeatSnapBillingController.isSubscribed() || sAlreadyDisplayedInterstitial){
			return;
		}
		Intent intent = new Intent(activity, BeatSnapWelcomeActivity.class);
		activity.startActivity(intent);
		sAlreadyDisplayedInterstitial = true;
	}

	private void showMVInterstitial() {
		if (BeatSnapBillingController.isSubscribed() || sAlreadyDisplayedInterstitial) {
			return;
		}
		Intent intent = new Intent(activity, BeatSnapGoPremiumActivity.class);
		activity.startActivity(intent);
		sAlreadyDisplayedInterstitial = true;
	}

	private void generateMoPubInterstitial() {
		// we can't know in advance if user purchased subscription so checking before showing or generating ads has to be made
		if (BeatSnapBillingController.isSubscribed() || sAlreadyDisplayedInterstitial){
			return;
		}
		// Only starts loading here. Nothing is shown until showIntertitialIfNeeded finds it ready.
		moPubInterstitial = new MoPubInterstitial(activity, activity.getString(R.string.ads_interstitial_unit_id));
		moPubInterstitial.setInterstitialAdListener(this);
		moPubInterstitial.load();
	}

	private void inflateMVAdsBanner() {
		// just in case we already bought it
		if (BeatSnapBillingController.isSubscribed() ) {
			return;
		}
		ViewGroup adsBanner = (ViewGroup) activity.findViewById(R.id.ads_banner_layout);
		LayoutInflater inflater = activity.getLayoutInflater();
		// With attachToRoot true, inflate returns adsBanner, so the button lookup searches the
		// banner container.
		View view = inflater.inflate(R.layout.content_free_trial_ads, adsBanner, true);
		Button freeTrialBtn = (Button) view.findViewById(R.id.ad_free_trial_btn);
		if (BeatSnapBillingController.isFreeTrialPeriodOver()){
			freeTrialBtn.setText(R.string.go);
		}
		FirebaseAnalytics.getInstance(activity).logEvent("view_Banner_FreeTrial", null);
		freeTrialBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, BeatSnapGoPremiumActivity.class);
				activity.startActivity(intent);
				FirebaseAnalytics.getInstance(activity).logEvent("click_Banner_FreeTrial", null);
			}
		});
	}

	private void inflateMopubAdsBanner() {
		// just in case we already bought it
		if (BeatSnapBillingController.isSubscribed()) {
			return;
		}
		ViewGroup adsBanner = (ViewGroup) activity.findViewById(R.id.ads_banner_layout);
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated unattached so it can be added with an explicit full-size layout.
		moPubView = (MoPubView) inflater.inflate(R.layout.content_mopub_banner_ads, adsBanner, false);
		adsBanner.addView(moPubView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		String adUnitId = activity.getString(R.string.ads_banner_unit_id);
		moPubView.setAdUnitId(adUnitId);
		moPubView.setBannerAdListener(this);
		moPubView.setAutorefreshEnabled(true);
		moPubView.loadAd();
	}

	public void destroyAdInstance() {
		if (moPubView != null) {
			moPubView.destroy();
		}
		if (moPubInterstitial != null) {
			moPubInterstitial.destroy();
			// Nulling it stops the show call and the failure retry from using a destroyed
			// interstitial.
			moPubInterstitial = null;
		}
	}

	public void showIntertitialIfNeeded() {
		// just in case we already bought it
		if (BeatSnapBillingController.isSubscribed() || moPubInterstitial == null || sAlreadyDisplayedInterstitial){
			return;
		}
		// If it is not loaded yet nothing happens and the flag stays clear, so a later call can
		// still show it.
		if (moPubInterstitial.isReady()) {
			moPubInterstitial.show();
			sAlreadyDisplayedInterstitial = true;
		}
	}

	@Override
	public void onBannerLoaded(MoPubView banner) {
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
	}

	@Override
	public void onBannerClicked(MoPubView banner) {

	}

	@Override
	public void onBannerExpanded(MoPubView banner) {

	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {

	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {

	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		// One retry per controller instance. A failure after destroyAdInstance is not retried.
		if (moPubInterstitial != null && !interstitialReloaded) {
			interstitialReloaded = true;
			moPubInterstitial.load();
		}
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {

	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {

	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {

	}

}
