/*
 * Downloads an RSS feed and splits its items into unread and read lists, using a persisted "last
 * read" date. startFetching launches an RSSFeedAsyncTask. The task's onPostExecute hands an
 * accepted feed to retrieveInfosFromRSSFeed. That method stores the build date, recounts unread
 * items through updateUnreadCount and getUnreadCount, and notifies the registered
 * OnNewsFeedListener set. resetUnreadCount moves the read date up to the newest seen post. Both
 * dates survive restarts in the default SharedPreferences.
 */
package com.evlevan.remixlive.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Feed;
import com.einmalfel.earl.Item;
import com.einmalfel.earl.RSSFeed;
import com.evlevan.common.image.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.DataFormatException;

import org.xmlpull.v1.XmlPullParserException;

public final class NewsFeedManager {

	private final String TAG = "NewsFeedManager";
	private static final String LAST_BUILD_DATE_KEY = "NewsFeed_lastBuildDate";
	private static final String LAST_READ_DATE_KEY = "NewsFeed_lastReadDate";

	private static String RSS_FEED_URL;
	private static String DEBUG_RSS_FEED_URL;

	static {
		// Both comparisons are between literals, so as written the second pair of URLs is always
		// the one assigned.
		if (TextUtils.equals("drum", "remix")) {
			RSS_FEED_URL = "http://news.example/category/app-news-a/feed/?post_type=inapp_news";
			DEBUG_RSS_FEED_URL = "http://news.example/category/app-news-a-debug/feed/?post_type=inapp_news";
		} else if (TextUtils.equals("drum", "drum")) {
			RSS_FEED_URL = "http://news.example/category/app-news-b/feed/?post_type=inapp_news";
			DEBUG_RSS_FEED_URL = "http://news.example/category/app-news-b-debug/feed/?post_type=inapp_news";
		} else {
			RSS_FEED_URL = "";
			DEBUG_RSS_FEED_URL = "";
		}
	}

	/**
	 * 1000 × 60 × 10 = 600000 ms, the minimum gap between unforced fetches.
	 */
	private static final int FETCH_TIME_INTERVAL_IN_MS = 1000 * 60 * 10; // 10 minutes

	private final Context applicationContext;
	private Date lastBuildDate = null;
	private Date lastReadDate = null;
	private Date newestPostDate = null;
	private Feed currentFeed = null;
	private List<Item> unreadItems = new ArrayList<>();
	private List<Item> readItems = new ArrayList<>();
	/**
	 * The -1 start value can never equal a real count, so the first updateUnreadCount call always
	 * notifies listeners, even when there are 0 unread items.
	 */
	private int unreadCount = -1;

	private boolean currentlyFetching = false;
	private long lastFetchTime = 0;

	private Set<OnNewsFeedListener> newsFeedListenersSet = new HashSet<>();


	public NewsFeedManager(Context context) {
		applicationContext = context.getApplicationContext();

		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

		// -1 marks a key that was never stored, which keeps the matching Date field null.
		long tempLastBuild = defaultSharedPreferences.getLong(LAST_BUILD_DATE_KEY, -1);
		long tempLastRead = defaultSharedPreferences.getLong(LAST_READ_DATE_KEY, -1);

		if (tempLastBuild >= 0) lastBuildDate = new Date(tempLastBuild);
		if (tempLastRead >= 0) lastReadDate = new Date(tempLastRead);

		// The newest post date is seeded from the read date, so with no newer items
		// resetUnreadCount rewrites the same value.
		newestPostDate = lastReadDate;

		// get new post if there was a new RSS Feed without resetting lastReadDate saved
		startFetching(true);
	}


