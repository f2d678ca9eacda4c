/*
 * Lets the user search one customer's contacts by text, gather chosen ones into a second
 * "selected" list, and hand their email addresses back to the activity that started it. onCreate
 * wires the views, reads "customerId" and an optional starting "filter" from the launching intent,
 * and runs a first search straight away. SearchContacts starts a LoadCustomerContactsThread and
 * shows a progress dialog; the thread answers through the ILoadCustomerContactsCaller callbacks,
 * which clear the thread field and close the dialog. The chosen contacts live in jsonSelected,
 * which the two lists' handlers change and the OK button reads to build the "to" result.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.KeyboardHelper;
import br.com.brilabex.qualitor.helpers.SearchCustomerContactsAdapter;
import br.com.brilabex.qualitor.threads.ILoadCustomerContactsCaller;
import br.com.brilabex.qualitor.threads.LoadCustomerContactsThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCustomerContacts extends Activity implements ILoadCustomerContactsCaller {
	private static final String TAG = "SearchCustomerContactsActivity";

	private LinearLayout searchContactBackButton;
	private TextView searchContactTitle;
	private TextView searchUserLabel;
	private TextView searchResultsSectionLabel;
	private TextView selectedSectionLabel;
	private EditText searchContactTextBox;
	private RelativeLayout searchContactButton;
	private ListView searchContactListview;
	/**
	 * Non-null only while a search is running; SearchContacts uses it to allow a single load at a
	 * time, and each of the three callbacks sets it back to null.
	 */
	private LoadCustomerContactsThread mLoadCustomerContactsThread = null;
	Globals appDelegate = null;
	private ProgressDialog progressDialog = null;
	private Intent intent;
	private String customerId = "";
	private String filter = "";
	private Button searchCustomerContactsOkButton;
	private ListView selectedListview;
	private SearchCustomerContactsAdapter selectedAdapter;
	/**
	 * Chosen contacts, each a JSONObject parsed from a row tag; two entries count as the same
	 * contact only when both "contactName" and "email" are equal. Removal replaces this array with
	 * a new one, so selectedAdapter must be given the new array through setItems.
	 */
	private JSONArray jsonSelected = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.search_customer_contacts);

		intent = getIntent();

		customerId = intent.getStringExtra("customerId");

		appDelegate = (Globals) this.getApplicationContext();

		searchContactBackButton = (LinearLayout) findViewById(R.id.search_contact_back_button);
		searchContactBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});

		searchCustomerContactsOkButton = (Button) findViewById(R.id.search_customer_contacts_ok_button);
		searchCustomerContactsOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (jsonSelected != null) {
					if (jsonSelected.length() > 0) {
						// Joins the emails with ";", e.g. two contacts a@x and b@y give "a@x;b@y";
						// an entry whose email can't be read is skipped after printing the
						// exception.
						String to = "";
						for (int i = 0; i < jsonSelected.length(); i++) {
							if (!TextUtils.isEmpty(to)) to += ";";
							try {
								to += jsonSelected.getJSONObject(i).getString("email");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (!TextUtils.isEmpty(to)) {
							// Collapses a doubled separator left by an empty email: "a@x", "" and
							// "b@y" build "a@x;;b@y", which becomes "a@x;b@y".
							to = to.replace(";;", ";");
							// The result goes back on the same intent that launched this activity,
							// so its original extras travel with "to".
							intent.putExtra("to", to);
							setResult(RESULT_OK, intent);
							finish();
							overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
						}
					}
				}
			}
		});

		searchContactTitle = (TextView) findViewById(R.id.search_contact_title);
		searchContactTitle.setText(Globals.GetLanguageItem("SearchTitleLabel","CONTACTS"));

		searchUserLabel = (TextView) findViewById(R.id.search_user_label);
		searchUserLabel.setText(Globals.GetLanguageItem("SearchUserLabel","Search users"));

		searchResultsSectionLabel = (TextView) findViewById(R.id.search_results_sectionLabel);
		searchResultsSectionLabel.setText(Globals.GetLanguageItem("SearchResultsSectionLabel","SEARCH RESULTS"));

		selectedSectionLabel = (TextView) findViewById(R.id.selected_sectionLabel);
		selectedSectionLabel.setText(Globals.GetLanguageItem("Selected","Selected"));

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
				try {
					hideKeyboard();

					boolean alreadySelected = false;
					// Each row's tag holds its contact as JSON text, parsed here into a new object
					// that the selected list keeps.
					JSONObject selectedObj = new JSONObject(view.getTag().toString());

					for (int i = 0; i < jsonSelected.length(); i++) {
						if(	jsonSelected.getJSONObject(i).getString("contactName").equals(selectedObj.getString("contactName")) &&
							jsonSelected.getJSONObject(i).getString("email").equals(selectedObj.getString("email"))) {
							alreadySelected = true;
							break;
						}
					}

					// A contact already in the list is not added again, so tapping the same result
					// twice leaves one entry.
					if (!alreadySelected) {
						jsonSelected.put(selectedObj);
						selectedAdapter.setItems(jsonSelected);
						selectedAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Same adding logic as the click handler, run when a result row becomes the selected item.
		searchContactListview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					hideKeyboard();

					boolean alreadySelected = false;
					JSONObject selectedObj = new JSONObject(view.getTag().toString());

					for (int i = 0; i < jsonSelected.length(); i++) {
						if(	jsonSelected.getJSONObject(i).getString("contactName").equals(selectedObj.getString("contactName")) &&
							jsonSelected.getJSONObject(i).getString("email").equals(selectedObj.getString("email"))) {
							alreadySelected = true;
							break;
						}
					}

					if (!alreadySelected) {
						jsonSelected.put(selectedObj);
						selectedAdapter.setItems(jsonSelected);
						selectedAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		selectedListview = (ListView) findViewById(R.id.selected_listview);
		selectedAdapter = new SearchCustomerContactsAdapter(this, jsonSelected);
		selectedListview.setAdapter(selectedAdapter);
		selectedListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Rebuilds the list, keeping every entry whose name or email differs from the
					// tapped row, so all matching duplicates go at once; kept entries are copied
					// by re-parsing their text.
					JSONArray newJsonSelected = new JSONArray();
					JSONObject toBeRemovedObj = new JSONObject(view.getTag().toString());

					for (int i = 0; i < jsonSelected.length(); i++) {
						if( !(jsonSelected.getJSONObject(i).getString("contactName").equals(toBeRemovedObj.getString("contactName")) &&
							  jsonSelected.getJSONObject(i).getString("email").equals(toBeRemovedObj.getString("email")))) {
							newJsonSelected.put(new JSONObject(jsonSelected.getJSONObject(i).toString()));
						}
					}

					// The new array must be passed to the adapter before notifyDataSetChanged, or
					// the list would keep showing the old one.
					jsonSelected = newJsonSelected;
					selectedAdapter.setItems(jsonSelected);
					selectedAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		selectedListview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONArray newJsonSelected = new JSONArray();
					JSONObject toBeRemovedObj = new JSONObject(view.getTag().toString());

					for (int i = 0; i < jsonSelected.length(); i++) {
						if( !(jsonSelected.getJSONObject(i).getString("contactName").equals(toBeRemovedObj.getString("contactName")) &&
							  jsonSelected.getJSONObject(i).getString("email").equals(toBeRemovedObj.getString("email")))) {
							newJsonSelected.put(new JSONObject(jsonSelected.getJSONObject(i).toString()));
						}
					}

					jsonSelected = newJsonSelected;
					selectedAdapter.setItems(jsonSelected);
					selectedAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Optional text to start with; without it filter stays "".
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

		// With a preset filter the cursor goes to its end; with none the empty box takes focus and
		// the soft keyboard is kept visible.
		if (filter.length() > 0) {
			searchContactTextBox.setSelection(searchContactTextBox.getText().length());
		} else {
			searchContactTextBox.requestFocus();
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		// The first search runs at once, using the preset filter or an empty text.
		SearchContacts();
	}

	private void OpenProgressDialog(String message) {
		progressDialog = ProgressDialog.show(this, "", message);
	}

	/**
	 * Dismisses the dialog only if it is showing, ignores any exception from doing so, and always
	 * clears the field so the next OpenProgressDialog starts fresh.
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

	/**
	 * Plain alert whose OK button does nothing beyond closing it.
	 */
	public void showError(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	private void hideKeyboard() {
		KeyboardHelper.hideKeyboard(this);
	}

	private void SearchContacts() {
		// A call made while a load is running is dropped, so text typed meanwhile is only searched
		// by a later call.
		if (mLoadCustomerContactsThread != null) return;

		// The box's current text becomes the filter sent to the thread.
		filter = searchContactTextBox.getText().toString();

		OpenProgressDialog(Globals.GetLanguageItem("LoadingLabel","Loading data..."));

		mLoadCustomerContactsThread = new LoadCustomerContactsThread();
		try {
			mLoadCustomerContactsThread.loadCustomerContacts(this, customerId, filter);
		} catch (JSONException e) {
			// On a JSONException from starting the load, the field and dialog are reset here so
			// later searches can start.
			e.printStackTrace();
			mLoadCustomerContactsThread = null;
			CloseProgressDialog();
		}
	}

	/**
	 * Each search replaces the result list's adapter with a new one over the returned array; an
	 * empty array also shows a "No records found" alert.
	 */
	private void LoadContacts(JSONArray jsonArrayOfContacts) throws JSONException {
		SearchCustomerContactsAdapter adapter = new SearchCustomerContactsAdapter(this, jsonArrayOfContacts);
		searchContactListview.setAdapter(adapter);
		searchContactListview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		if (jsonArrayOfContacts.length() == 0) {
			showError(Globals.GetLanguageItem("NoRecordsFoundLabel","No records found"));
		}
	}

	@Override
	public void loadCustomerContactsOK(JSONArray jsonArrayOfContacts) {
		mLoadCustomerContactsThread = null;

		try {
			LoadContacts(jsonArrayOfContacts);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		CloseProgressDialog();
	}

	@Override
	public void loadCustomerContactsNOK(String errorMessage) {
		mLoadCustomerContactsThread = null;

		CloseProgressDialog();

		if (errorMessage != "") {
			showError(errorMessage);
		}
	}

	@Override
	public void loadCustomerContactsCanceled() {
		mLoadCustomerContactsThread = null;
		CloseProgressDialog();
	}

	@Override
	public Context getContext() {
		return this.getApplicationContext();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);
	}
}
