/*
 * Binds a JSON array of ticket follow-up records to list rows inflated from ticket_flwup_item. The
 * constructor resolves four label prefixes once through the Globals context. getView then fills
 * the date, duration, start, end and description fields from each object and hides the ones that
 * are empty. A row whose record has a non-empty idFullDescription shows an arrow, and a tap on it
 * reports that record's flwUpId back to the caller.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketFlwUpAdapter extends BaseAdapter implements View.OnTouchListener {
	Globals appDelegate = null;
	/**
	 * Prefixes put in front of the matching JSON values, separated by one space. They are filled
	 * once in the constructor, so a later language change needs a new adapter.
	 */
	String dateLabel = "";
	String durationLabel = "";
	String startLabel = "";
	String endLabel = "";
	
	/**
	 * Supplies the Context and receives follow-up taps through onFlwUpClick.
	 */
	private ITicketFlwUpAdapterCaller caller;
	LayoutInflater mLayoutInflater = null;

    /**
     * Backing data, stored by reference. Each entry is read by position with getJSONObject.
     */
    private JSONArray items;
    public TicketFlwUpAdapter(ITicketFlwUpAdapterCaller c, JSONArray items) {
        this.items=items;
        caller = c;
        
        // The caller's context must be a Globals instance, otherwise this cast throws
        // ClassCastException.
        this.appDelegate = (Globals)caller.getContext();
        this.dateLabel = appDelegate.GetLanguageItem("HistoryDateLabel", "Date");
        this.durationLabel = appDelegate.GetLanguageItem("DurationTimeLabel", "Duration");
        this.startLabel = appDelegate.GetLanguageItem("HistoryStartDateLabel", "Start");
        this.endLabel = appDelegate.GetLanguageItem("EndTimeLabel", "Finish");
        
    	mLayoutInflater = (LayoutInflater) c.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public int getCount() {
        return items.length();
    }

    public Object getItem(int position) {
        // Returns null instead of throwing when the entry at position is missing or is not a
        // JSONObject.
        try {
			return items.getJSONObject(position);
		} catch (JSONException e) {
			return null;
		}
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a record when the array changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
    	try {
            // A row is inflated only when no recycled one is offered. A recycled row still holds
            // the previous record's text, visibility and listener, so every field below is set on
            // every branch.
            if (v == null) {
            	v = mLayoutInflater.inflate(R.layout.ticket_flwup_item, null);
            }
            
            JSONObject json = items.getJSONObject(position);
            
            // Each text field follows the same rule: it is shown as label, space, value only when
            // the key exists and its value is non-empty, and is hidden otherwise.
            TextView   tvDtCreate = (TextView)v.findViewById(R.id.ticket_flwup_dtCreate);
            if (json.has("dtCreate")) {
            	String dtCreate = json.getString("dtCreate");
                if (dtCreate != null && dtCreate.length() > 0) {
                	tvDtCreate.setText(dateLabel + " " + dtCreate);
                	tvDtCreate.setVisibility(View.VISIBLE);
                }
                else {
                	tvDtCreate.setVisibility(View.GONE);
                }
            } 
            else {
            	tvDtCreate.setVisibility(View.GONE);
            }
            
            // With the label Duration, a duration of "2h" is shown as "Duration 2h"; a missing key
            // or "" collapses the view with GONE.
            TextView   tvDuration = (TextView)v.findViewById(R.id.ticket_flwup_duration);
            if (json.has("duration")) {
            	String duration = json.getString("duration");
                if (duration != null && duration.length() > 0) {
                	tvDuration.setText(durationLabel + " " + duration);
                	tvDuration.setVisibility(View.VISIBLE);
                }
                else {
                	tvDuration.setVisibility(View.GONE);
                }
            } 
            else {
            	tvDuration.setVisibility(View.GONE);
            }
            
            // Unlike date, duration and description, start and end are hidden with INVISIBLE, so
            // they keep their space in the row layout.
            TextView   tvDtStart = (TextView)v.findViewById(R.id.ticket_flwup_dtStart);
            if (json.has("dtStart")) {
            	String dtStart = json.getString("dtStart");
                if (dtStart != null && dtStart.length() > 0) {
                	tvDtStart.setText(startLabel + " " + dtStart);
                	tvDtStart.setVisibility(View.VISIBLE);
                }
                else {
                	tvDtStart.setVisibility(View.INVISIBLE);
                }
            } 
            else {
            	tvDtStart.setVisibility(View.INVISIBLE);
            }
            
            TextView   tvDtEnd= (TextView)v.findViewById(R.id.ticket_flwup_dtEnd);
            if (json.has("dtEnd")) {
            	String dtEnd = json.getString("dtEnd");
                if (dtEnd != null && dtEnd.length() > 0) {
                	tvDtEnd.setText(endLabel + " " + dtEnd);
                	tvDtEnd.setVisibility(View.VISIBLE);
                }
                else {
                	tvDtEnd.setVisibility(View.INVISIBLE);
                }
            } 
            else {
            	tvDtEnd.setVisibility(View.INVISIBLE);
            }
            
            TextView   tvFlwUpDesc = (TextView)v.findViewById(R.id.ticket_flwup_flwUpDesc);
            if (json.has("flwUpDesc")) {
            	String flwUpDesc = json.getString("flwUpDesc");
                if (flwUpDesc != null && flwUpDesc.length() > 0) {
                	// If HTML conversion throws, the stack trace is printed and the raw text is
                	// shown instead.
                	try {
                		flwUpDesc = TextHelper.parseHtml(flwUpDesc);
                	}
                	catch (Exception ex) {
                		ex.printStackTrace();
                	}
                	
                	tvFlwUpDesc.setText(flwUpDesc);
                	tvFlwUpDesc.setVisibility(View.VISIBLE);
                }
                else {
                	tvFlwUpDesc.setVisibility(View.GONE);
                }
            } 
            else {
            	tvFlwUpDesc.setVisibility(View.GONE);
            }
            
            ImageView   ivArrow = (ImageView)v.findViewById(R.id.ticket_flwup_arrow);
            // The arrow and the tap handling depend only on a non-empty idFullDescription. The tap
            // sends flwUpId, and getString throws JSONException if that key is absent, which ends
            // binding for this row.
            if (json.has("idFullDescription") && json.getString("idFullDescription").length() > 0) {
            	ivArrow.setVisibility(View.VISIBLE);
            	
            	LinearLayout liArrow = (LinearLayout)v.findViewById(R.id.ticket_flwup_item);
            	
            	// The tag key reuses the layout id. The listener reads the id back from the tag
            	// when the row is tapped.
            	liArrow.setTag(R.id.ticket_flwup_item, json.getString("flwUpId"));
    			liArrow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FlwUpClick(v.getTag(R.id.ticket_flwup_item).toString());
					}
				});
            }
            else {
            	ivArrow.setVisibility(View.INVISIBLE);
            	// Clearing the listener stops a recycled row from still opening the follow-up it
            	// showed before.
            	v.findViewById(R.id.ticket_flwup_item).setOnClickListener(null);
            }
            
            return v;
        } catch (JSONException e) {
			e.printStackTrace();
        } 
        return v;
    }

	/**
	 * Returning false leaves every touch unconsumed, so normal click handling proceeds.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
    /**
     * Forwards the tapped follow-up's flwUpId to the caller.
     */
    private void FlwUpClick(String followUpId){
    	caller.onFlwUpClick(followUpId);
    }
}
