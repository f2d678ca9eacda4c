/*
 * Shows a list of TicketTaskEntity items as rows with a check mark and a one-line title. The title
 * is HTML-parsed and its line separators turned into spaces. An info icon is visible only while
 * the title is ellipsized. Tapping the icon hands the full title and description to the caller's
 * onTicketTaskDescriptionClick. The caller's context must be a Globals, as the constructor casts
 * it.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import br.com.brilabex.qualitor.R;

import java.util.List;

public class TicketUpdateTicketTaskAdapter extends BaseAdapter implements View.OnTouchListener {
	Globals appDelegate = null;
	LayoutInflater mLayoutInflater = null;
	ITicketUpdateTicketTaskAdapterCaller caller;
	
    private List<TicketTaskEntity> items;
    
    public TicketUpdateTicketTaskAdapter(ITicketUpdateTicketTaskAdapterCaller c, List<TicketTaskEntity> tasks) {
        // The list is kept as given, not copied, so changes the caller makes to it show on the
        // next getView calls.
        this.items = tasks;
        this.caller = c;
        this.appDelegate = (Globals)this.caller.getContext();
    	mLayoutInflater = (LayoutInflater) this.caller.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public int getCount() {
        return this.items.size();
    }
    
    public Object getItem(int position) {
        return this.items.get(position);
    }
    
    public long getItemId(int position) {
        return position;
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
        	v = mLayoutInflater.inflate(R.layout.ticket_update_ticket_task_item, null);
        }
        
        // An out-of-range position throws IndexOutOfBoundsException from the list.
        final TicketTaskEntity entity = items.get(position);

        final ImageView ticketUpdateTicketTaskItemIcon = (ImageView)v.findViewById(R.id.ticket_update_ticket_task_item_icon);
        EllipsizingTextView ticketUpdateTicketTaskItemName = (EllipsizingTextView)v.findViewById(R.id.ticket_update_ticket_task_item_name);
        // The platform line separator is replaced with a space after parsing, so a title such as
        // "Check\nserver" shows as "Check server" on one line.
        ticketUpdateTicketTaskItemName.setText(TextHelper.parseHtml(entity.Title).replace(System.getProperty("line.separator"), " "));
        ticketUpdateTicketTaskItemName.addEllipsizeListener(new EllipsizingTextView.EllipsizeListener() {
		    // The icon follows the ellipsis state the text view reports, so it only offers the
		    // full text when some of it is hidden.
		    public void ellipsizeStateChanged(boolean ellipsized) {
		    	if(ellipsized == true){
		    		ticketUpdateTicketTaskItemIcon.setVisibility(View.VISIBLE);
		    	}
		    	else{
		    		ticketUpdateTicketTaskItemIcon.setVisibility(View.INVISIBLE);
		    	}
		    }
		});
        
        CheckedTextView ticketUpdateTicketTaskItemCheck = (CheckedTextView)v.findViewById(R.id.ticket_update_ticket_task_item_check);
        // Only the exact string "1" checks the row; "0", "" or any other value shows unchecked,
        // and a null TaskChkd throws.
        ticketUpdateTicketTaskItemCheck.setChecked(entity.TaskChkd.equals("1"));
        
        // Title and description are stored on the icon on every bind, so a recycled row's click
        // reports the task now shown; a null Desc makes toString throw on click.
        ticketUpdateTicketTaskItemIcon.setTag(R.id.ticket_update_ticket_task_item_name, entity.Title);
        ticketUpdateTicketTaskItemIcon.setTag(R.id.ticket_update_ticket_task_item_icon, entity.Desc);
        ticketUpdateTicketTaskItemIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTicketTaskDescriptionClick(ticketUpdateTicketTaskItemIcon.getTag(R.id.ticket_update_ticket_task_item_name).toString(), 
						ticketUpdateTicketTaskItemIcon.getTag(R.id.ticket_update_ticket_task_item_icon).toString());
			}
		});
                
        return v;
    }

	/**
	 * Returns false so touches are never consumed here.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		return false;
	}
	
	private void onTicketTaskDescriptionClick(String title, String desc){
		this.caller.onTicketTaskDescriptionClick(title, desc);
	}
}
