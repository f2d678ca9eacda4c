/*
 * Lets the user choose a follow-up type for one ticket, using the records cached in
 * Globals.loadedRecords. onCreate finds the record whose itemCode matches the intent's itemCode
 * and takes the first object of its ticket array. It reads that ticket's flwUpType array into a
 * list of names shown on screen and a parallel list of ids. The entry whose id equals the intent's
 * flwUpTypeId is pre-checked. A tap returns RESULT_OK with flwUpTypeNewId added to the launching
 * intent, while cancel and back return RESULT_CANCELED.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketFlwUpTypeSelect extends Activity {
	private static final String TAG = "TicketFlwUpTypeSelectActivity";
	private Globals appDelegate = null;

	private TextView ticketFlwUpTypeSelectTitle;
	private TextView ticketFlwUpTypeSelectTitleBar;
	private ListView ticketFlwUpTypeSelectListview;
	private Button cancelButton;
	
	/**
	 * The matched record, its first ticket and that ticket's follow-up types; each stays null when
	 * its lookup finds nothing, and that stops the later steps.
	 */
	private JSONObject jsonItem = null;
	private JSONObject jsonTicket = null;
	private JSONArray jsonFlwUpTypes = null;
	/**
	 * Shares indexes with the typeNames list built in onCreate, so a clicked position maps to its
	 * id.
	 */
	private ArrayList<String> flwUpTypeIds = new ArrayList<String>();//Array containing the follow-up type IDs
	
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.ticket_flwup_type_select);
		appDelegate = (Globals)getApplicationContext();
		
		cancelButton = (Button)findViewById(R.id.ticket_flwup_type_select_cancel_button);
		ticketFlwUpTypeSelectTitle = (TextView) findViewById(R.id.ticket_flwup_type_select_title);
		ticketFlwUpTypeSelectTitleBar = (TextView) findViewById(R.id.ticket_flwup_type_select_title_bar);
		ticketFlwUpTypeSelectListview = (ListView)findViewById(R.id.ticket_flwup_type_select_listview);

		ticketFlwUpTypeSelectTitle.setText(Globals.GetLanguageItem("SelectFlwUpTypeLabel", "TYPE SELECTION"));
		ticketFlwUpTypeSelectTitleBar.setText(Globals.GetLanguageItem("SelectFlwUpTypeTitleLabel", "Tasks"));
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Defines the return for this activity
				setResult(RESULT_CANCELED, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
        intent = this.getIntent();

        // itemCode picks the record to use; flwUpTypeId is the current choice to mark in the list.
        String itemCode = intent.getStringExtra("itemCode");
        String flwUpTypeId = intent.getStringExtra("flwUpTypeId");
        
	    try 
	    {
			// The first record with a matching itemCode wins; the inner try lets a record without
			// an itemCode be skipped instead of ending the search.
			for (int i=0;i<Globals.loadedRecords.length();i++) {
				try {
					JSONObject result = Globals.loadedRecords.getJSONObject(i);
					if(result.getString("itemCode").equals(itemCode)) {
						jsonItem = Globals.loadedRecords.getJSONObject(i);
						break;
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    	
			if (jsonItem != null) {			
				if (jsonItem.has("ticket")) {
					try {
						// Only index 0 of the ticket array is used; an empty array or a non-object
						// entry throws here, sets jsonTicket to null and leaves the list empty.
						jsonTicket = jsonItem.getJSONArray("ticket").getJSONObject(0);
					} catch (JSONException e1) {
						jsonTicket = null;
						e1.printStackTrace();
					}
				}
				
				// Without a ticket or a flwUpType key, no adapter is set and the screen shows an
				// empty list.
				if (jsonTicket!=null) {
					if (jsonTicket.has("flwUpType")) {
						jsonFlwUpTypes = jsonTicket.getJSONArray("flwUpType");
				        //clears the Ids array
						flwUpTypeIds.clear();
						//Creates an array that will keep all follow-up type names
						ArrayList<String> typeNames = new ArrayList<String>();
						JSONObject flwUpTypeEntry;
						//Defines the selected item (if any)
						int selectedItemIndex = -1;

						// A missing flwUpTypeName or flwUpTypeId throws to the outer catch before
						// any adapter is set.
						for (int i = 0; i < jsonFlwUpTypes.length(); i++ ) {
							//Run through each follow-up type entry
							flwUpTypeEntry  = jsonFlwUpTypes.getJSONObject(i);
							
							typeNames.add(flwUpTypeEntry.getString("flwUpTypeName"));
							flwUpTypeIds.add(flwUpTypeEntry.getString("flwUpTypeId"));
							
							//Finds the selectedItemIndex
							if (flwUpTypeId.equals(flwUpTypeEntry.getString("flwUpTypeId"))) {
								selectedItemIndex = i;
							}
							
						}

						String[] typeNamesArray = typeNames.toArray(new String[typeNames.size()]);

						// The checked-item row layout draws the check mark for the row set by
						// setItemChecked.
						ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.simple_list_item_checked, typeNamesArray);
						ticketFlwUpTypeSelectListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						ticketFlwUpTypeSelectListview.setAdapter(arrayAdapter);
				
						if (selectedItemIndex > -1) {
							ticketFlwUpTypeSelectListview.setItemChecked(selectedItemIndex, true);
							ticketFlwUpTypeSelectListview.setSelection(selectedItemIndex);
						}
						
						ticketFlwUpTypeSelectListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						    @Override
						    public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
								// Only the id is returned; the caller gets no name for the chosen
								// type.
								intent.putExtra("flwUpTypeNewId", flwUpTypeIds.get(position));
						    	setResult(RESULT_OK, intent);
						    	finish();
								overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
						    }
						});
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public void onBackPressed() {
		//Defines the return for this activity
		setResult(RESULT_CANCELED, intent);
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CANCELED.
		super.onBackPressed();
        overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);	
     }

}
