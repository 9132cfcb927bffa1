// Stand-in for the Earl feed parser library (com.einmalfel.earl): an RSS 2.0 channel.
package com.einmalfel.earl;

import java.util.Date;
import java.util.List;

public class RSSFeed implements Feed {

	public final Date lastBuildDate;
	public final List<RSSItem> items;

	RSSFeed(Date lastBuildDate, List<RSSItem> items) {
		this.lastBuildDate = lastBuildDate;
		this.items = items;
	}

	@Override
	public List<RSSItem> getItems() {
		return items;
	}
}
