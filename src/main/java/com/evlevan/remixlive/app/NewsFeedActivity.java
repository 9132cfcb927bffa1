package com.evlevan.remixlive.app;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.einmalfel.earl.Item;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.RemixLiveApplication;
import com.evlevan.remixlive.news.NewsFeedManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The news feed: its items, unread ones first (in bold), each opening its link. Showing them resets the unread count.
 */
public class NewsFeedActivity extends AppCompatActivity implements NewsFeedManager.OnNewsFeedListener, ClickableViewHolder.OnViewHolderClickListener {

	private NewsFeedManager newsFeedManager;
	private final List<Item> items = new ArrayList<>();
	/**
	 * Positions below this count are unread. This relies on the manager listing unread items
	 * first. For example, with 3 unread items, rows 0 to 2 are bold.
	 */
	private int numUnreadItems = 0;
	private RecyclerView.Adapter<ClickableViewHolder> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news_feed);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		adapter = new RecyclerView.Adapter<ClickableViewHolder>() {
			@Override
			public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new ClickableViewHolder(getLayoutInflater().inflate(R.layout.row_textview_item, parent, false), NewsFeedActivity.this);
			}

			@Override
			public void onBindViewHolder(ClickableViewHolder holder, int position) {
				TextView textView = (TextView) holder.itemView;
				textView.setText(items.get(position).getTitle());
				textView.setTypeface(null, position < numUnreadItems ? Typeface.BOLD : Typeface.NORMAL);
			}

			@Override
			public int getItemCount() {
				return items.size();
			}
		};
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		newsFeedManager = ((RemixLiveApplication) getApplication()).newsFeedManager;
		newsFeedManager.addOnNewsFeedListener(this);
		// Fills the list now, because the listener only reports later changes.
		onFeedChanged(newsFeedManager);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not only the first, since the items are shown again each time.
		newsFeedManager.resetUnreadCount();
	}

	@Override
	protected void onDestroy() {
		// The manager lives in the Application. A listener left registered would keep the
		// destroyed activity and its adapter alive and still called.
		newsFeedManager.removeOnNewsFeedListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//-----------------------------------------------------------------NEWS FEED LISTENER

	@Override
	public void onFeedChanged(NewsFeedManager newsFeedManager) {
		// The count is taken before the list is rebuilt, so the bold rows match this feed state.
		numUnreadItems = newsFeedManager.getUnreadItems().size();
		items.clear();
		Item item;
		// Walks global indexes 0, 1, 2 and so on until the first null. An item after a gap is
		// never listed.
		while ((item = newsFeedManager.getItemFromGlobalIndex(items.size())) != null) {
			items.add(item);
		}
		adapter.notifyDataSetChanged();
		// stopped, nothing is shown: onStart resets the count once they are
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			newsFeedManager.resetUnreadCount();
		}
	}

	@Override
	public void onUnreadFeedCountChanged(NewsFeedManager newsFeedManager, int unreadCount) {
	}

	//-----------------------------------------------------------------ROW CLICK

	@Override
	public void onViewHolderClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
		// The position indexes items, which follow the adapter's order.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).getLink())));
	}
}