	/**
	 * Because && binds tighter than ||, forceUpdate bypasses both the in-progress check and the
	 * 10-minute interval. Since lastFetchTime starts at 0, the first unforced call always passes
	 * the interval test.
	 */
	public void startFetching(boolean forceUpdate) {
		final long timeDifferenceWithLastFetch = System.currentTimeMillis() - lastFetchTime;
		if (!currentlyFetching && timeDifferenceWithLastFetch > FETCH_TIME_INTERVAL_IN_MS
				|| forceUpdate) {
			ConnectivityManager cm =
					(ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null &&
						activeNetwork.isConnectedOrConnecting();
				if (isConnected) {
					RSSFeedAsyncTask rssFeedAsyncTask = new RSSFeedAsyncTask(lastBuildDate, forceUpdate);
					rssFeedAsyncTask.execute();
					// The fetch time is recorded only when a task actually starts. With no
					// connectivity, the next call retries at once instead of waiting 10 minutes.
					lastFetchTime = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Captures lastBuildDate at launch, so the freshness check compares against the date known
	 * when the fetch began.
	 */
	private class RSSFeedAsyncTask extends AsyncTask<Void, Void, RSSFeed> {
		private Date tempBuildDate;
		private boolean shouldForce;

		RSSFeedAsyncTask(Date date, boolean force) {
			tempBuildDate = date;
			shouldForce = force;
		}

		@Override
		protected void onPreExecute() {
			currentlyFetching = true;
		}

		@Override
		protected RSSFeed doInBackground(Void... aVoid) {
			// Any parse or I/O failure leaves feed null. An empty RSS_FEED_URL also ends here,
			// because the MalformedURLException it raises is an IOException.
			RSSFeed feed = null;
			InputStream inputStream = null;
			try {
				URL url = new URL(RSS_FEED_URL);
				inputStream = url.openConnection().getInputStream();
				feed = (RSSFeed) EarlParser.parseOrThrow(inputStream, 0);
			} catch (XmlPullParserException | IOException | DataFormatException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return feed;
		}

		@Override
		protected void onPostExecute(RSSFeed rssFeed) {
			// The flag is cleared even on failure, so a failed fetch does not block later unforced
			// fetches.
			currentlyFetching = false;
			if (rssFeed != null && rssFeed.lastBuildDate != null) {
				Date newLastBuildDate = rssFeed.lastBuildDate;
				// Accepts the feed if forced, if no build date was ever known, or if the date is
				// strictly newer. A feed whose build date equals the stored one is ignored unless
				// forced.
				if (shouldForce || tempBuildDate == null ||
						newLastBuildDate.after(tempBuildDate)) {
					retrieveInfosFromRSSFeed(rssFeed);
				}
			}
		}
	}

	/**
	 * The unread lists are rebuilt before onFeedChanged fires, so listeners read fresh lists.
	 */
	private void retrieveInfosFromRSSFeed(@NonNull RSSFeed rssFeed) {
		currentFeed = rssFeed;
		lastBuildDate = rssFeed.lastBuildDate;
		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		defaultSharedPreferences.edit().putLong(LAST_BUILD_DATE_KEY, lastBuildDate.getTime()).apply();

		updateUnreadCount();

		for (OnNewsFeedListener listener : newsFeedListenersSet) {
			listener.onFeedChanged(this);
		}
	}

	private void updateUnreadCount() {
		Date oldNewestDate = newestPostDate;
		// Passing true rebuilds both lists and may advance newestPostDate as a side effect. That
		// is why the old value is saved first for comparison.
		int count = getUnreadCount(lastReadDate, true);
		// Null-safe inequality: the result is true if exactly one side is null, or if both are set
		// and differ.
		boolean newestDateChanged = newestPostDate != null ? !newestPostDate.equals(oldNewestDate) : oldNewestDate != null;
		if (count != unreadCount || newestDateChanged) {
			unreadCount = count;
			for (OnNewsFeedListener listener : newsFeedListenersSet) {
				listener.onUnreadFeedCountChanged(this, unreadCount);
			}
		}
	}

	/**
	 * Marks everything up to the newest seen post as read. Items dated exactly at newestPostDate
	 * are not after it, so the recount gives 0 unread and notifies if the count was nonzero.
	 */
	public void resetUnreadCount() {
		if (newestPostDate != null) {
			final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			defaultSharedPreferences.edit().putLong(LAST_READ_DATE_KEY, newestPostDate.getTime()).apply();
			lastReadDate = newestPostDate;
			updateUnreadCount();
		}
	}

	/**
	 * Items with no publication date are neither counted nor listed. A null sinceWhenDate counts
	 * every dated item as unread. With resetComputedList false, the method only counts and leaves
	 * the lists and newestPostDate untouched. A null or empty feed returns 0 and also leaves the
	 * old lists in place.
	 */
	public int getUnreadCount(Date sinceWhenDate, boolean resetComputedList) {
		int count = 0;
		if (currentFeed != null && currentFeed.getItems().size() != 0) {
			if (resetComputedList) {
				unreadItems.clear();
				readItems.clear();
			}
			List<? extends Item> itemList = currentFeed.getItems();
			for (Item item : itemList) {
				Date pubDate = item.getPublicationDate();
				if (pubDate != null) {
					if (sinceWhenDate != null && !pubDate.after(sinceWhenDate)) {
						if (resetComputedList) readItems.add(item);
						continue;
					}
					count++;
					if (resetComputedList) {
						// newestPostDate only ever moves forward here, so it tracks the latest
						// unread publication date seen across fetches.
						if (newestPostDate == null || newestPostDate.before(pubDate)) {
							newestPostDate = pubDate;
						}
						unreadItems.add(item);
					}
				}
			}
		}
		return count;
	}

	@Nullable
	public Item getItemFromGlobalIndex(int globalIndex) {
		Item item = null;
		if (globalIndex < unreadItems.size()) {
			item = unreadItems.get(globalIndex);
		} else {
			globalIndex = globalIndex - unreadItems.size();
			if (globalIndex < readItems.size()) {
				item = readItems.get(globalIndex);
			}
		}
		return item;
	}

	@Nullable
	public Date getNewestPostDate() {
		return newestPostDate;
	}

	@Nullable
	public Date getLastReadDate() {
		return lastReadDate;
	}

	/**
	 * Returns the live list that getUnreadCount clears and refills in place.
	 */
	public List<Item> getUnreadItems() {
		return unreadItems;
	}

	public List<Item> getReadItems() {
		return readItems;
	}

	/**
	 * Because the listeners are held in a HashSet, adding an equal listener twice registers it
	 * once.
	 */
	public void addOnNewsFeedListener(OnNewsFeedListener onNewsFeedListener) {
		newsFeedListenersSet.add(onNewsFeedListener);
	}

	public void removeOnNewsFeedListener(OnNewsFeedListener onNewsFeedListener) {
		newsFeedListenersSet.remove(onNewsFeedListener);
	}

	public interface OnNewsFeedListener {
		void onFeedChanged(NewsFeedManager newsFeedManager);
		void onUnreadFeedCountChanged(NewsFeedManager newsFeedManager, int unreadCount);
	}
}
