// Stand-in for the Earl feed parser library (com.einmalfel.earl): an RSS 2.0 item.
package com.einmalfel.earl;

import java.util.Date;

public class RSSItem implements Item {

	public final String title;
	public final String link;
	public final Date pubDate;

	RSSItem(String title, String link, Date pubDate) {
		this.title = title;
		this.link = link;
		this.pubDate = pubDate;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getLink() {
		return link;
	}

	@Override
	public Date getPublicationDate() {
		return pubDate;
	}
}
