// Stand-in for the Earl feed parser library (com.einmalfel.earl): an RSS 2.0 item.
package com.einmalfel.earl;

import java.util.Date;

public class RSSItem implements Item {

	public final Date pubDate;

	RSSItem(Date pubDate) {
		this.pubDate = pubDate;
	}

	@Override
	public Date getPublicationDate() {
		return pubDate;
	}
}
