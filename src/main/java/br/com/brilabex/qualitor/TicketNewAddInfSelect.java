/*
 * Lets the user pick options for an additional-information field of a new ticket, from a list
 * built from the addInf JSON extra. Each option's name goes to the ListView adapter and its id
 * goes to addInfOptIds at the same index, so a list position maps straight to an id. When nValues
 * is 1 the list is multi-choice and OK returns the ids of the checked rows. Otherwise, tapping a
 * row returns that row's id at once. Ids come back as newValues with RESULT_OK; Cancel and Back
 * give RESULT_CANCELED.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketNewAddInfSelect extends Activity {
	
	private static final String TAG="TicketNewAddInfSelectActivity"; 		
	private Globals appDelegate = null;
	private Button okButton;
	private Button cancelButton;
	private ListView ticketAddInfSelectListview;
	private TextView ticketAddInfSelectTitle;
	private TextView ticketAddInfSelectTitleBar;
	private Intent intent;
	/**
	 * Runs parallel to the adapter's names: index i holds the id of the row at position i.
	 */
	private ArrayList<String> addInfOptIds = new ArrayList<String>();
	/**
	 * Set only when the JSON has nValues equal to 1.
	 */
	private boolean isMultiple = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_add_inf_select);
				
		appDelegate = (Globals) getApplicationContext();
		
		okButton = (Button)findViewById(R.id.ticket_addinf_select_ok_button);
		cancelButton = (Button)findViewById(R.id.ticket_addinf_select_cancel_button);
		ticketAddInfSelectTitleBar = (TextView)findViewById(R.id.ticket_addinf_select_title_bar);
		ticketAddInfSelectTitle = (TextView)findViewById(R.id.ticket_addinf_select_title);
		ticketAddInfSelectListview = (ListView)findViewById(R.id.ticket_addinf_select_listview);
		
		okButton.setText(appDelegate.GetLanguageItem("OkButtonLabel", "OK"));
		
		okButton.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {
				// In single mode this list stays empty, so OK returns an empty newValues; a single
				// pick is returned by the row click handler instead.
				ArrayList<String> results = new ArrayList<String>();
				if(isMultiple){
					// Positions that were checked and then unchecked can appear here with a false
					// value, hence the get(key) test. Example: if rows 0 and 2 are checked and row
					// 1 was unchecked, the result holds the ids at 0 and 2.
					SparseBooleanArray checked = ticketAddInfSelectListview.getCheckedItemPositions();
					int size = checked.size();
					for (int i = 0; i < size; i++) {
						int key = checked.keyAt(i);
						if (checked.get(key)){
							results.add(addInfOptIds.get(key));
						}
					}
				}
				intent.putExtra("newValues", results);
	    		setResult(RESULT_OK,intent);  
	    		finish();                                    			
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);					
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {
	    		setResult(RESULT_CANCELED,intent);                                      			
				finish();                                    			
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);					
			}
		});		
		
		intent = getIntent(); 
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(intent.getStringExtra("addInf"));
		} catch (Exception e) {
			e.printStackTrace();
		}    		   		
		ticketAddInfSelectTitleBar.setText(appDelegate.GetLanguageItem("NewTicketTitleLabel", "New Ticket"));		
		
		if(jobj!=null) {
			try {				
				// has() guards getInt, so a missing nValues keeps single mode instead of throwing.
				if(jobj.has("nValues") && (jobj.getInt("nValues")==1)){
					isMultiple = true;
				}
				ticketAddInfSelectTitle.setText(jobj.getString("addInfName"));
				if(jobj.has("addInfOpt")){
					JSONArray jArray = jobj.getJSONArray("addInfOpt");
					// Cleared so the ids stay aligned with the options list that is rebuilt below.
					addInfOptIds.clear();
					int size = jArray.length();
					ArrayList<String> options = new ArrayList<String>();
					for (int i=0;i<size;i++)	{
						// An option missing its name or id throws, which ends the loop before any
						// adapter is set.
						JSONObject opt = jArray.getJSONObject(i);						
						options.add(opt.getString("addInfOptName"));
						addInfOptIds.add(opt.getString("addInfOptId"));                  				
					}
		   			String[] addInfArray = options.toArray(new String[options.size()]);		   			
		   			ArrayAdapter<String> addInfAdapter;
		   			if(isMultiple){
		   				// The checked-row layout goes with CHOICE_MODE_MULTIPLE so that the OK
		   				// handler can read check states.
		   				addInfAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_checked, addInfArray); 
		   				ticketAddInfSelectListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		   			}else{
		   				addInfAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, addInfArray); 	
		   				ticketAddInfSelectListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		   			}
		   			ticketAddInfSelectListview.setAdapter(addInfAdapter);	
		   			if(!isMultiple){
			   			// Only single mode gets an item listener. Here position indexes
			   			// addInfOptIds directly, since both lists were filled in the same loop.
			   			ticketAddInfSelectListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   	            @Override
			   	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			   	            	ArrayList<String> results = new ArrayList<String>();
			   	            	results.add(addInfOptIds.get(position));
			   					intent.putExtra("newValues", results);
			   		    		setResult(RESULT_OK,intent);  
			   		    		finish();                                    			
			   					overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);					
			   	            }
			   	        });
		   			}		   			
				}
			}catch(Exception e) {							            			
				e.printStackTrace();						
			}																			
		}
		
	}
	
    public void onBackPressed () 								
    {   
    	setResult(RESULT_CANCELED,intent);  		    	    		    	
    	super.onBackPressed();  
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);					
    }

}
