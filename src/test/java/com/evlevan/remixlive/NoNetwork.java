package com.evlevan.remixlive;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * The test host has no network: every http(s) connection fails at once, without reaching the network (e.g. the news
 * feed NewsFeedManager fetches when the Application starts). Installed for every test by
 * META-INF/services/java.net.spi.URLStreamHandlerProvider.
 */
public class NoNetwork extends URLStreamHandlerProvider {

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!protocol.equals("http") && !protocol.equals("https")) {
			return null;
		}
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				throw new IOException("No network in tests: " + url);
			}
		};
	}
}
