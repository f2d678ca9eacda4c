/*
 * Shows the options of one additional-information field of a ticket and returns the chosen option
 * ids to the calling activity. onCreate finds the record in Globals.loadedRecords by itemCode,
 * takes its first ticket and the addInf entry with the given addInfId, then fills a list from that
 * entry's addInfOpt array while recording each option's id at the same index. In single mode a tap
 * returns at once; in multiple mode the user checks rows and OK returns them. Results go back
 * under newValues with RESULT_OK; Cancel and Back return RESULT_CANCELED.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import org.json.JSONException;
import org.json.JSONObject;

public class TicketAddInfSelect extends Activity {
	
	private static final String TAG = "TicketAddInfSelectActivity";
	private Globals appDelegate = null;
	private JSONObject jsonItem = null;
	private JSONObject jsonTicket = null;
	private JSONObject jsonAddInf = null;
	private JSONArray jsonAddInfOpt = null;
	/**
	 * Option ids in adapter order: index i holds the id of the row at list position i, which both
	 * result paths rely on.
	 */
	private ArrayList<String> addInfOptIds = new ArrayList<String>();
	/**
	 * True only when the entry's nValues equals 1; it selects the checked-row layout, multiple
	 * choice mode and the OK-button result path.
	 */
	private boolean isMultiple = false;
	private Button okButton;
	private Button cancelButton;
	private TextView ticketAddInfSelectTitleBar;
	private TextView ticketAddInfSelectTitle;
	private ListView ticketAddInfSelectListview;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.ticket_add_inf_select);
		appDelegate = (Globals) getApplicationContext();
		
		okButton = (Button) findViewById(R.id.ticket_addinf_select_ok_button);
		cancelButton = (Button) findViewById(R.id.ticket_addinf_select_cancel_button);
		ticketAddInfSelectTitleBar = (TextView) findViewById(R.id.ticket_addinf_select_title_bar);
		ticketAddInfSelectTitle = (TextView) findViewById(R.id.ticket_addinf_select_title);
		ticketAddInfSelectListview = (ListView) findViewById(R.id.ticket_addinf_select_listview);
		
		okButton.setText(Globals.GetLanguageItem("OkButtonLabel", "OK"));
		
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> newValues = new ArrayList<String>();
				// In single mode this branch is skipped and OK returns an empty list, because a
				// single choice is returned by the item click listener instead.
				if (isMultiple) {
					// The sparse array can keep positions whose value is false after a row is
					// unchecked, so each entry is tested before its id is added. For example, with
					// option ids 10, 20 and 30, checking the first and third rows then pressing OK
					// returns [10, 30].
					SparseBooleanArray checked = ticketAddInfSelectListview.getCheckedItemPositions();
					int len = checked.size();
					for (int i = 0; i < len; i++) {
						int position = checked.keyAt(i);
						if (checked.get(position)) {
							newValues.add(addInfOptIds.get(position));
						}
					}
				}
				// putExtra writes into the launching intent, which is then handed back as the
				// result data.
				intent.putExtra("newValues", newValues);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
		intent = getIntent();
		String itemCode = intent.getStringExtra("itemCode");
		String addInfId = intent.getStringExtra("addInfId");
		
		try {
			
			// Procura o ticket
			for (int i=0; i<Globals.loadedRecords.length(); i++) {
				// The per-record try lets a record without an itemCode be skipped instead of
				// ending the search; the first match wins.
				try {
					if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
						jsonItem = Globals.loadedRecords.getJSONObject(i);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (jsonItem != null) {
				if (jsonItem.has("ticket")) {
					try {
						// Only the first ticket of the item's ticket array is used; an empty array
						// leaves jsonTicket null and the list stays empty.
						jsonTicket = jsonItem.getJSONArray("ticket").getJSONObject(0);
					} catch (JSONException e) {
						jsonTicket = null;
						e.printStackTrace();
					}
				}
				if (jsonTicket != null) {
					// getString throws JSONException when ticketId or a later required key is
					// missing, jumping to the outer catch and leaving the list unfilled.
					ticketAddInfSelectTitleBar.setText(jsonTicket.getString("ticketId"));
					
					int addInfSize = jsonTicket.getJSONArray("addInf").length();
					for (int i=0; i<addInfSize; i++) {
						if (jsonTicket.getJSONArray("addInf").getJSONObject(i).getString("addInfId").equals(addInfId)) {
							jsonAddInf = jsonTicket.getJSONArray("addInf").getJSONObject(i);
							break;
						}						
					}
					
					if (jsonAddInf != null) {
						if (jsonAddInf.has("nValues")) {
							// A missing nValues key keeps single mode; getInt also accepts a
							// numeric string such as "1".
							if (jsonAddInf.getInt("nValues") == 1) {
								isMultiple = true;
							}
						}
						ticketAddInfSelectTitle.setText(jsonAddInf.getString("addInfName"));
						if (jsonAddInf.has("addInfOpt")) {
							jsonAddInfOpt = jsonAddInf.getJSONArray("addInfOpt");
							// Cleared before refilling so the ids stay aligned with the options
							// array built in the same loop.
							addInfOptIds.clear();
							ArrayList<String> options = new ArrayList<String>();
							for (int i=0; i<jsonAddInfOpt.length(); i++) {
								JSONObject jsonObject = jsonAddInfOpt.getJSONObject(i);
								options.add(jsonObject.getString("addInfOptName"));
								addInfOptIds.add(jsonObject.getString("addInfOptId"));
							}
							
							String[] optionsArray = options.toArray(new String[options.size()]);
							
							ArrayAdapter<String> adapter;
							if (isMultiple) {
								adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_checked, optionsArray);
								ticketAddInfSelectListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
							} else {
								adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, optionsArray);
								ticketAddInfSelectListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
							}
							
						    ticketAddInfSelectListview.setAdapter(adapter);
						    
						    // The item click listener is attached only in single mode; in multiple
						    // mode taps just toggle checks and OK collects them.
						    if (!isMultiple) {
						    	ticketAddInfSelectListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						    		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						    			ArrayList<String> newValues = new ArrayList<String>();
						    			// position indexes addInfOptIds directly, so the returned
						    			// list holds exactly the tapped option's id.
						    			newValues.add(addInfOptIds.get(position));
										intent.putExtra("newValues", newValues);
										setResult(RESULT_OK, intent);
										finish();
										overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
						    		}
						    	});
						    }
						}
					}
				}		
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity so the caller
		// receives RESULT_CANCELED.
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}

}
