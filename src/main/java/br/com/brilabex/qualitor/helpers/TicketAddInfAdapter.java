/*
 * Shows a ticket's additional-information fields as list rows, each with the field name and its
 * stored values, and can add one send-email button row after them. The values come from the
 * addInfValues map, keyed by addInfId, not from the JSON items. Changes to that map therefore
 * appear once the list is refreshed. Editing and disabled state are read from Globals on every
 * getView. Clicks go back through ITicketAddInfAdapterCaller: onAddInfClick receives a field id
 * and onSendEmail handles the button. The constructor casts the caller's getContext to Globals, so
 * that context must be of that type.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketAddInfAdapter extends BaseAdapter implements View.OnTouchListener {
    Globals appDelegate = null;
    private JSONArray items;
    ITicketAddInfAdapterCaller caller;
    boolean showSendMailButton = false;
    HashMap<Integer, ArrayList<String>> addInfValues;

    LayoutInflater mLayoutInflater = null;

    public TicketAddInfAdapter(ITicketAddInfAdapterCaller caller, JSONArray items, HashMap<Integer, ArrayList<String>> addInfValues, boolean showSendMailButton) {
        this.items = items;
        this.addInfValues = addInfValues;
        this.caller = caller;
        this.showSendMailButton = showSendMailButton;

        appDelegate = (Globals) caller.getContext();

        mLayoutInflater = (LayoutInflater)caller.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // The button row is added only when there is at least one field. For example, 3 fields
        // give 4 rows with the button at position 3, while 0 fields give 0 rows rather than a lone
        // button.
        if (showSendMailButton){
            if (items.length() == 0) {
                return 0;
            } else {
                return items.length() + 1;
            }
        } else {
            return items.length();
        }
    }

    public Object getItem(int position) {
        // A position equal to the field count is the button row, which has no data behind it.
        if (position == items.length()) {
            return null;
        } else {
            try {
                int addInfId = items.getJSONObject(position).getInt("addInfId");
                // Returns the value list stored for the field's id, or null when the map has no
                // entry for that id.
                return this.addInfValues.get(addInfId);
            } catch (JSONException e) {
            }
        }

        return null;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View rowView;

        // Positions below the field count are field rows, and the one remaining position is the
        // button.
        if (position < items.length()) {
            rowView = mLayoutInflater.inflate(R.layout.ticket_addinf_item, null);

            try {
                final JSONObject item = items.getJSONObject(position);
                String readOnly = item.optString("readOnly");

                rowView.setTag(R.id.ticket_addinf_id, item.get("addInfId"));
                // The hasoptions tag is true only when addInfOpt is present and non-empty.
                rowView.setTag(R.id.ticket_addinf_hasoptions, item.has("addInfOpt") && (item.getJSONArray("addInfOpt").length() > 0));

                ImageView arrowIcon = (ImageView)rowView.findViewById(R.id.ticket_addinf_arrow);
                arrowIcon.setVisibility(View.GONE);

                // The arrow appears only while editing and only for fields that have options;
                // otherwise it stays GONE from the line above.
                if (appDelegate.addInfEditing == true) {
                    if (item.has("addInfOpt") && (item.getJSONArray("addInfOpt").length() > 0)) {
                        arrowIcon.setVisibility(View.VISIBLE);
                    }
                }

                TextView nameTextView = ((TextView)rowView.findViewById(R.id.ticket_addinf_name));
                if (item.has("addInfName")) {
                    String addInfNameString = item.getString("addInfName");

                    if (addInfNameString != null && addInfNameString.length() > 0) {
                        nameTextView.setText(addInfNameString);
                    } else {
                        nameTextView.setText("");
                    }
                } else {
                    nameTextView.setText("");
                }

                TextView valueTextView = ((TextView)rowView.findViewById(R.id.ticket_addinf_value));
                // When the map has no entry for this id, addInfValue is null and the value text
                // stays empty.
                ArrayList<String> addInfValue = this.addInfValues.get(items.getJSONObject(position).getInt("addInfId"));

                String valueString = "";

                if (addInfValue != null) {
                    // Joins the non-empty strings with newlines and skips null or empty ones. For
                    // example, ["A", "", "B"] becomes "A\nB".
                    for (int i = 0; i < addInfValue.size(); i++) {
                        String addInfValueString = addInfValue.get(i);

                        if (addInfValueString != null && addInfValueString.length() > 0) {
                            if (valueString.length() > 0) {
                                valueString += "\n";
                            }

                            valueString += addInfValueString;
                        }
                    }
                }

                valueTextView.setText(valueString);

                // optString returns "" when readOnly is absent, so a missing flag gets the normal
                // color here.
                if (appDelegate.addInfDisabled || readOnly.equals("1")) {
                    valueTextView.setTextColor(this.caller.getContext().getResources().getColor(R.color.disabled_textcolor));
                } else {
                    valueTextView.setTextColor(this.caller.getContext().getResources().getColor(R.color.edittext_color));
                }

                TableRow addInfrow = ((TableRow)rowView.findViewById(R.id.ticket_addinf_hasoptions));
                addInfrow.setTag(R.id.ticket_addinf_id, item.get("addInfId"));

                // Only an explicit "0" makes the row clickable. An absent flag or "1" leaves it
                // without a listener, so those fields never reach onAddInfClick.
                if (readOnly.equals("0")) {
                    addInfrow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The tag holds the raw JSON value, so toString turns a numeric id
                            // such as 5 into "5".
                            AddInfClick(v.getTag(R.id.ticket_addinf_id).toString());
                        }
                    });
                }
            } catch (JSONException e) {
                // A JSON failure is printed, and the row is still returned as far as it was
                // filled.
                e.printStackTrace();
            }
        } else {
            rowView = mLayoutInflater.inflate(R.layout.ticket_addinf_item_button, null);

            Button btn = (Button)rowView.findViewById(R.id.ticket_addinf_button);
            btn.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {
                                           caller.onSendEmail();
                                       }
                                   }
            );

            // While editing, the button uses the "SaveAndSendEmail" label; otherwise it uses
            // "SendEmail". Each key is also passed as the second argument of the lookup.
            if (appDelegate.addInfEditing == true)
                btn.setText(appDelegate.GetLanguageItem("SaveAndSendEmail", "SaveAndSendEmail"));
            else
                btn.setText(appDelegate.GetLanguageItem("SendEmail", "SendEmail"));
        }

        return rowView;
    }

    private void AddInfClick(String addInfId) {
        this.caller.onAddInfClick(addInfId);
    }

    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
