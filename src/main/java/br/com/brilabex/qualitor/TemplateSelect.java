/*
 * Android screen that lists ticket templates and hands the chosen template's id and name back to
 * the screen that launched it. It uses the application's cached template array if that is
 * non-empty; otherwise it starts a background loader and shows a progress dialog. The loader
 * reports through the success, failure or cancel callbacks, and each of them clears the loader
 * reference and closes the dialog. LoadTemplates fills the list and checks the template whose id
 * came in the launching intent. Tapping a row, or selecting a row other than that one, puts both
 * values on the intent and finishes.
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.threads.ILoadTicketTemplatesCaller;
import br.com.brilabex.qualitor.threads.LoadTicketTemplatesThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateSelect extends Activity implements ILoadTicketTemplatesCaller {

	private static final String TAG = "TemplateSelectActivity";

	private LoadTicketTemplatesThread mLoadTicketTemplatesThread = null;

	Globals appDelegate = null;
	private Intent intent = null;
	private ProgressDialog	progressDialog = null;
	/**
	 * Filled side by side with templateNames, so each index in both lists equals the row position
	 * in the ListView.
	 */
	private ArrayList<String> templateIds = new ArrayList<String>();
	private ArrayList<String> templateNames = new ArrayList<String>();
	
	private LinearLayout templateSelectBackButton;
	private TextView templateSelectTitleBar;
	private TextView templateSelectTitle;
	private ListView templateSelectListview; 
	
	private String selectedTemplateId = "";
	/**
	 * Stays -1 when no template id matches; otherwise holds the row index of the template passed
	 * in by the caller.
	 */
	int previousSelected = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate");
		setContentView(R.layout.template_select);
		intent = getIntent();
		// Without this extra, selectedTemplateId keeps its default and previousSelected is
		// normally left at -1.
		if (intent.hasExtra("templateId")) selectedTemplateId = intent.getStringExtra("templateId");
		
		appDelegate = (Globals)getApplicationContext();
		
		templateSelectBackButton = (LinearLayout)findViewById(R.id.template_select_back_button);
		templateSelectBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
		templateSelectTitleBar = (TextView)findViewById(R.id.template_select_title_bar);
		templateSelectTitleBar.setText(appDelegate.GetLanguageItem("SelectTemplateTitleLabel", "Template selection"));
		
		templateSelectTitle = (TextView)findViewById(R.id.template_select_title);
		templateSelectTitle.setText(appDelegate.GetLanguageItem("SelectFlwUpTypeLabel", "TYPE SELECTION"));

		templateSelectListview = (ListView)findViewById(R.id.template_select_listview);
		templateSelectListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The launching intent is reused as the result, so its incoming templateId extra is
			// overwritten with the chosen one.
			intent.putExtra("templateId",templateIds.get(position));
			intent.putExtra("templateName",templateNames.get(position));
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);
		}
	    });
		templateSelectListview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the preselected template (LoadTemplates) is no choice
				if (position != previousSelected) {
					intent.putExtra("templateId",templateIds.get(position));
					intent.putExtra("templateName",templateNames.get(position));
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});		
		templateIds.clear();
		
		JSONArray jsonTemplates = appDelegate.getTicketTemplates();
		
		// A null or empty cache falls back to a network load; the null check on the thread
		// prevents starting a second loader.
		if (jsonTemplates!=null && jsonTemplates.length()!=0) LoadTemplates(jsonTemplates);
		else if (mLoadTicketTemplatesThread == null) {
			OpenProgressDialog(appDelegate.GetLanguageItem("LoadingLabel", "Loading data..."));
			mLoadTicketTemplatesThread = new LoadTicketTemplatesThread();
			mLoadTicketTemplatesThread.loadTicketTemplates(this);
		}
   	}
	private void LoadTemplates(JSONArray jsonTemplateArray) {
		templateIds.clear();
		try {
			// An exception on any entry ends the loop, and the rows parsed before it are still
			// shown.
			for (int x=0;x<jsonTemplateArray.length();x++) {
				JSONObject jsonObject = jsonTemplateArray.getJSONObject(x);
				templateNames.add(jsonObject.getString("templateName"));
				String templateId = jsonObject.getString("templateId");
				templateIds.add(templateId);
				// Example: selectedTemplateId "7" with entries whose ids are "3" then "7" sets
				// previousSelected to 1.
				if (templateId.equals(selectedTemplateId)) previousSelected = x;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		String[] strItems = templateNames.toArray(new String[templateNames.size()]);
		ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(TemplateSelect.this, R.layout.simple_list_item_checked, strItems);
		templateSelectListview.setAdapter(modelAdapter);
		// Marks the preselected row as checked and scrolls it into view.
		if (previousSelected>=0) {
			templateSelectListview.setItemChecked(previousSelected, true);
			templateSelectListview.setSelection(previousSelected);
		}
	}
   
	private void OpenProgressDialog(String Message) {
		// The reference is kept so CloseProgressDialog can dismiss it when the loader reports
		// back.
		progressDialog = ProgressDialog.show(this, "", Message);
	}
	
   
	public void CloseProgressDialog() {
		try {
			// Dismiss errors are ignored, and the field is cleared in finally, so a second call
			// does nothing.
			if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
		} catch (Exception e) {
		} finally {
			progressDialog = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void showError(String message) {
	  AlertDialog alertDialog;
	  alertDialog = new AlertDialog.Builder(this).create();
	  alertDialog.setMessage(message);
	  // The button only closes the dialog; the screen stays open with whatever was loaded.
	  alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
		}
	  });
	  alertDialog.show();
	}
	@Override
	public void onBackPressed() {
	   super.onBackPressed();
	   overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);
	}	
/* ILoadTicketTemplatesCaller implementation */
	
	@Override
	public Context getContext() {
		// The loader receives the application context rather than this activity.
		return getApplicationContext();
	}
	
	@Override
	public void loadTicketTemplatesOK(JSONArray jsonTemplateArray) {

		// Clearing the reference lets the null check in onCreate start a new load later.
		mLoadTicketTemplatesThread = null;
		LoadTemplates(jsonTemplateArray);
		CloseProgressDialog();

	}
	
	@Override
	public void loadTicketTemplatesNOK(String errorMessage) {
		mLoadTicketTemplatesThread = null;
		CloseProgressDialog();
		// An empty message closes the progress dialog without showing an error.
		if (!"".equals(errorMessage)) showError(errorMessage);
	}
	@Override
	public void loadTicketTemplatesCanceled() {
		// On cancel, the list is left as it was, which is empty when the loader supplied the
		// templates.
		mLoadTicketTemplatesThread = null;
		CloseProgressDialog();
	}
}
