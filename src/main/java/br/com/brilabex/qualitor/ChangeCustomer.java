/*
 * Shows the user's customers in a list and returns the one picked, together with that customer's
 * company, to the activity that started it. onCreate reads the current customer id, user name and
 * url from the launching intent, wires the list listeners, opens a progress dialog and starts
 * LoadCustomersThread with this activity as its callback. The thread reports through
 * loadCustomersOK, loadCustomersNOK or loadCustomersCanceled, and each of these closes the dialog.
 * On success LoadCustomers fills four parallel lists indexed by row position, and picking a row
 * other than the current customer returns that row's four values with RESULT_OK.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.ChangeCustomerItemAdapter;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.threads.ILoadCustomersCaller;
import br.com.brilabex.qualitor.threads.LoadCustomersThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeCustomer extends Activity implements ILoadCustomersCaller {

	private static final String TAG = "ChangeCustomerActivity";
	private LoadCustomersThread mLoadCustomersTask = null;
	Globals appDelegate = null;
	private ProgressDialog progressDialog = null;
	private LinearLayout changeCustomerBackButton;
	private TextView changeCustomerTitle;
	private ListView changeCustomerListview;
	private Intent intent;
	
	/**
	 * Customer ids; this list and the three below hold one entry per row at the same index:
	 * customer id, customer name, company id and company name.
	 */
	private ArrayList<String> customersArray = new ArrayList<String>();
	private ArrayList<String> customerNames = new ArrayList<String>();
	private ArrayList<String> companyIds = new ArrayList<String>();
	private ArrayList<String> companyNames = new ArrayList<String>();
	private String userName = "";
	private String url = "";
	private String selectedCustomerId = "";
	/**
	 * Row index of the customer whose id matched the incoming customerId, or -1 when none matched
	 * or the list has not loaded yet.
	 */
	int previousSelected = -1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.change_customer);
        
        // The launching intent is reused as the result intent, so its incoming extras go back to
        // the caller along with the four new values.
        intent = getIntent();
        
        if (intent.hasExtra("customerId")) {
        	selectedCustomerId = intent.getStringExtra("customerId");
        }
        
        if (intent.hasExtra("userName")) {
        	userName = intent.getStringExtra("userName");
        }
        else {
        	// With no userName extra, the login name held on Globals is used.
        	userName = Globals.globalLoginName;
        }
        
        if (intent.hasExtra("url")) {
        	url = intent.getStringExtra("url");
        }
        
        appDelegate = ((Globals)getApplicationContext());
        
        changeCustomerBackButton = (LinearLayout) findViewById(R.id.change_customer_back_button);
        changeCustomerBackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
				overridePendingTransition(
						R.anim.swipe_left_to_right_in,
						R.anim.swipe_left_to_right_out);
			}
		});
        
        changeCustomerTitle = (TextView) findViewById(R.id.change_customer_title);
        changeCustomerTitle.setText(Globals.GetLanguageItem("CustomersTitleLabel", "CUSTOMERS"));
        
        changeCustomerListview = (ListView) findViewById(R.id.change_customer_listview);
        changeCustomerListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
        		// Picking the current customer's row does nothing; any other row returns its
        		// customer and also the company it belongs to, so the caller can update both from
        		// one pick.
        		if (position != previousSelected) {
        			
	        		intent.putExtra("customerId", customersArray.get(position));
	        		intent.putExtra("customerName", customerNames.get(position));
	        		intent.putExtra("companyId", companyIds.get(position));
	        		intent.putExtra("companyName", companyNames.get(position));
	        		
	        		setResult(RESULT_OK, intent);
	        		finish();
	                overridePendingTransition(R.anim.swipe_left_to_right_fast_in,
	                		R.anim.swipe_left_to_right_fast_out);
        		}
			}
        });
        
        // A selection event, such as focus moved by keys, returns a result in the same way as a
        // click.
        changeCustomerListview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
        		if (position != previousSelected) {
        			
	        		intent.putExtra("customerId", customersArray.get(position));
	        		intent.putExtra("customerName", customerNames.get(position));
	        		intent.putExtra("companyId", companyIds.get(position));
	        		intent.putExtra("companyName", companyNames.get(position));
	        		
	        		setResult(RESULT_OK, intent);
	        		finish();
	                overridePendingTransition(R.anim.swipe_left_to_right_fast_in,
	                		R.anim.swipe_left_to_right_fast_out);
        		}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });

        // The dialog stays up until a callback closes it, or until a JSONException thrown while
        // starting the load closes it.
        OpenProgressDialog(Globals.GetLanguageItem("LoadingLabel", "Loading data..."));
		
        customersArray.clear();
        
        mLoadCustomersTask = new LoadCustomersThread();
		
		try {
			// This activity is passed as the ILoadCustomersCaller that receives the outcome.
			mLoadCustomersTask.loadCustomers(ChangeCustomer.this, userName, url);
		} catch (JSONException e) {
			e.printStackTrace();
			CloseProgressDialog();
		}
        
    }
    
    private void LoadCustomers(JSONArray customers) throws JSONException {
    	JSONObject jobj;
    	
    	customersArray.clear();
    	
    	// Each element needs string keys customerName, companyId, companyName and customerId; a
    	// missing key throws out to loadCustomersOK, and values read before that point stay in the
    	// lists.
    	for (int i = 0; i < customers.length(); i++) {
    		jobj = customers.getJSONObject(i);
    		
    		customerNames.add(jobj.getString("customerName"));
    		companyIds.add(jobj.getString("companyId"));
    		companyNames.add(jobj.getString("companyName"));
    		
    		String customerId = jobj.getString("customerId");
    		customersArray.add(customerId);
    		
    		// If several ids match, the last matching index is kept.
    		if (customerId.equals(selectedCustomerId))
    			previousSelected = i;
    	}
    
    	ChangeCustomerItemAdapter customerAdapter = new ChangeCustomerItemAdapter(getApplicationContext(), customerNames);
    	changeCustomerListview.setAdapter(customerAdapter);
    	
    	// Marks the current customer as checked and scrolls to it; this is skipped when no id
    	// matched.
    	if (previousSelected >= 0) {
    		changeCustomerListview.setItemChecked(previousSelected, true);
    		changeCustomerListview.setSelection(previousSelected);
    	}
    }
    
    private void OpenProgressDialog(String message) {
		progressDialog = ProgressDialog.show(this, "", message);
	}
    
    /**
     * After the first call the field is null, so later calls skip dismiss; any exception from
     * dismiss is swallowed, and finally still clears the field.
     */
    public void CloseProgressDialog() {	
		try {
			if((progressDialog != null) && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (final Exception e) {
			// Ignore exceptions if any
		} finally {
			progressDialog = null;
		}
	}
    
    /**
     * The OK button only closes the alert; the activity stays open.
     */
    public void showError(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});

		alertDialog.show();
		
	}
    
    public void onBackPressed() {
        super.onBackPressed();
        
        // Replaces the default exit animation with the same fast swipe used when a row is picked.
        overridePendingTransition(R.anim.swipe_left_to_right_fast_in,
        		R.anim.swipe_left_to_right_fast_out);
    }

	/**
	 * The dialog is closed whether parsing succeeds or fails; a parse failure is shown as the
	 * server error message.
	 */
	public void loadCustomersOK(JSONArray customers) {
		
		try {
			LoadCustomers(customers);
		} catch (JSONException e) {
			e.printStackTrace();
			showError(Globals.GetLanguageItem("ServerErrorLabel", "Could not connect to the server"));
		}
		
		CloseProgressDialog();
	}

	public void loadCustomersNOK(String message) {
		
		// Close progress dialog box
		CloseProgressDialog();
		
		// An empty message closes the dialog with no alert.
		if (!"".equals(message)) {
			showError(message);
		}
	}

	public void loadCustomersCanceled() {
		
		// Close progress dialog box
		CloseProgressDialog();
		
	}

	/**
	 * The loader thread gets the application context, not the activity.
	 */
	public Context getContext() {
		return getApplicationContext();
	}
}
