package com.evlevan.remixlive.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import com.einmalfel.earl.Item;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.drawable.BadgeDrawerArrowDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * NewsFeedManager fetching a feed (TestData.NEWS_FEED) from a file through its own parsing path
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Clears the feed this class installs, so it does not carry over into other tests.
		TestData.setNewsFeed(context, null);
	}

	@Test
	public void feedGivesItsDatedItemsUnreadFirstAndTheUnreadCountsShownByTheBadges() throws Exception {
		// Of the item dates checked below, the first two are later than this read date and the
		// third is earlier, so two items are unread.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("NewsFeed_lastReadDate", 1565827200000L).apply(); // Aug 15 2019
		TestData.setNewsFeed(context, TestData.NEWS_FEED);
		List<Integer> unreadCounts = new ArrayList<>();
		NewsFeedManager newsFeedManager = new NewsFeedManager(context);
		newsFeedManager.addOnNewsFeedListener(new NewsFeedManager.OnNewsFeedListener() {
			@Override
			public void onFeedChanged(NewsFeedManager newsFeedManager) {
			}

			@Override
			public void onUnreadFeedCountChanged(NewsFeedManager newsFeedManager, int unreadCount) {
				unreadCounts.add(unreadCount);
			}
		});
		// Runs the feed load to completion, so the listener has reported before the checks.
		TestData.finishAsyncTasks();

		assertEquals("[2]", unreadCounts.toString());
		String[] titles = {"New pack", "Update", "Welcome"};
		long[] dates = {1568023200000L, 1567339200000L, 1564660800000L};
		for (int i = 0; i < titles.length; i++) {
			Item item = newsFeedManager.getItemFromGlobalIndex(i);
			assertEquals(titles[i], item.getTitle());
			assertEquals(dates[i], item.getPublicationDate().getTime());
		}
		// One past the last of the three items gives null rather than throwing.
		assertNull(newsFeedManager.getItemFromGlobalIndex(3));
		assertEquals(2, newsFeedManager.getUnreadItems().size());
		assertEquals(dates[0], newsFeedManager.getNewestPostDate().getTime());

		// the drawer's badge as RemixliveActivity gives it: the posts after menuMostRecentNewsDate (Sep 5 2019)
		int numUnreadForMenu = newsFeedManager.getUnreadCount(new Date(1567641600000L), false);
		// Only the newest date, 1568023200000, is later than 1567641600000, hence one.
		assertEquals(1, numUnreadForMenu);
		BadgeDrawerArrowDrawable badge = new BadgeDrawerArrowDrawable(context);
		badge.setEnabled(true);
		badge.setText(String.valueOf(numUnreadForMenu));
		List<String> drawnTexts = new ArrayList<>();
		badge.setBounds(0, 0, 96, 96);
		// The overridden drawText records what the badge writes; the expected text is the count
		// set above.
		badge.draw(new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawnTexts.add(text);
			}
		});
		assertEquals("[1]", drawnTexts.toString());
	}
}
