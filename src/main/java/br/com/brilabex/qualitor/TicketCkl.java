/*
 * Shows the checklists attached to the first ticket of a loaded record and opens the chosen one
 * for filling. onCreate finds the record in Globals.loadedRecords by the itemCode extra and lists
 * the names from its ckList array. Typing a search and pressing search or send starts
 * LoadCheckListsThread, whose callbacks replace the list with the returned checklists. Tapping a
 * row starts TicketCklFill with request code 1, and when that returns RESULT_OK this activity also
 * finishes with RESULT_OK, passing the success on to its own caller.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.threads.ILoadCheckListsCaller;
import br.com.brilabex.qualitor.threads.LoadCheckListsThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketCkl extends Activity  implements ILoadCheckListsCaller {

	private static final String TAG = "TicketCklActivity";
	/**
	 * Set only while a search is running; SearchCheckList returns early while it is set, and each
	 * of the three thread callbacks clears it, so one search runs at a time.
	 */
	private LoadCheckListsThread mLoadCheckListsThread = null;
	Globals appDelegate = null;

	private TextView ticketCklTitleBar;
	private Button cancelButton;
	private EditText ticketCklFilter;
	private ListView ticketCklListview;
	private TextView ticketCklResultsSectionLabel;

	private Intent intent;
	private JSONObject jsonItem = null;
	private JSONObject jsonTicket = null;
	private String itemCode = "";
	private String ticketId = ""; 

	private android.app.ProgressDialog progressDialog = null;

	/**
	 * Ids kept in the same order as the names given to the list adapter, so ListView position i
	 * maps to checkListIds.get(i); LoadCheckLists rebuilds both together.
	 */
	private ArrayList<String> checkListIds = new ArrayList<String>();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		setContentView(R.layout.ticket_ckl);
		appDelegate = (Globals) this.getApplicationContext();

		intent = getIntent();
		cancelButton = (Button) findViewById(R.id.ticket_ckl_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {							
	        public void onClick (View v) {
	        	// Returns the intent that started this activity, so the caller gets its own extras
	        	// back.
	        	setResult(RESULT_CANCELED,intent);
	  			finish();
				overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	        }
	    });  
		
		ticketCklTitleBar = (TextView) findViewById(R.id.ticket_ckl_title_bar);
		ticketCklTitleBar.setText(Globals.GetLanguageItem("5009", "CHECK-LIST"));
		
		ticketCklResultsSectionLabel = (TextView) findViewById(R.id.ticket_ckl_results_sectionLabel);
		ticketCklResultsSectionLabel.setText(Globals.GetLanguageItem("SelectCheckListSectionLabel", "CHECK-LIST SELECTION"));
		
		ticketCklListview = (ListView) findViewById(R.id.ticket_ckl_listview);
		ticketCklListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				// position indexes checkListIds, which holds the ids in the same order as the
				// adapter's names.
				OpenCheckList(checkListIds.get(position));
				
			}
		});		
		ticketCklListview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {	

		    @Override
		       public void onItemSelected(AdapterView<?> adapter, View v, int position, long id){
		    	OpenCheckList(checkListIds.get(position));
		    } 

		    @Override
		    public void onNothingSelected(AdapterView<?> adapter){

		    }

		});		
        
        ticketCklFilter = (EditText) findViewById(R.id.ticket_ckl_filter);
        ticketCklFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override	     
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Only search and send actions start a search; returning false for other actions
	            // lets the editor handle them as usual.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND) { 
	            	SearchCheckList();
	                return true;
	            }
	            return false;
	        }            
	    });     
		ticketCklFilter.setHint(Globals.GetLanguageItem("TransferTextSearchLabel", "TYPE SEARCH TEXT"));

		
		itemCode = intent.getStringExtra("itemCode");
		

		// Linear scan for the first record whose itemCode matches; if none matches, jsonItem stays
		// null and the list stays empty. A record without an "itemCode" key throws and ends the
		// lookup in the catch below.
		try {
			for (int i = 0; i < Globals.loadedRecords.length(); i++) {
				if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode))
				{
					jsonItem = Globals.loadedRecords.getJSONObject(i);
					break;
				}
			}
			
			if (jsonItem != null && jsonItem.has("ticket")){
				// Only the first entry of the record's "ticket" array is used.
				jsonTicket = jsonItem.getJSONArray("ticket").getJSONObject(0);
			}			
			
			if (jsonTicket != null)
			{
				ticketId = jsonTicket.getString("ticketId");
				
				// An absent or empty ckList leaves the list without an adapter, so no "No records
				// found" alert appears here, unlike an empty search result.
				if (jsonTicket.has("ckList") && jsonTicket.getJSONArray("ckList").length() > 0){
					LoadCheckLists(jsonTicket.getJSONArray("ckList"));
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult requestCode=" + requestCode + "resultCode=" + resultCode);
		
		// Request code 1 is the one used by OpenCheckList; a successful fill closes this screen
		// too.
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);			
		}
	}	
	
	private void OpenCheckList(String cklId) 
	{
		Intent CKL = new Intent(this, TicketCklFill.class);
		CKL.putExtra("itemCode", itemCode);
		CKL.putExtra("ticketId", ticketId);
		CKL.putExtra("cklId", cklId);
		// The answer comes back in onActivityResult under request code 1.
		startActivityForResult(CKL, 1);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);	
	}	
	
	private void OpenProgressDialog(String message)
	{
		// show returns a dialog that is already displayed; the field keeps it so
		// CloseProgressDialog can dismiss it.
		progressDialog = android.app.ProgressDialog.show(TicketCkl.this, "", message);	
	}
	
	public void CloseProgressDialog()
	{
		// Any failure while dismissing is ignored, and the finally block resets the field, so the
		// next OpenProgressDialog starts from null.
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch (Exception ex) {} 
		finally
		{
	  		progressDialog = null;
		}
	}	
	
	public void showError(String Message)
	{
		AlertDialog alert = new AlertDialog.Builder(TicketCkl.this).create();  
		alert.setMessage(Message);
	    // The listener does nothing; pressing the button just closes the dialog.
	    alert.setButton("OK",  
				new DialogInterface.OnClickListener() {  
			        public void onClick(DialogInterface dialog, int which) {  
			     
			    }  
		});    
	 
		alert.show();
	}
	
	private void SearchCheckList()
	{
		// Ignores the request while an earlier search is still pending.
		if (mLoadCheckListsThread != null)
			return;		
		
		// An empty filter starts nothing and opens no dialog.
		if (ticketCklFilter.getText().length() > 0)
		{
			OpenProgressDialog(Globals.GetLanguageItem("LoadingLabel", "Loading data..."));

			mLoadCheckListsThread = new LoadCheckListsThread();
			// The filter text is sent as typed; the answer comes back through this object's
			// ILoadCheckListsCaller methods.
			mLoadCheckListsThread.loadCheckLists(this, ticketCklFilter.getText().toString(),"-1");
			

		}		
	}	
	
	private void LoadCheckLists(JSONArray ckLists)
	{
		// Cleared before refilling so the ids stay in step with the names of the new adapter.
		checkListIds.clear();
		
		ArrayList<String> aList = new ArrayList<String>();   		

		try {

			JSONObject checkList;
			// Each entry must have ckListName and ckListId; a missing key throws, and the catch
			// leaves the previous adapter in place.
			for (int i = 0; i < ckLists.length(); i++) 
			{
				checkList = ckLists.getJSONObject(i);
				aList.add(checkList.getString("ckListName"));
				checkListIds.add(checkList.getString("ckListId"));
			}
			
			String[] aListArray = aList.toArray(new String[aList.size()]);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
	        		R.layout.simple_list_item_1, aListArray);
	        ticketCklListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        ticketCklListview.setAdapter(adapter);	        
	        // Only a search can reach this with zero entries, since onCreate calls LoadCheckLists
	        // just for non-empty arrays.
	        if (ckLists.length() == 0)
				showError(Globals.GetLanguageItem("NoRecordsFoundLabel", "No records found"));        
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadCheckListsOK(JSONArray ckLists) 
	{
		// Clearing the reference first lets the next search start.
		mLoadCheckListsThread = null;
		LoadCheckLists(ckLists);
		CloseProgressDialog();

	}

	@Override
	public void loadCheckListsNOK(String errorMessage) 
	{
		mLoadCheckListsThread = null;
		CloseProgressDialog();
		
		if (errorMessage != "")
			showError(errorMessage);
		
	}

	@Override
	public void loadCheckListsCanceled() 
	{
		mLoadCheckListsThread = null;
		CloseProgressDialog();		
	}

	@Override
	public Context getContext() 
	{
		// Returns the application context, not this activity.
		return getApplicationContext();	
	}	
	
	  @Override
	  public void onBackPressed() {

		super.onBackPressed();
		setResult(RESULT_CANCELED,intent);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	  }	
	
}
