/*
 * Turns a JSONArray of search results into list rows, drawing a contact row when a record has a
 * non-empty "contact" array and a customer row when it has only a "customer" object. Each row
 * carries an Object[3] tag of name, contact id and customer id that click handling can read back.
 * getView builds a fresh view per call and falls back to a blank View for records matching neither
 * shape or failing to parse.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchContactAdapter extends BaseAdapter implements
		View.OnTouchListener {
	private Context context;
	private JSONArray items;
	Globals appDelegate = null;
	String addressLabel = "";

	public SearchContactAdapter(Context context, JSONArray items) {
		this.items = items;
		this.context = context;
		// The cast requires the application object to be a Globals instance, otherwise the
		// constructor throws ClassCastException.
		this.appDelegate = (Globals) this.context.getApplicationContext();

		this.addressLabel = Globals.GetLanguageItem("AddressLabel", "Address");
	}

	@Override
	public int getCount() {
		return this.items.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return this.items.getJSONObject(position);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = new View(this.context);

		try {
			JSONObject record = this.items.getJSONObject(position);
			JSONArray array = null;
			JSONObject customer = null;
			JSONObject contact = null;
			
			// The customer branch is reached only when there is no "contact" key, so a record with
			// an empty contact array and a customer still renders as a blank View.
			if (record.has("contact"))
			{
				array = record.getJSONArray("contact");
				if (array != null && array.length() > 0)
				{
					contact = array.getJSONObject(0);
				}
			} else if (record.has("customer")) {
				customer = record.getJSONObject("customer");
			}

			LayoutInflater mInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (contact != null) {
				// Render contact
				v = mInflater.inflate(R.layout.search_item_contact, null);				
				// Name, ID, CustomerId
				Object[] info = new Object[3];

				TextView txtContactName = (TextView) v
						.findViewById(R.id.contact_name);
				txtContactName.setText(contact.getString("name"));
				// Index 1 is the numeric contact id read with getInt, so a non-numeric value
				// throws and the row becomes blank.
				info[0] = contact.getString("name"); // 0:
																// Record
																// Name
				info[1] = contact.getInt("contactId"); // 1:
																// Record
																// ID
				if (contact.has("customer") &&
                        (customer = contact.getJSONObject("customer")) != null &&
                        customer.has("customerId")) {
					
					// When the contact has no customer or no customer id, the third slot is an
					// empty string rather than null.
					info[2] = customer.getString("customerId"); // 2:
				} else {
					info[2] = ""; // 2:
					// RelatedCustomer
					// Id
				}

				TextView txtCustomerName = (TextView) v
						.findViewById(R.id.customer_name);
				if (contact.has("customer")) {
					customer = contact.getJSONObject("customer");
					txtCustomerName.setText(customer.getString("name"));

					// This overwrites the value set above; optString yields an empty string when
					// "customerId" is missing, while a missing customer "name" throws and blanks
					// the row.
					info[2] = customer.optString("customerId"); // 2:
																// RelatedCustomer
																// Id
					txtCustomerName.setVisibility(View.VISIBLE);
				} else {
					txtCustomerName.setVisibility(View.GONE);
				}

				v.setTag(info);

			} else if (customer != null) {
				// Render customer
				v = mInflater.inflate(R.layout.search_item_customer, null);

				// Name, ID, CustomerId
				Object[] tag = new Object[3];

				TextView txtCustomerName = (TextView) v
						.findViewById(R.id.customer_name);
				txtCustomerName.setText(customer.getString("name"));
				// The contact-id slot holds -1 here so handlers can tell a customer row from a
				// contact row.
				tag[0] = customer.getString("name"); // 0:
															// Customer
															// Name
				tag[1] = -1; // 1:
				// No Contact Id (-1)
				tag[2] = customer.getString("customerId"); // 2:
																// Customer
																// ID

				v.setTag(tag);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Any partly built row is discarded and replaced with an empty View.
			v = new View(this.context);
		}

		return v;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch event unconsumed.
		return false;
	}

}
