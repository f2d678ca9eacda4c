/*
 * Runs the sign-in screen. It fills its fields from the chosen profile and from state held in
 * Globals, then checks the input. It then either logs in offline against the last stored password
 * or starts a LoginThread, whose outcome comes back through the ILoginCaller callbacks. Profile,
 * company and customer choices open child activities for a result, and onActivityResult copies
 * their extras into Globals and then either reloads the profile or runs DoLogin again. loginTask
 * blocks repeat requests: it is set while a request runs and cleared on every outcome. The screen
 * finishes with RESULT_OK after a successful login, unless a password change is demanded first.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.FileHelper;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.ProfileEntity;
import br.com.brilabex.qualitor.threads.GetCompanyLogoThread;
import br.com.brilabex.qualitor.threads.IGetCompanyLogoCaller;
import br.com.brilabex.qualitor.threads.ILoginCaller;
import br.com.brilabex.qualitor.threads.LoginThread;

import org.json.JSONArray;

public class Login extends Activity implements ILoginCaller, IGetCompanyLogoCaller {

	private static final String TAG = "LoginActivity";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so each
	 * value must stay distinct from the others.
	 */
	private static final int ACTION_PROFILES = 1;
	private static final int ACTION_CHANGECOMPANY = 2;
	private static final int ACTION_CHANGECUSTOMER = 3;
	private static final int ACTION_PASSWORD = 4;

	private ImageView loginLogo;
	private LinearLayout loginProfileRow;
	private TextView loginProfile;
	private EditText loginServer;
	private TextView loginChangeServer;
	private EditText loginUser;
	private EditText loginPassword;
	private Button loginButton;

	/**
	 * Non-null only while a login request is running, so DoLogin ignores repeated taps until a
	 * callback sets it back to null.
	 */
	private LoginThread loginTask = null;
	Globals appDelegate = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Snapshot of the profile selected when the screen opened. DoLogin compares it with the
	 * current profile to spot a profile switch while records are still pending.
	 */
	private String profileLocalIdAtStart = "";
	/**
	 * Set once the user agrees to discard pending records, so the DoLogin call made after that
	 * answer, and any later attempt, skip the question.
	 */
	private boolean discardPendingConfirmed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// The cast only works when the application object is a Globals instance.
		appDelegate = (Globals)getApplicationContext();

		loginLogo = (ImageView) findViewById(R.id.login_logo);
		loginProfileRow = (LinearLayout) findViewById(R.id.login_profile_row);
		loginProfile = (TextView) findViewById(R.id.login_profile);
		loginServer = (EditText) findViewById(R.id.login_server);
		loginChangeServer = (TextView) findViewById(R.id.login_change_server);
		loginUser = (EditText) findViewById(R.id.login_user);
		loginPassword = (EditText) findViewById(R.id.login_password);
		loginButton = (Button) findViewById(R.id.login_button);

		((TextView) findViewById(R.id.login_profile_label)).setText(appDelegate.GetLanguageItem("ProfileLabel", "Profile"));
		((TextView) findViewById(R.id.login_server_label)).setText(appDelegate.GetLanguageItem("ServerLabel", "Server URL"));
		((TextView) findViewById(R.id.login_user_label)).setText(appDelegate.GetLanguageItem("UserLabel", "User"));
		((TextView) findViewById(R.id.login_password_label)).setText(appDelegate.GetLanguageItem("PasswordLabel", "Password"));
		loginProfile.setHint(appDelegate.GetLanguageItem("SelectProfileLabel", "Select Profile"));
		loginServer.setHint(appDelegate.GetLanguageItem("ServerPH", "Enter server URL"));
		loginChangeServer.setText(appDelegate.GetLanguageItem("ChangeServerLabel", "Change server URL"));
		loginUser.setHint(appDelegate.GetLanguageItem("UserPH", "Type user name"));
		loginPassword.setHint(appDelegate.GetLanguageItem("PasswordPH", "Enter your password"));
		loginButton.setText(appDelegate.GetLanguageItem("LoginLabel", "Login"));

		loginProfileRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent profileListView = new Intent(Login.this, ProfileList.class);
				startActivityForResult(profileListView, ACTION_PROFILES);
				overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
			}
		});

		loginChangeServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginServer.setEnabled(true);
				loginServer.requestFocus();
				loginChangeServer.setVisibility(View.GONE);
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoLogin();
			}
		});

		// Prefills the last login name; LoadProfile then replaces it if the matched profile
		// carries a non-empty Username.
		loginUser.setText(Globals.globalLoginName);
		profileLocalIdAtStart = Globals.profileLocalId;
		LoadProfile();
	}

	// applies the profile chosen in ProfileList (Globals.profileLocalId)
	private void LoadProfile() {
		// Profiles are reloaded before the scan, so the match uses the list as it is after
		// ProfileList returns.
		appDelegate.loadProfiles();
		// Cleared first, so when no profile matches the label is left empty and its "Select
		// Profile" hint shows.
		loginProfile.setText("");
		if (Globals.profiles != null && Globals.profiles.Profiles != null) {
			for (ProfileEntity profile : Globals.profiles.Profiles) {
				// The first profile whose LocalId equals Globals.profileLocalId wins; its URL,
				// model, company and customer ids become the globals used by the login.
				if (profile.LocalId.equals(Globals.profileLocalId)) {
					loginProfile.setText(profile.ProfileName);
					appDelegate.setGlobalMainURL(profile.ProfileURL);
					Globals.globalModelId = profile.ModelId;
					Globals.globalCompanyId = profile.CompanyId;
					Globals.globalCustomerId = profile.CustomerId;
					if (profile.Username.length() > 0) {
						loginUser.setText(profile.Username);
					}
					break;
				}
			}
		}
		// Runs whether or not a profile matched. A known URL locks the field, and the change link
		// appears only when Globals.globalChangeURL also allows it. With an empty URL the field
		// stays editable and the link is hidden.
		loginServer.setText(Globals.globalMainURL);
		boolean hasURL = Globals.globalMainURL.length() > 0;
		loginServer.setEnabled(!hasURL);
		loginChangeServer.setVisibility(hasURL && Globals.globalChangeURL ? View.VISIBLE : View.GONE);

		// the company's logo: the chosen profile's company, or the last login's
		loginLogo.setImageDrawable(null);
		// An empty company id sends no request, so the logo stays blank.
		if (Globals.globalCompanyId.length() > 0) {
			new GetCompanyLogoThread().getCompanyLogo(this, Globals.globalCompanyId);
		}
	}

	/**
	 * Checks the fields in the order server, user, password. Each empty field gets its hint as an
	 * error, and focus goes to the first one flagged; for example, an empty user and an empty
	 * password are both flagged and focus lands on the user field. With valid input, the URL is
	 * stored, and the login then goes offline, asks about pending records, or starts LoginThread
	 * behind a progress dialog.
	 */
	private void DoLogin() {
		if (loginTask != null) {
			return;
		}

		String url = loginServer.getText().toString().trim();
		String user = loginUser.getText().toString().trim();
		// The password is not trimmed, so leading and trailing spaces count as part of it.
		String pwd = loginPassword.getText().toString();
		View focusView = null;

		if (TextUtils.isEmpty(url)) {
			// Re-enabled because LoadProfile may have locked the field while the URL was
			// non-empty.
			loginServer.setEnabled(true);
			loginServer.setError(loginServer.getHint());
			focusView = loginServer;
		}
		if (TextUtils.isEmpty(user)) {
			loginUser.setError(loginUser.getHint());
			if (focusView == null)
				focusView = loginUser;
		}
		if (TextUtils.isEmpty(pwd)) {
			loginPassword.setError(loginPassword.getHint());
			if (focusView == null)
				focusView = loginPassword;
		}
		if (focusView != null) {
			focusView.requestFocus();
			return;
		}

		// Stored before the offline and online paths split, so both use the URL as typed here.
		appDelegate.setGlobalMainURL(url);

		if (!Globals.hasConnection) {
			LoginOffLine();
			return;
		}

		// records waiting to sync belong to the last session: another user or profile discards them only when confirmed
		if (!discardPendingConfirmed && Globals.hasLoadedRecordsToSync()) {
			// A user change is checked before a profile change. If both the user and the profile
			// are unchanged, the question is empty and the login goes ahead with the pending
			// records kept.
			String question = !user.equals(Globals.globalLoginName) ? "SyncPendingOtherUserConfirm"
					: !Globals.profileLocalId.equals(profileLocalIdAtStart) ? "SyncPendingOtherProfileConfirm" : "";
			if (question.length() > 0) {
				// The key doubles as its own fallback text when the language table has no entry.
				AskDiscardPending(appDelegate.GetLanguageItem(question, question));
				// The login waits here; AskDiscardPending calls DoLogin again only after a Yes.
				return;
			}
		}

		OpenProgressDialog(appDelegate.GetLanguageItem("LoadingLabel", "Loading data..."));
		loginTask = new LoginThread();
		loginTask.attemptLogin(this, user, pwd, true);
	}

	// no server: accept the last user and password that logged in, and use the cached records
	private void LoginOffLine() {
		String user = loginUser.getText().toString().trim();
		String pwd = loginPassword.getText().toString();

		// Needs a stored password from an earlier login, a trimmed user equal to the last login
		// name and an exact password match. Otherwise the mismatch message is shown and the screen
		// stays open.
		if (Globals.globalLastLoginPwd.length() > 0 && user.equals(Globals.globalLoginName) && pwd.equals(Globals.globalLastLoginPwd)) {
			Globals.globalLogin = true;
			Globals.globalLoginOffLine = true;
			Globals.globalLoginPwd = pwd;
			setResult(RESULT_OK);
			finish();
		} else {
			showError(appDelegate.GetLanguageItem("LoginOffLinePasswordDoesntMatch", "LoginOffLinePasswordDoesntMatch"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The profile is reloaded only on RESULT_OK; cancelling ProfileList leaves the fields as
		// they were.
		if (requestCode == ACTION_PROFILES) {
			if (resultCode == RESULT_OK) {
				LoadProfile();
			}
		} else if (requestCode == ACTION_CHANGECOMPANY) {
			// The chosen company replaces the global one, and DoLogin runs again through the same
			// checks and the same pending-records question.
			if (resultCode == RESULT_OK && data != null) {
				Globals.globalCompanyId = data.getStringExtra("companyId");
				DoLogin();
			}
		} else if (requestCode == ACTION_CHANGECUSTOMER) {
			if (resultCode == RESULT_OK && data != null) {
				Globals.globalCustomerId = data.getStringExtra("customerId");
				// The customer screen may also return a company; the global company id is changed
				// only when that extra is present.
				if (data.hasExtra("companyId")) {
					Globals.globalCompanyId = data.getStringExtra("companyId");
				}
				DoLogin();
			}
		} else if (requestCode == ACTION_PASSWORD) {
			// Password sets changePassword back to 0 once the demanded change is made; until then the user stays here
			if (Globals.changePassword == 0) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Yes deletes the loaded records, marks the discard as confirmed and retries the login. No
	 * leaves the records and the screen untouched.
	 */
	private void AskDiscardPending(String question) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(question);
		builder.setPositiveButton(appDelegate.GetLanguageItem("YesLabel", "Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				appDelegate.deleteLoadedRecords();
				discardPendingConfirmed = true;
				DoLogin();
			}
		});
		builder.setNegativeButton(appDelegate.GetLanguageItem("NoLabel", "No"), null);
		builder.create().show();
	}

	private void OpenProgressDialog(String message) {
		progressDialog = ProgressDialog.show(this, "", message);
	}

	/**
	 * Can be called when no dialog is open. Any exception from dismiss is swallowed, and the
	 * reference is always cleared so the next OpenProgressDialog starts fresh.
	 */
	public void CloseProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		} finally {
			progressDialog = null;
		}
	}

	public void showError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(appDelegate.GetLanguageItem("OkLabel", "OK"), null);
		builder.create().show();
	}

	//----------------------------------------------------------------------------------
	// ILoginCaller
	//----------------------------------------------------------------------------------
	@Override
	public void loginOK() {
		Log.i(TAG, "loginOK");
		loginTask = null;
		CloseProgressDialog();

		// A value of 1 sends the user to Password first; its result is handled under
		// ACTION_PASSWORD.
		if (Globals.changePassword == 1) {
			Intent passwordView = new Intent(this, Password.class);
			startActivityForResult(passwordView, ACTION_PASSWORD);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void loginNOK(String message) {
		Log.i(TAG, "loginNOK " + message);
		loginTask = null;
		CloseProgressDialog();
		showError(message);
	}

	@Override
	public void loginConnectionError(String message) {
		Log.i(TAG, "loginConnectionError " + message);
		loginTask = null;
		CloseProgressDialog();
		// Falls back to the offline login only if a password was stored before and the typed user
		// is the last login name. LoginOffLine then checks the password itself.
		if (Globals.globalLastLoginPwd.length() > 0 && loginUser.getText().toString().trim().equals(Globals.globalLoginName)) {
			LoginOffLine();
		} else {
			showError(message);
		}
	}

	@Override
	public void loginInvalidUserPwd(String message) {
		// A wrong user or password is handled exactly like any other refusal.
		loginNOK(message);
	}

	@Override
	public void loginCanceled() {
		loginTask = null;
		CloseProgressDialog();
	}

	@Override
	public Context getContext() {
		// Returns the application context rather than this activity.
		return getApplicationContext();
	}

	@Override
	public void selectCompany(JSONArray dataResult) {
		// The server wants a company chosen. ChangeCompany receives the current company, user and
		// URL, and its RESULT_OK triggers DoLogin again.
		loginTask = null;
		CloseProgressDialog();
		Intent companySelectView = new Intent(this, ChangeCompany.class);
		companySelectView.putExtra("companyId", Globals.globalCompanyId);
		companySelectView.putExtra("userName", loginUser.getText().toString().trim());
		companySelectView.putExtra("url", Globals.globalMainURL);
		startActivityForResult(companySelectView, ACTION_CHANGECOMPANY);
	}

	@Override
	public void selectCustomer(JSONArray dataResult) {
		// Works like selectCompany for the customer. A returned customer, and optionally a
		// company, lead to another DoLogin.
		loginTask = null;
		CloseProgressDialog();
		Intent customerSelectView = new Intent(this, ChangeCustomer.class);
		customerSelectView.putExtra("customerId", Globals.globalCustomerId);
		customerSelectView.putExtra("userName", loginUser.getText().toString().trim());
		customerSelectView.putExtra("url", Globals.globalMainURL);
		startActivityForResult(customerSelectView, ACTION_CHANGECUSTOMER);
	}
	//----------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------
	// IGetCompanyLogoCaller
	//----------------------------------------------------------------------------------
	@Override
	public void getCompanyLogoOK(String companyId) {
		// Ignores a logo that arrives late. For example, if company A's logo was requested and the
		// profile then switched to company B, A's image is dropped.
		if (companyId.equals(Globals.globalCompanyId)) {
			loginLogo.setImageBitmap(BitmapFactory.decodeFile(FileHelper.companyLogoFullPath(companyId, this)));
		}
	}

	@Override
	public void getCompanyLogoNOK(String message) {
		// A failure is only logged, and the logo stays blank.
		Log.i(TAG, "getCompanyLogoNOK " + message);
	}

	@Override
	public void getCompanyLogoCanceled() {
	}
	//----------------------------------------------------------------------------------

}
