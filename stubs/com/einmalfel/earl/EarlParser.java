// Stand-in for the Earl feed parser library (com.einmalfel.earl.EarlParser): parses an RSS 2.0 document
// with XmlPullParser into an RSSFeed (the channel's lastBuildDate, each item's title, link and pubDate).
package com.einmalfel.earl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;

public final class EarlParser {

	private EarlParser() {
	}

	/**
	 * @param maxItems the number of items to keep, 0 for all
	 * @throws DataFormatException when the document is not an RSS feed
	 */
	public static Feed parseOrThrow(InputStream inputStream, int maxItems) throws XmlPullParserException, IOException, DataFormatException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, null);
		parser.nextTag();
		// Only RSS is read; Earl also parses Atom, which here throws DataFormatException.
		if (!"rss".equals(parser.getName())) {
			throw new DataFormatException("Not an RSS feed: " + parser.getName());
		}

		Date lastBuildDate = null;
		String title = null;
		String link = null;
		Date pubDate = null;
		List<RSSItem> items = new ArrayList<>();
		// depth: rss 1, channel 2, channel elements and item 3, item elements 4
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				if (parser.getDepth() == 3 && "lastBuildDate".equals(parser.getName())) {
					lastBuildDate = parseDate(parser.nextText());
				} else if (parser.getDepth() == 4 && "title".equals(parser.getName())) {
					title = parser.nextText();
				} else if (parser.getDepth() == 4 && "link".equals(parser.getName())) {
					link = parser.nextText().trim();
				} else if (parser.getDepth() == 4 && "pubDate".equals(parser.getName())) {
					pubDate = parseDate(parser.nextText());
				}
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3 && "item".equals(parser.getName())) {
				if (maxItems == 0 || items.size() < maxItems) {
					items.add(new RSSItem(title, link, pubDate));
				}
				title = null;
				link = null;
				pubDate = null;
			}
		}
		return new RSSFeed(lastBuildDate, items);
	}

	// RFC 822 date, as RSS 2.0 writes it; null when unreadable
	private static Date parseDate(String text) {
		try {
			return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
