/*
 * Supplies the rows of a ListView of company names. getView reuses or inflates a row, writes the
 * name at that position and sets the row's check mark from the ListView's own checked state, so
 * selection is held by the ListView and not by this adapter. Count and items are read straight
 * from the list passed in, which is kept by reference.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import java.util.List;

public class ChangeCompanyItemAdapter extends BaseAdapter implements  View.OnTouchListener {

	Globals appDelegate = null;
	// The caller activity
	Context caller;

	LayoutInflater mLayoutInflater = null;

	// Company names shown in the list
	private List<String> items;
	/**
	 * The context must be a Globals instance, or the cast below throws ClassCastException; the
	 * same context also supplies the inflater.
	 */
	public ChangeCompanyItemAdapter ( Context context, List<String> objects ) {
		items = objects;

		this.caller = context;

		appDelegate = (Globals) context;

		mLayoutInflater = (LayoutInflater) context.
			    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount () {
		return items.size();
	}

	@Override
	public Object getItem (int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId (int id) {
		return id;
	}

	@Override
	public boolean onTouch (View v, MotionEvent event) {
		// Touches are not consumed here
		return false;
	}

	@Override
	public View getView (int position, View view, ViewGroup parent) {

		View view_to_return;

		view_to_return = view;
		// A recycled row is reused as it is; a new one is inflated only when none is offered.
		if (view_to_return == null) {
			view_to_return = mLayoutInflater.inflate(R.layout.change_company_item, null);
		}

		String company_text = items.get(position);

		TextView change_company_item_name = (TextView) view_to_return.findViewById(R.id.change_company_item_name);
		change_company_item_name.setText( company_text );

			CheckedTextView change_company_item_check = (CheckedTextView) view_to_return.findViewById(R.id.change_company_item_check);
			// The parent must be a ListView. The check state is re-read on every bind, so a
			// recycled row does not keep the mark of the row it showed before.
			ListView listView = (ListView)parent;
			change_company_item_check.setChecked(listView.isItemChecked(position));

		return view_to_return;

	}

}
