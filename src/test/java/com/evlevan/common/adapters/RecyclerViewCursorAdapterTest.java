/*
 * Checks on a two-row cursor how RecyclerViewCursorAdapter lays out its sections. It expects one
 * footer item before the content, then one item per cursor row, with item ids read from _id. It
 * also checks what happens when the cursor is swapped.
 */
package com.evlevan.common.adapters;

import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.mvlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewCursorAdapterTest {

	@Test
	public void sectionsFollowTheArrayOrderAndContentPositionsSkipTheSectionsBefore() {
		MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
		cursor.addRow(new Object[]{7});
		cursor.addRow(new Object[]{9});
		// The order of the section array decides the order of the items: the footer comes first,
		// so content positions start at 1.
		RecyclerViewCursorAdapter<ClickableViewHolder> adapter = new RecyclerViewCursorAdapter<ClickableViewHolder>(
				RuntimeEnvironment.getApplication(), cursor, new int[]{R.id.media_footer, R.id.media_content}) {
			@Override
			public void onBindCursorToViewHolder(ClickableViewHolder holder, int position) {
			}

			@Override
			public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager layoutManager) {
				return null;
			}

			@Override
			public int getItemCountFor(int viewType) {
				// Only the footer count is overridden. The content count comes from the adapter's
				// own rule, here the cursor's two rows.
				return viewType == R.id.media_footer ? 1 : super.getItemCountFor(viewType);
			}
		};

		assertEquals(3, adapter.getItemCount());
		assertEquals(R.id.media_footer, adapter.getItemViewType(0));
		assertEquals(R.id.media_content, adapter.getItemViewType(1));
		assertEquals(R.id.media_content, adapter.getItemViewType(2));
		// Adapter position 2 minus the one footer item before it gives cursor row 1, whose _id is
		// 9.
		assertEquals(1, adapter.getPositionForContent(2));
		assertEquals(9, adapter.getItemId(2));

		MatrixCursor newCursor = new MatrixCursor(new String[]{"_id"});
		adapter.changeCursor(newCursor);
		// changeCursor closes the previous cursor. With the new empty cursor, only the footer item
		// remains.
		assertTrue(cursor.isClosed());
		assertEquals(1, adapter.getItemCount());
	}
}
