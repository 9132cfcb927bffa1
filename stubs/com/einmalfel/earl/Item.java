// Stand-in for the Earl feed parser library (com.einmalfel.earl): a feed entry.
package com.einmalfel.earl;

import java.util.Date;

public interface Item {
	String getTitle();

	String getLink();

	Date getPublicationDate();
}
