/*
 * Binds a JSON array of users to search-list rows that show each user name. Each row is tagged
 * with a three-slot array of name, user id and team id, the same shape SearchTeamAdapter uses, so
 * both kinds of row can be read the same way. Here the team slot is always -1.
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

public class SearchUserAdapter extends BaseAdapter implements View.OnTouchListener {
    private JSONArray items;
    private Context context;
    Globals appDelegate = null;
    String addressLabel = "";


    public SearchUserAdapter(Context context, JSONArray items) {
        this.items = items;
        this.context = context;

        appDelegate = (Globals) this.context.getApplicationContext();

        addressLabel = appDelegate.GetLanguageItem("AddressLabel", "Address");
    }

    public int getCount() {
        return items.length();
    }

    /**
     * Returns null for a position out of range or a non-object element, since getJSONObject throws
     * in both cases.
     */
    public Object getItem(int position) {
        try {
            return items.getJSONObject(position);
        } catch (JSONException e) {
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        try {
            JSONObject item = items.getJSONObject(position);;

            LayoutInflater li;
            li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = li.inflate(R.layout.search_item_user, null);

            TextView userNameTextView = (TextView)view.findViewById(R.id.user_name);
            userNameTextView.setText(item.getString("userName"));
            // Example: {"userName":"admin","userId":12} gives the tag {"admin", 12, -1}. A missing
            // userId makes getInt throw after the name is shown, which leaves the row untagged.
            view.setTag(new Object[]{ item.getString("userName"), item.getInt("userId"), -1 });
        } catch (JSONException e) {
            // After a failure the returned view is the one assigned last: convertView if
            // getJSONObject failed, otherwise the freshly inflated row.
            e.printStackTrace();
        }

        return view;
    }

    public boolean onTouch(View v, MotionEvent event) {
    	return false;
    }
}
