/*
 * One static helper that sets a ListView to its full content height. This works only on rows the
 * adapter can build and measure outside a real layout pass.
 */
package br.com.brilabex.qualitor.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class ListViewHelper {

	// Sets the list's height to the sum of its rows, for lists inside a ScrollView
	public static void calculeHeightListView(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int count = listAdapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			// Each row is built fresh and measured with unspecified width and height, so its
			// measured height is its natural size.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// For example, three 50 px rows, a 2 px divider and 8 px padding at top and bottom give
		// 150 + 4 + 16 = 170. An empty adapter gives only the padding; a missing adapter leaves
		// the height unchanged.
		params.height = totalHeight + (count > 0 ? listView.getDividerHeight() * (count - 1) : 0)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
