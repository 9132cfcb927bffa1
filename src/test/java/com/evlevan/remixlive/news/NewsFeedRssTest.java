package com.evlevan.remixlive.news;

import com.einmalfel.earl.EarlParser;
import com.einmalfel.earl.Item;
import com.einmalfel.earl.RSSFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.DataFormatException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The RSS feed as NewsFeedManager reads it (EarlParser.parseOrThrow, then RSSFeed)
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedRssTest {

	private static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void rssFeedGivesItsBuildDateAndItemDates() throws Exception {
		RSSFeed feed = (RSSFeed) EarlParser.parseOrThrow(stream("<?xml version=\"1.0\"?>"
				+ "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
				+ "<title>News</title><lastBuildDate>Tue, 10 Sep 2019 08:30:00 +0000</lastBuildDate>"
				+ "<item><title>New pack</title><pubDate>Mon, 09 Sep 2019 10:00:00 +0000</pubDate>"
				+ "<content:encoded><![CDATA[<p>Hi</p>]]></content:encoded></item>"
				+ "<item><title>Undated</title></item>"
				+ "<item><title>Update</title><pubDate>Sun, 1 Sep 2019 12:00:00 GMT</pubDate></item>"
				+ "</channel></rss>"), 0);

		assertEquals(1568104200000L, feed.lastBuildDate.getTime());
		List<? extends Item> items = feed.getItems();
		assertEquals(3, items.size());
		assertEquals(1568023200000L, items.get(0).getPublicationDate().getTime());
		assertNull(items.get(1).getPublicationDate());
		assertEquals(1567339200000L, items.get(2).getPublicationDate().getTime());
	}

	@Test
	public void malformedOrForeignDocumentsThrowWhatTheCallerCatches() throws Exception {
		try {
			EarlParser.parseOrThrow(stream("<rss><channel><item></channel>"), 0);
			fail();
		} catch (XmlPullParserException expected) {
		}
		try {
			EarlParser.parseOrThrow(stream("<html><body/></html>"), 0);
			fail();
		} catch (DataFormatException expected) {
		}
	}
}
