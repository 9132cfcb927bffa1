package com.evlevan.remixlive.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evlevan.remixlive.R;
import com.evlevan.remixlive.RemixLiveApplication;
import com.evlevan.remixlive.TestData;
import com.evlevan.remixlive.news.NewsFeedManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * NewsFeedActivity on the Application's NewsFeedManager
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedActivityTest {

	private final RemixLiveApplication application = (RemixLiveApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

	@After
	public void tearDown() throws Exception {
		// Stops serving the test feed to managers made later.
		TestData.setNewsFeed(application, null);
	}

	@Test
	public void listsTheItemsUnreadFirstOpensTheirLinksAndClearsTheUnreadCount() throws Exception {
		NewsFeedManager newsFeedManager = startWithFeed(TestData.NEWS_FEED);
		List<Integer> unreadCounts = new ArrayList<>();
		newsFeedManager.addOnNewsFeedListener(new NewsFeedManager.OnNewsFeedListener() {
			@Override
			public void onFeedChanged(NewsFeedManager newsFeedManager) {
			}

			@Override
			public void onUnreadFeedCountChanged(NewsFeedManager newsFeedManager, int unreadCount) {
				unreadCounts.add(unreadCount);
			}
		});

		NewsFeedActivity activity = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
		RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.recycler_view);
		String[] titles = {"New pack", "Update", "Welcome"};
		assertEquals(titles.length, recyclerView.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			TextView row = (TextView) recyclerView.getChildAt(i);
			assertEquals(titles[i], row.getText().toString());
			// The two items newer than the saved read date are unread and shown bold. The third is
			// older and shown normal.
			assertEquals(i < 2 ? Typeface.BOLD : Typeface.NORMAL, row.getTypefaceStyle());
		}

		// Opening the list reported exactly one change, to 0 unread.
		assertEquals("[0]", unreadCounts.toString());
		assertEquals(0, newsFeedManager.getUnreadCount(newsFeedManager.getLastReadDate(), false));
		// The read date advances from the start value 1565827200000 to 1568023200000.
		assertEquals(1568023200000L, preferences.getLong("NewsFeed_lastReadDate", -1));

		recyclerView.getChildAt(0).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://news.example/new-pack", intent.getDataString());
	}

	@Test
	public void malformedOrForeignFeedLeavesTheListEmpty() throws Exception {
		// One document has an unclosed item and the other is not RSS at all.
		for (String document : new String[]{"<rss><channel><item></channel>", "<html><body/></html>"}) {
			startWithFeed(document);
			NewsFeedActivity activity = Robolectric.buildActivity(NewsFeedActivity.class).setup().get();
			assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
		}
	}

	/**
	 * The Application's NewsFeedManager as made at a start with a read date saved (Aug 15 2019), fetching document
	 */
	private NewsFeedManager startWithFeed(String document) throws Exception {
		// Saved before the manager is made, so it starts with this read date.
		preferences.edit().putLong("NewsFeed_lastReadDate", 1565827200000L).apply();
		TestData.setNewsFeed(application, document);
		application.newsFeedManager = new NewsFeedManager(application);
		// The manager fetches on async tasks; they finish before it is returned.
		TestData.finishAsyncTasks();
		return application.newsFeedManager;
	}
}
