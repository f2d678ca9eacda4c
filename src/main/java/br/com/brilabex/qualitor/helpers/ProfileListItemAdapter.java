/*
 * Adapts a list of ProfileEntity objects into list rows, and sends each row's click and long click
 * to the caller with that row's LocalId. Global editing and selection state decides which icon a
 * row shows.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import java.util.List;

// Rows of ProfileList; clicks pass the profile's LocalId to the caller
public class ProfileListItemAdapter extends BaseAdapter {

	IProfileListItemAdapterCaller caller;

	LayoutInflater mLayoutInflater = null;

	private List<ProfileEntity> items;

	public ProfileListItemAdapter(IProfileListItemAdapterCaller c, List<ProfileEntity> profiles) {
		items = profiles;
		caller = c;

		// The inflater comes from the caller's Context, so the caller must already return a usable
		// Context when the adapter is built.
		mLayoutInflater = (LayoutInflater) c.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// A null list is shown as an empty list rather than failing.
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as it is, so every view below is set again for the new
		// position.
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.profile_list_item, parent, false);
		}

		ProfileEntity profile = items.get(position);

		TextView name = (TextView) v.findViewById(R.id.profile_list_item_name);
		name.setText(profile.ProfileName);

		TextView detail = (TextView) v.findViewById(R.id.profile_list_item_detail);
		// The company name wins if it is set. For example, Username "ana", CompanyName "" and
		// CustomerName "Acme" give "ana - Acme" plus the URL on the next line. With both names
		// empty, only "ana" is shown.
		String company = profile.CompanyName.length() > 0 ? profile.CompanyName : profile.CustomerName;
		detail.setText(profile.Username + (company.length() > 0 ? " - " + company : "") + "\n" + profile.ProfileURL);

		ImageView edit = (ImageView) v.findViewById(R.id.profile_list_item_edit);
		edit.setVisibility(Globals.profileEditing ? View.VISIBLE : View.GONE);

		ImageView check = (ImageView) v.findViewById(R.id.profile_list_item_check);
		// The check icon marks the active profile, and only when not editing, so the two icons
		// never show together.
		check.setVisibility(!Globals.profileEditing && profile.LocalId.equals(Globals.profileLocalId) ? View.VISIBLE : View.GONE);

		// The LocalId is stored on the view, so listeners on recycled rows read the current
		// profile rather than one captured earlier.
		v.setTag(R.id.profile_list_item_name, profile.LocalId);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				caller.onProfileListItemClick((String) v.getTag(R.id.profile_list_item_name));
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				caller.onProfileListItemLongClick((String) v.getTag(R.id.profile_list_item_name), v);
				// Returning true consumes the long press, so the plain click handler does not also
				// fire.
				return true;
			}
		});

		return v;
	}
}
