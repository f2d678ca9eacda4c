/*
 * Shows the user's companies in a list and returns the one picked to the activity that started it.
 * onCreate reads the current company id, user name and url from the launching intent, wires the
 * list listeners, opens a progress dialog and starts LoadCompaniesThread with this activity as its
 * callback. The thread reports through loadCompaniesOK, loadCompaniesNOK or loadCompaniesCanceled,
 * and each of these closes the dialog. On success LoadCompanies fills parallel id and name lists
 * indexed by row position, and picking a row other than the current company sets RESULT_OK with
 * that company's id and name and finishes.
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

import br.com.brilabex.qualitor.helpers.ChangeCompanyItemAdapter;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.threads.ILoadCompaniesCaller;
import br.com.brilabex.qualitor.threads.LoadCompaniesThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeCompany extends Activity implements ILoadCompaniesCaller {

	private static final String TAG = "ChangeCompanyActivity";
	private LoadCompaniesThread mLoadCompaniesTask = null;
	Globals appDelegate = null;
	private ProgressDialog progressDialog = null;
	private LinearLayout changeCompanyBackButton;
	private TextView changeCompanyTitle;
	private ListView changeCompanyListview;
	private Intent intent;
	
	/**
	 * Company ids, kept parallel to companyNames so that a row's position gives both its id and
	 * its name.
	 */
	private ArrayList<String> companiesArray = new ArrayList<String>();
	private ArrayList<String> companyNames = new ArrayList<String>();
	private String userName = "";
	private String url = "";
	private String selectedCompanyId = "";
	
	/**
	 * Row index of the company whose id matched the incoming companyId, or -1 when none matched or
	 * the list has not loaded yet.
	 */
	int previousSelected = -1;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.change_company);
        
        // The launching intent is reused as the result intent, so the extras it brought in, such
        // as userName and url, go back to the caller along with the new companyId and companyName.
        intent = getIntent();
        
		if (intent.hasExtra("companyId")) {
        	selectedCompanyId = intent.getStringExtra("companyId");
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
        
        changeCompanyBackButton = (LinearLayout) findViewById(R.id.change_company_back_button);
        changeCompanyBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(
						R.anim.swipe_left_to_right_in,
						R.anim.swipe_left_to_right_out);
			}
		});
        
        changeCompanyTitle = (TextView) findViewById(R.id.change_company_title);
        changeCompanyTitle.setText(Globals.GetLanguageItem("CompaniesTitleLabel", "COMPANIES"));
				
        changeCompanyListview = (ListView) findViewById(R.id.change_company_listview);
        changeCompanyListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
        		// Picking the row that is already current does nothing and the screen stays open;
        		// for example, with previousSelected at 2, tapping row 2 keeps the list, while
        		// tapping row 0 returns the company at index 0.
        		if (position != previousSelected) {
        			
	        		intent.putExtra("companyId", companiesArray.get(position));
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
        changeCompanyListview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
        		if (position != previousSelected) {
        			
	        		intent.putExtra("companyId", companiesArray.get(position));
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
		
        companiesArray.clear();
        
        mLoadCompaniesTask = new LoadCompaniesThread();
		
		try {
			// This activity is passed as the ILoadCompaniesCaller that receives the outcome.
			mLoadCompaniesTask.loadCompanies(ChangeCompany.this, userName, url);
		} catch (JSONException e) {
			e.printStackTrace();
			CloseProgressDialog();
		}
        
    }
    
    private void LoadCompanies(JSONArray companies) throws JSONException {
    	JSONObject jobj;
    	
    	companiesArray.clear();
    	
    	// Each element needs string keys companyName and companyId; a missing key throws out to
    	// loadCompaniesOK, which shows the server error, and rows added before that point stay in
    	// the lists.
    	for (int i = 0; i < companies.length(); i++) {
    		jobj = companies.getJSONObject(i);
    		
    		companyNames.add(jobj.getString("companyName"));
    		
    		String companyId = jobj.getString("companyId");
    		companiesArray.add(companyId);
    		
    		// If several ids match, the last matching index is kept.
    		if (companyId.equals(selectedCompanyId)) {
    			previousSelected = i;
    		}
    	}
    
    	ChangeCompanyItemAdapter companyAdapter = new ChangeCompanyItemAdapter(getApplicationContext(), companyNames);
    	changeCompanyListview.setAdapter(companyAdapter);
    	
    	// Marks the current company as checked and scrolls to it; this is skipped when no id
    	// matched.
    	if (previousSelected >= 0) {
    		changeCompanyListview.setItemChecked(previousSelected, true);
    		changeCompanyListview.setSelection(previousSelected);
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
	public void loadCompaniesOK(JSONArray companies) {
		
		try {
			LoadCompanies(companies);
		} catch (JSONException e) {
			e.printStackTrace();
			showError(Globals.GetLanguageItem("ServerErrorLabel", "Could not connect to the server"));
		}
		
		CloseProgressDialog();
	}

	public void loadCompaniesNOK(String message) {
		
		// Close progress dialog box
		CloseProgressDialog();
		
		// An empty message closes the dialog with no alert.
		if (!"".equals(message)) {
			showError(message);
		}
		
	}

	public void loadCompaniesCanceled() {
		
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
