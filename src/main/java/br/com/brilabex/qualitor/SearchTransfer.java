/*
 * Lets the user pick a user or a team as the target of a transfer for the item whose ticketId came
 * in the launching intent. Switching between users and teams clears the list and calls Search.
 * Search starts a LoadUsersThread or a LoadTeamsThread with the text box as filter, and each
 * success callback fills the list with the matching adapter. Only one load can run at a time.
 * Tapping a row puts name, userId and teamId on the launching intent and finishes with RESULT_OK.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.SearchTeamAdapter;
import br.com.brilabex.qualitor.helpers.SearchUserAdapter;
import br.com.brilabex.qualitor.threads.ILoadTeamsCaller;
import br.com.brilabex.qualitor.threads.ILoadUsersCaller;
import br.com.brilabex.qualitor.threads.LoadTeamsThread;
import br.com.brilabex.qualitor.threads.LoadUsersThread;

import org.json.JSONArray;

public class SearchTransfer extends Activity implements ILoadUsersCaller, ILoadTeamsCaller {
	private static final String TAG = "SearchTransferActivity";

	private LinearLayout searchTransferBackButton;
	private TextView searchTransferTitle;
	private Button searchTransferUsersButton;
	private Button searchTransferTeamsButton;
	private EditText searchTransferTextBox;
	private RelativeLayout searchTransferButton;
	private ListView searchTransferListview;
	/**
	 * Each is non-null only while its load runs. Search checks both, so at most one request is in
	 * flight.
	 */
	private LoadUsersThread mLoadUsersTask = null;
	private LoadTeamsThread mLoadTeamsTask = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Kept so the row's values are added to the same intent this activity was started with and
	 * sent back through setResult.
	 */
	private Intent intent;
	private String ticketId = "";
	/**
	 * Picks which list Search loads: teams when true, users when false.
	 */
	private boolean searchTeams = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.search_transfer);

		intent = getIntent();
		ticketId = intent.getStringExtra("ticketId");

		searchTransferBackButton = (LinearLayout) findViewById(R.id.search_transfer_back_button);
		searchTransferBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});

		searchTransferTitle = (TextView) findViewById(R.id.search_transfer_title);
		searchTransferTitle.setText(Globals.GetLanguageItem("5011","TRANSFER"));

		searchTransferUsersButton = (Button) findViewById(R.id.search_transfer_users_button);
		searchTransferUsersButton.setText(Globals.GetLanguageItem("TransferUsersLabel","USERS"));
		searchTransferUsersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetSearchTeams(false);
			}
		});

		searchTransferTeamsButton = (Button) findViewById(R.id.search_transfer_teams_button);
		searchTransferTeamsButton.setText(Globals.GetLanguageItem("TransferTeamsLabel","TEAMS"));
		searchTransferTeamsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetSearchTeams(true);
			}
		});

		searchTransferButton = (RelativeLayout) findViewById(R.id.search_transfer_button);
		searchTransferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Search();
			}
		});

		searchTransferListview = (ListView) findViewById(R.id.search_transfer_listview);
		searchTransferListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The row tag is read as an Object array with the name at index 0, the user id at
				// index 1 and the team id at index 2; all three are converted with toString.
				intent.putExtra("name", ((Object[])view.getTag())[0].toString());
				intent.putExtra("userId", ((Object[])view.getTag())[1].toString());
				intent.putExtra("teamId", ((Object[])view.getTag())[2].toString());
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);

			}
		});

		searchTransferTextBox = (EditText) findViewById(R.id.search_transfer_textbox);
		searchTransferTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search and send actions run a search; returning false for
				// other actions keeps the keyboard's default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND) {
					Search();
					return true;
				}

				return false;
			}
		});
		searchTransferTextBox.setHint(Globals.GetLanguageItem("TransferTextSearchLabel","TYPE SEARCH TEXT"));

		// Starts in user mode, which also runs a first search with the empty filter.
		SetSearchTeams(false);
	}

	private void SetSearchTeams(boolean teams) {
		searchTeams = teams;
		// Disables the button of the mode now active, so only the other mode can be chosen. The
		// list is cleared, so if Search returns early because a load is still running, the list
		// stays empty until the next search.
		searchTransferUsersButton.setEnabled(teams);
		searchTransferTeamsButton.setEnabled(!teams);
		searchTransferListview.setAdapter(null);
		Search();
	}

	private void OpenProgressDialog(String message) {
		progressDialog = ProgressDialog.show(this, "", message);
	}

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

	private void Search() {
		if (mLoadUsersTask != null || mLoadTeamsTask != null) return;

		// The filter is not trimmed, and an empty filter still sends a request.
		String filter = searchTransferTextBox.getText().toString();

		OpenProgressDialog(Globals.GetLanguageItem("LoadingLabel","Loading data..."));

		if (searchTeams) {
			mLoadTeamsTask = new LoadTeamsThread();
			mLoadTeamsTask.loadTeams(this, ticketId, filter);
		} else {
			mLoadUsersTask = new LoadUsersThread();
			mLoadUsersTask.loadUsers(this, ticketId, filter);
		}
	}

	private void ShowNoRecords(JSONArray data) {
		// Only an empty result shows the "No records found" message; the empty list is set first.
		if (data.length() == 0) {
			showError(Globals.GetLanguageItem("NoRecordsFoundLabel","No records found"));
		}
	}

	@Override
	public void loadUsersOK(JSONArray dataResult) {
		mLoadUsersTask = null;
		CloseProgressDialog();
		// The list is replaced with this result's rows before the possible "no records" message
		// appears.
		searchTransferListview.setAdapter(new SearchUserAdapter(this, dataResult));
		ShowNoRecords(dataResult);
	}

	@Override
	public void loadUsersNOK(String message) {
		mLoadUsersTask = null;
		CloseProgressDialog();

		if (message != "") {
			showError(message);
		}
	}

	@Override
	public void loadUsersCanceled() {
		mLoadUsersTask = null;
		CloseProgressDialog();
	}

	@Override
	public void loadTeamsOK(JSONArray dataResult) {
		mLoadTeamsTask = null;
		CloseProgressDialog();
		// The team adapter takes the place of the user adapter for the result rows.
		searchTransferListview.setAdapter(new SearchTeamAdapter(this, dataResult));
		ShowNoRecords(dataResult);
	}

	@Override
	public void loadTeamsNOK(String message) {
		mLoadTeamsTask = null;
		CloseProgressDialog();

		if (message != "") {
			showError(message);
		}
	}

	@Override
	public void loadTeamsCanceled() {
		mLoadTeamsTask = null;
		CloseProgressDialog();
	}

	@Override
	public Context getContext() {
		// Returns the application context rather than the activity itself.
		return this.getApplicationContext();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same fast slide-out as a row selection.
		overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);
	}
}
