/*
 * List adapter that shows only each MenuItem's title, reusing a recycled row view when one is
 * given.
 */
package br.com.brilabex.qualitor.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import java.util.List;

// Rows of the side menu's server-defined items; clicks are handled by MainMenu's OnItemClickListener
public class MenuItemAdapter extends BaseAdapter {

	private List<MenuItem> items;

	public MenuItemAdapter(List<MenuItem> items) {
		this.items = items;
	}

	public int getCount() {
		// A null list counts as zero rows instead of failing.
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The row id is simply the row's position.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_item, parent, false);
		}

		TextView title = (TextView) v.findViewById(R.id.main_menu_item_title);
		title.setText(items.get(position).getTitle());

		return v;
	}
}
