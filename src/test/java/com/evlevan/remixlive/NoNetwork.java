package com.evlevan.remixlive;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * The app's outside URLs are http (the news feed NewsFeedManager fetches when the Application starts, the in-app
 * lists): in tests every http connection fails at once without reaching the network. https stays as it is (Robolectric
 * fetches its Android jars with it). Installed for every test by META-INF/services/java.net.spi.URLStreamHandlerProvider.
 */
public class NoNetwork extends URLStreamHandlerProvider {

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Returning null leaves every other protocol, https included, to the JVM's built-in
		// handler.
		if (!protocol.equals("http")) {
			return null;
		}
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				// Failing in openConnection means the caller gets the IOException before any
				// socket is opened.
				throw new IOException("No network in tests: " + url);
			}
		};
	}
}
