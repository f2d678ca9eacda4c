/*
 * Feeds a JSON array of flow stages into a list view, one row per object, showing its stageName.
 * Each row's TableRow carries the stage's stageId and stageTypeId as view tags. A click reads them
 * back as strings and forwards them to the caller's onMenuFlowItemClick. The constructor casts the
 * caller's context to Globals, so that context must be a Globals instance or construction throws
 * ClassCastException.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketMenuFlowItemAdapter extends BaseAdapter implements View.OnTouchListener {
	Globals appDelegate = null;
	
	ITicketMenuFlowItemAdapterCaller caller;

	LayoutInflater mLayoutInflater = null;
	
    private JSONArray items;
    
	public TicketMenuFlowItemAdapter(ITicketMenuFlowItemAdapterCaller c, JSONArray jArray) {
		items = jArray;
		caller = c;
		appDelegate = (Globals)c.getContext();
		
		mLayoutInflater = (LayoutInflater) c.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
	public int getCount() {
		return items.length();
    }

	/**
	 * Returns null instead of throwing when the entry at position is missing or is not a JSON
	 * object.
	 */
	public Object getItem(int position) {
        try {
			return items.getJSONObject(position);
		} catch (JSONException e) {
			return null;
		}
    }

	public long getItemId(int position) {
        return position;
    }

	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
    	try {
            // Recycled rows are reused as they are; only a new row is inflated, with no parent.
            if (v == null) {
            	v = mLayoutInflater.inflate(R.layout.ticket_menu_flow_item, null);
            }
            
            JSONObject json = items.getJSONObject(position);
                        
            TextView   tvMenuOptionFlowItem = (TextView)v.findViewById(R.id.MenuOptionFlowItem);
            tvMenuOptionFlowItem.setText(json.getString("stageName"));
            
            TableRow tableRow = (TableRow)v.findViewById(R.id.MenuOptionFlowItem_Row);
            // Both values sit on the same row under different id keys, and are rewritten on every
            // bind, so a recycled row always reports the stage it currently shows.
            tableRow.setTag(R.id.MenuOptionFlowItem_Row, json.get("stageId"));
            tableRow.setTag(R.id.MenuOptionFlowItem, json.get("stageTypeId"));
            tableRow.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				MenuFlowItemClick(v.getTag(R.id.MenuOptionFlowItem_Row).toString(), 
    						v.getTag(R.id.MenuOptionFlowItem).toString());
    			}
    		});
            
            return v;
        } catch (JSONException e) {
			e.printStackTrace();
        } 
        return v;
    }
	
	private void MenuFlowItemClick(String stageId, String stageTypeId){
    	caller.onMenuFlowItemClick(stageId, stageTypeId);
    }

	/**
	 * Returning false lets every touch pass on to the normal click handling.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
