/*
 * Implements a contact search screen whose chosen contact goes back to the calling activity as a
 * result. Typing a query and pressing search, either the keyboard search/send action or the search
 * button, calls SearchContacts. That method starts a LoadContactThread with this activity as the
 * caller and shows a progress dialog. The three ILoadContactCaller callbacks clear
 * mLoadContactTask and close the dialog, so a new search can begin. Tapping or selecting a result
 * row puts its name, contact id and customer id into the launching intent and finishes the
 * activity with RESULT_OK.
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.SearchContactAdapter;
import br.com.brilabex.qualitor.threads.ILoadContactCaller;
import br.com.brilabex.qualitor.threads.LoadContactThread;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchContact extends Activity implements ILoadContactCaller {
	private static final String TAG = "SearchContactActivity";

	private LinearLayout searchContactBackButton;
	private TextView searchContactTitle;
	private TextView searchUserLabel;
	private TextView searchResultsSectionLabel;
	private EditText searchContactTextBox;
	private RelativeLayout searchContactButton;
	private ListView searchContactListview;
	/**
	 * Non-null while a load is pending. SearchContacts uses it to block a second load until a
	 * callback or a failed start clears it.
	 */
	private LoadContactThread mLoadContactTask = null;
	Globals appDelegate = null;
	private ProgressDialog progressDialog = null;
	/**
	 * The launching intent is reused as the result intent, so any extras it arrived with are
	 * returned alongside the search extras.
	 */
	private Intent intent;
	private String filter = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.search_contact);

		intent = getIntent();

		appDelegate = (Globals) this.getApplicationContext();

		searchContactBackButton = (LinearLayout) findViewById(R.id.search_contact_back_button);
		searchContactBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});

		searchContactTitle = (TextView) findViewById(R.id.search_contact_title);
		searchContactTitle.setText(Globals.GetLanguageItem("SearchTitleLabel","CONTACTS"));

		searchUserLabel = (TextView) findViewById(R.id.search_user_label);
		searchUserLabel.setText(Globals.GetLanguageItem("SearchUserLabel","Search users"));

		searchResultsSectionLabel = (TextView) findViewById(R.id.search_results_sectionLabel);
		searchResultsSectionLabel.setText(Globals.GetLanguageItem("SearchResultsSectionLabel","SEARCH RESULTS"));

		searchContactButton = (RelativeLayout) findViewById(R.id.search_contact_button);
		searchContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchContacts();
			}
		});

		searchContactListview = (ListView) findViewById(R.id.search_contact_listview);
		searchContactListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The row tag is read as an Object[] holding the name, the contact id and the
				// customer id. Element 1 must be an Integer or the cast throws.
				intent.putExtra("searchName", ((Object[])view.getTag())[0].toString());
				intent.putExtra("searchContactId", ((Integer)((Object[])view.getTag())[1]));
				intent.putExtra("searchCustomerId", ((Object[])view.getTag())[2].toString());
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);

			}
		});

		// This repeats the click handling, so a keyboard or trackball selection also returns the
		// contact and closes the screen.
		searchContactListview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				intent.putExtra("searchName", ((Object[])view.getTag())[0].toString());
				intent.putExtra("searchContactId", ((Integer)((Object[])view.getTag())[1]));
				intent.putExtra("searchCustomerId", ((Object[])view.getTag())[2].toString());
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// An optional "filter" extra pre-fills the search box. It is also searched straight away
		// by the SearchContacts call at the end of onCreate.
		if (intent.hasExtra("filter")) {
			filter = getIntent().getExtras().getString("filter");
		}

		searchContactTextBox = (EditText) findViewById(R.id.search_contact_textbox);
		searchContactTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND) {
					SearchContacts();
					return true;
				}

				return false;
			}
		});
		searchContactTextBox.setHint(Globals.GetLanguageItem("TransferTextSearchLabel","TYPE SEARCH TEXT"));
		searchContactTextBox.setText(filter);

		// With a pre-filled filter, the cursor goes to the end of the text. With no filter, the
		// box takes focus and the soft keyboard is forced open so the user can type at once.
		if (filter.length() > 0) {
			searchContactTextBox.setSelection(searchContactTextBox.getText().length());
		} else {
			searchContactTextBox.requestFocus();
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		// This only loads data when the box is non-empty. With no "filter" extra the list stays
		// empty until the user runs a search.
		SearchContacts();
	}

	private void OpenProgressDialog(String message) {
		progressDialog = ProgressDialog.show(this, "", message);
	}

	/**
	 * Errors from dismiss are ignored, and the field is reset to null in every case. This lets it
	 * be called repeatedly or when no dialog is open.
	 */
	public void CloseProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception exception) {
		} finally {
			progressDialog = null;
		}
	}

	public void showError(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	private void SearchContacts() {
		// Search requests made while a load is pending are dropped, not queued.
		if (mLoadContactTask != null) return;

		// Empty text starts no load and shows no dialog.
		if (searchContactTextBox.getText().length() > 0) {
			filter = searchContactTextBox.getText().toString();

			OpenProgressDialog(Globals.GetLanguageItem("LoadingLabel","Loading data..."));

			mLoadContactTask = new LoadContactThread();
			try {
				mLoadContactTask.loadContact(this, filter);
			} catch (JSONException e) {
				e.printStackTrace();
				// If loadContact throws, the pending marker and the dialog are cleared here,
				// because no callback is expected for a load that never started.
				mLoadContactTask = null;
				CloseProgressDialog();
			}
		}
	}

	private void LoadContacts(JSONArray jsonArrayOfContacts) throws JSONException {
		SearchContactAdapter adapter = new SearchContactAdapter(this, jsonArrayOfContacts);
		// The adapter is replaced even for an empty array, so earlier results are cleared before
		// the "No records found" alert appears.
		searchContactListview.setAdapter(adapter);

		if (jsonArrayOfContacts.length() == 0) {
			showError(Globals.GetLanguageItem("NoRecordsFoundLabel","No records found"));
		}
	}

	@Override
	public void loadContactOK(JSONArray jsonArrayOfContacts) {
		mLoadContactTask = null;

		try {
			LoadContacts(jsonArrayOfContacts);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		CloseProgressDialog();
	}

	@Override
	public void loadContactNOK(String errorMessage) {
		mLoadContactTask = null;

		CloseProgressDialog();

		if (errorMessage != "") {
			showError(errorMessage);
		}
	}

	@Override
	public void loadContactCanceled() {
		mLoadContactTask = null;
		CloseProgressDialog();
	}

	@Override
	public Context getContext() {
		// The application context is returned, not this activity, so anything built from it cannot
		// show dialogs tied to this screen.
		return this.getApplicationContext();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);
	}
}
