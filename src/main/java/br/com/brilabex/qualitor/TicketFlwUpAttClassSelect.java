/*
 * Lists the attachment classifications held in the shared Globals.attClass JSON array so the user
 * can pick one, and returns that classification's id and name. onCreate sets the two titles and
 * wires the cancel button. It then turns each array entry into a name shown in the list and an id
 * kept in a parallel list at the same index. A tap adds newAttClassId and newAttClassName to the
 * launching intent and returns RESULT_OK, while cancel and back return RESULT_CANCELED. The
 * choices come only from the static field, not from the intent.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class TicketFlwUpAttClassSelect extends Activity {
	private static final String TAG = "TicketFlwUpAttClassSelectActivity";
	private Globals appDelegate = null;

	private TextView ticketFlwUpAttClassSelectTitle;
	private TextView ticketFlwUpAttClassSelectTitleBar;
	private ListView ticketFlwUpAttClassSelectListview;
	private Button cancelButton;
	
	private JSONArray jsonAttClass = null;
	
	/**
	 * Parallel to attClassNames: entry i of both lists comes from the same JSON object, which is
	 * what lets a clicked position map back to an id.
	 */
	private ArrayList<String> attClassIds = new ArrayList<String>();//Array containing the attachment class IDs
	
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_flwup_attclass_select);
		appDelegate = (Globals)getApplicationContext();
		
		cancelButton = (Button)findViewById(R.id.ticket_flwup_attclass_select_cancel_button);
		ticketFlwUpAttClassSelectTitle = (TextView) findViewById(R.id.ticket_flwup_attclass_select_title);
		ticketFlwUpAttClassSelectTitleBar = (TextView) findViewById(R.id.ticket_flwup_attclass_select_title_bar);
		ticketFlwUpAttClassSelectListview = (ListView)findViewById(R.id.ticket_flwup_attclass_select_listview);

		// Both labels are looked up through Globals.GetLanguageItem with a key and a default text.
		ticketFlwUpAttClassSelectTitle.setText(Globals.GetLanguageItem("SelectClassLabel", "CLASSIFICATION SELECTION"));
		ticketFlwUpAttClassSelectTitleBar.setText(Globals.GetLanguageItem("SelectClassTitleLabel", "Classification"));
		
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Defines the return for this activity
				setResult(RESULT_CANCELED, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});

        // Assigned before the data load, so the result intent exists even when loading fails; the
        // cancel listener reads it only when clicked.
        intent = this.getIntent();
        
		try {
    		//Gets attachment class data via globals
	        jsonAttClass = Globals.attClass;
			
	        // When Globals.attClass is null, no adapter or click listener is set, and the screen
	        // shows an empty list that only cancel or back can close.
	        if (jsonAttClass!=null) {
		        //clears the Id array
	            attClassIds.clear();
	            //Creates an array that will keep all attachment class names
	            final ArrayList<String> attClassNames = new ArrayList<String>();
	            
	    		for (int i = 0; i < jsonAttClass.length(); i++ ) {
	    			//Run through each attachment class entry
	    			JSONObject attClassEntry  = jsonAttClass.getJSONObject(i);
	    			// getString throws JSONException when a key is missing; the adapter is only
	    			// set after the whole loop, so one bad entry leaves the list empty.
	    			attClassNames.add(attClassEntry.getString("attClassName"));
	    			attClassIds.add(attClassEntry.getString("attClassId"));
	    		}
	    		
				String[] attClassNamesArray = attClassNames.toArray(new String[attClassNames.size()]);
				
				ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.simple_list_item_1, attClassNamesArray);
				ticketFlwUpAttClassSelectListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				ticketFlwUpAttClassSelectListview.setAdapter(arrayAdapter);
				
				ticketFlwUpAttClassSelectListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    @Override
				    public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
						// With entries {attClassId "3", attClassName "A"} then {attClassId "8",
						// attClassName "B"}, a tap on row 1 returns id 8 and name B.
						intent.putExtra("newAttClassId", attClassIds.get(position));
						intent.putExtra("newAttClassName", attClassNames.get(position));
				    	setResult(RESULT_OK, intent);
				    	finish();
						overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
				    }
				});
	        }    		
		} catch (JSONException e) {
			// Parse failures are only printed, and the activity stays open with whatever was set
			// before the exception.
			e.printStackTrace();
		} 
	}
	
	@Override
	public void onBackPressed() {
		//Defines the return for this activity
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
        overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);	
     }

}
