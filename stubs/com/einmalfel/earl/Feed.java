// Stand-in for the Earl feed parser library (com.einmalfel.earl): a parsed feed.
package com.einmalfel.earl;

import java.util.List;

public interface Feed {
	List<? extends Item> getItems();
}
