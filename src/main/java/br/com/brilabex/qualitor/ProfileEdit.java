/*
 * Lets the user create or edit one server profile in the shared Globals.profiles list. onCreate
 * wires the views and listeners, then looks up the profile named by the "localId" extra and edits
 * a field-by-field copy of it, or starts a blank one. The loaded values are pushed into the views
 * under isLoading, so the listeners do not mistake them for user edits. Typing a new user name or
 * switching between technician and user mode clears the chosen company or customer. Tapping the
 * selection row opens ChangeCompany or ChangeCustomer for a result, and onActivityResult writes
 * the picked ids and names into the copy. Save checks the name and URL, replaces the matching
 * entry or appends one with the next numeric LocalId, calls saveProfiles and returns RESULT_OK.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.ProfileEntity;

import java.io.IOException;

public class ProfileEdit extends Activity {

    private static final String TAG = "ProfileEditActivity";
    /**
     * The launching intent, kept so each setResult call hands the same Intent back to the caller.
     */
    private Intent intent;

    private LinearLayout profileEditBackButton;
    private TextView profileEditTitle;
    private Button profileEditDone;

    private EditText profileEditName;
    private EditText profileEditUrl;

    private TextView profileEditIdTechnicianLabel;
    private RadioButton profileEditIdTechnician;
    private TextView profileEditIdUserLabel;
    private RadioButton profileEditIdUser;

    private EditText profileEditUserName;

    private RelativeLayout profileEditSelection;
    private TextView profileEditSelectionText;

    /**
     * LocalId taken from the "localId" extra; empty means a new profile is being created.
     */
    private String localId = "";
    /**
     * Working copy being edited, null until the load step near the end of onCreate; the listeners
     * and onActivityResult write into it, and nothing reaches the saved list until Save.
     */
    private ProfileEntity profileEntity = null;
    Globals appDelegate = null;

    /**
     * True only while onCreate pushes the loaded profile into the views, so the text watcher and
     * radio listeners skip those programmatic changes instead of wiping the loaded company or
     * customer.
     */
    private boolean isLoading = false;
    /**
     * Set around each listener's call that flips the other radio button, so the nested callback
     * that setChecked triggers returns at once instead of clearing and re-hinting a second time.
     */
    private boolean isChangingChk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_edit);

        // The application object is cast to Globals; it supplies the language lookup and
        // saveProfiles.
        appDelegate = (Globals) getApplicationContext();

        intent = getIntent();

        profileEditBackButton = (LinearLayout) findViewById(R.id.profile_edit_back_button);
        profileEditTitle = (TextView) findViewById(R.id.profile_edit_title);
        profileEditDone = (Button) findViewById(R.id.profile_edit_done);

        profileEditName = (EditText) findViewById(R.id.profile_edit_name);
        profileEditUrl = (EditText) findViewById(R.id.profile_edit_url);

        profileEditIdTechnicianLabel = (TextView) findViewById(R.id.profile_edit_id_technician_label);
        profileEditIdTechnician = (RadioButton) findViewById(R.id.profile_edit_id_technician);
        profileEditIdUserLabel = (TextView) findViewById(R.id.profile_edit_id_user_label);
        profileEditIdUser = (RadioButton) findViewById(R.id.profile_edit_id_user);

        profileEditUserName = (EditText) findViewById(R.id.profile_edit_user_name);

        profileEditSelection = (RelativeLayout) findViewById(R.id.profile_edit_selection);
        profileEditSelectionText = (TextView) findViewById(R.id.profile_edit_selection_text);

        // Every visible label and hint is fetched with a language key plus an English text passed
        // alongside it.
        profileEditTitle.setText(appDelegate.GetLanguageItem("ProfileLabel", "Profile"));
        profileEditDone.setText(appDelegate.GetLanguageItem("SaveProfileLabel", "Save"));

        profileEditName.setHint(appDelegate.GetLanguageItem("ProfileNameLabel", "Profile name"));
        profileEditUrl.setHint(appDelegate.GetLanguageItem("ServerLabel", "Server URL"));

        profileEditIdTechnicianLabel.setText(appDelegate.GetLanguageItem("TechnicianModeLabel", "Technician"));
        profileEditIdUserLabel.setText(appDelegate.GetLanguageItem("UserModeLabel", "User"));

        profileEditUserName.setHint(appDelegate.GetLanguageItem("UserPH", "Type user name"));

        profileEditSelectionText.setHint(appDelegate.GetLanguageItem("SelectCompanyLabel", "Select Company"));

        // Any user change to the user name clears the chosen company and customer, both on screen
        // and in the working copy; the isLoading check spares the setText that fills this field
        // during loading.
        profileEditUserName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                if (!isLoading) {
                    profileEditSelectionText.setText("");
                    profileEntity.CompanyId = "";
                    profileEntity.CompanyName = "";
                    profileEntity.CustomerId = "";
                    profileEntity.CustomerName = "";
                }

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        // The two radio buttons act as one exclusive pair, with each listener setting the other to
        // the opposite state. A mode switch also discards the current selection and changes the
        // hint to company for technician or customer for user.
        profileEditIdTechnician
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0,
                                                 boolean checked) {

                        if (!isChangingChk && !isLoading) {

                            isChangingChk = true;
                            profileEditIdUser.setChecked(!checked);
                            isChangingChk = false;

                            profileEditSelectionText.setText("");

                            profileEntity.CompanyId = "";
                            profileEntity.CompanyName = "";
                            profileEntity.CustomerId = "";
                            profileEntity.CustomerName = "";

                            // By this point the guarded call has made the pair consistent, so
                            // checking the technician button alone is enough to pick the hint.
                            if (profileEditIdTechnician.isChecked())
                                profileEditSelectionText.setHint(appDelegate.GetLanguageItem("SelectCompanyLabel", "Select Company"));
                            else
                                profileEditSelectionText.setHint(appDelegate.GetLanguageItem("SelectCustomerLabel", "Select Customer"));

                        }
                    }
                });

        // Mirror of the technician listener; the hint is still chosen from the technician button,
        // which the guarded call above has just set to the opposite of this one.
        profileEditIdUser
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0,
                                                 boolean checked) {

                        if (!isChangingChk && !isLoading) {

                            isChangingChk = true;
                            profileEditIdTechnician.setChecked(!checked);
                            isChangingChk = false;

                            profileEditSelectionText.setText("");

                            profileEntity.CompanyId = "";
                            profileEntity.CompanyName = "";
                            profileEntity.CustomerId = "";
                            profileEntity.CustomerName = "";

                            if (profileEditIdTechnician.isChecked())
                                profileEditSelectionText.setHint(appDelegate.GetLanguageItem("SelectCompanyLabel", "Select Company"));
                            else
                                profileEditSelectionText.setHint(appDelegate.GetLanguageItem("SelectCustomerLabel", "Select Customer"));

                        }
                    }
                });

        profileEditBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves Globals.profiles untouched, since all edits went only into the
                // working copy.
                setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(R.anim.swipe_left_to_right_in,
                        R.anim.swipe_left_to_right_out);
            }
        });

        profileEditDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and URL are checked after trimming but stored as typed; the user name is
                // not required to save.
                if (profileEditName.getText().toString().trim().length() == 0 || profileEditUrl.getText().toString().trim().length() == 0) {
                    showError(appDelegate.GetLanguageItem("ProfileSaveErrorLabel", "Please, type the name and URL"));
                } else {
                    profileEntity.ProfileName = profileEditName.getText().toString();
                    profileEntity.ProfileURL = profileEditUrl.getText().toString();
                    // ModelId "1" marks technician mode and "2" user mode, matching how onCreate
                    // reads it back.
                    if (profileEditIdTechnician.isChecked())
                        profileEntity.ModelId = "1";
                    else
                        profileEntity.ModelId = "2";
                    profileEntity.Username = profileEditUserName.getText().toString();

                    // One pass both replaces the entry whose LocalId matches and tracks the
                    // largest numeric LocalId; there is no break, so the maximum covers the whole
                    // list. Example: LocalIds "1" and "3" with no match give id 3, so the new
                    // profile gets "4"; an empty list gives "1".
                    boolean found = false;
                    int id = 0;
                    for (int i = 0; i < Globals.profiles.Profiles.size(); i++) {

                        if (Globals.profiles.Profiles.get(i).LocalId.equals(profileEntity.LocalId)) {
                            Globals.profiles.Profiles.set(i, profileEntity);
                            found = true;
                        }

                        if (Integer.valueOf(Globals.profiles.Profiles.get(i).LocalId) > id)
                            id = Integer.valueOf(Globals.profiles.Profiles.get(i).LocalId);

                    }

                    if (!found) {
                        profileEntity.LocalId = String.valueOf(id + 1);
                        Globals.profiles.Profiles.add(profileEntity);
                    }

                    // A failed save is only printed; the screen still closes with RESULT_OK and
                    // the in-memory list keeps the change.
                    try {
                        appDelegate.saveProfiles();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.swipe_left_to_right_in,
                            R.anim.swipe_left_to_right_out);
                }
            }
        });

        profileEditSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenCompanyCustomerSelection();
            }
        });

        // localId stays empty unless the caller passed the extra.
        if (intent.hasExtra("localId"))
            localId = intent.getStringExtra("localId");
        else
            localId = "";

        if (localId.length() > 0) {
            for (int i = 0; i < Globals.profiles.Profiles.size(); i++) {
                if (Globals.profiles.Profiles.get(i).LocalId.equals(localId)) {
                    // a copy: the saved profile changes only when Save puts it back
                    ProfileEntity saved = Globals.profiles.Profiles.get(i);
                    profileEntity = new ProfileEntity();
                    profileEntity.LocalId = saved.LocalId;
                    profileEntity.ProfileId = saved.ProfileId;
                    profileEntity.ProfileName = saved.ProfileName;
                    profileEntity.ProfileURL = saved.ProfileURL;
                    profileEntity.ModelId = saved.ModelId;
                    profileEntity.Username = saved.Username;
                    profileEntity.CompanyId = saved.CompanyId;
                    profileEntity.CompanyName = saved.CompanyName;
                    profileEntity.CustomerId = saved.CustomerId;
                    profileEntity.CustomerName = saved.CustomerName;
                    break;
                }
            }
        }

        // Reached for a new profile, or when the passed localId matches no entry; the URL then
        // starts from Globals.globalMainURL.
        if (profileEntity == null) {
            profileEntity = new ProfileEntity();
            profileEntity.ProfileURL = Globals.globalMainURL;
        }

        isLoading = true;

        profileEditName.setText(profileEntity.ProfileName);
        if ("".equals(profileEntity.ProfileURL))
            profileEditUrl.setText("http://");
        else
            profileEditUrl.setText(profileEntity.ProfileURL);
        profileEditUserName.setText(profileEntity.Username);

        // An empty ModelId is treated as technician and written into the copy, so Save stores "1"
        // unless the user switches mode.
        if (profileEntity.ModelId.length() == 0)
            profileEntity.ModelId = "1";

        if (profileEntity.ModelId.equals("1")) {
            profileEditIdTechnician.setChecked(true);
            profileEditIdUser.setChecked(false);

            // The selection reads "id - name": CompanyId "7" with CompanyName "Main" shows "7 -
            // Main", while an empty id shows only the name.
            if (profileEntity.CompanyId.length() > 0)
                profileEditSelectionText.setText(profileEntity.CompanyId + " - " + profileEntity.CompanyName);
            else
                profileEditSelectionText.setText(profileEntity.CompanyName);
        } else {
            profileEditIdTechnician.setChecked(false);
            profileEditIdUser.setChecked(true);

            if (profileEntity.CustomerId.length() > 0)
                profileEditSelectionText.setText(profileEntity.CustomerId + " - " + profileEntity.CustomerName);
            else
                profileEditSelectionText.setText(profileEntity.CustomerName);
        }

        // Cleared only after every view is set, so later user edits reach the listeners again.
        isLoading = false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 is the company picker and 2 the customer picker, as started in
        // OpenCompanyCustomerSelection; a return without data or with a non-OK result changes
        // nothing.
        if (requestCode == 1) { // Company return

            if (data == null)
                return;

            if (resultCode == Activity.RESULT_OK) {

                profileEntity.CompanyId = data.getStringExtra("companyId");
                profileEntity.CompanyName = data.getStringExtra("companyName");

                if (profileEntity.CompanyId.length() > 0)
                    profileEditSelectionText.setText(profileEntity.CompanyId + " - " + profileEntity.CompanyName);
                else
                    profileEditSelectionText.setText(profileEntity.CompanyName);
            }

        } else if (requestCode == 2) { // Customer return

            if (data == null)
                return;

            if (resultCode == Activity.RESULT_OK) {
                // The customer picker also returns a company, so both pairs are replaced in the
                // copy, while the display shows only the customer.
                profileEntity.CompanyId = data.getStringExtra("companyId");
                profileEntity.CompanyName = data.getStringExtra("companyName");

                profileEntity.CustomerId = data.getStringExtra("customerId");
                profileEntity.CustomerName = data.getStringExtra("customerName");

                if (profileEntity.CustomerId.length() > 0)
                    profileEditSelectionText.setText(profileEntity.CustomerId + " - " + profileEntity.CustomerName);
                else
                    profileEditSelectionText.setText(profileEntity.CustomerName);
            }

        }

    }

    /**
     * Shows a plain message dialog; its OK button has an empty handler, so pressing it only closes
     * the dialog.
     */
    public void showError(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setMessage(msg);

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }

    /**
     * Does nothing while the user name is blank. The picker receives the currently typed user name
     * and URL, not the saved ones, along with the id stored in the working copy, and its request
     * code decides how onActivityResult reads the reply.
     */
    private void OpenCompanyCustomerSelection() {

        if (profileEditUserName.getText().toString().trim().length() > 0) {

            if (profileEditIdTechnician.isChecked()) {

                Intent intent = new Intent(ProfileEdit.this, ChangeCompany.class);
                intent.putExtra("companyId", profileEntity.CompanyId);
                intent.putExtra("userName", profileEditUserName.getText().toString());
                intent.putExtra("url", profileEditUrl.getText().toString());
                startActivityForResult(intent, 1); // Activity is started with
                // requestCode 1

                overridePendingTransition(R.anim.swipe_right_to_left_in,
                        R.anim.swipe_right_to_left_out);

            } else {

                Intent intent = new Intent(ProfileEdit.this, ChangeCustomer.class);
                intent.putExtra("customerId", profileEntity.CustomerId);
                intent.putExtra("userName", profileEditUserName.getText().toString());
                intent.putExtra("url", profileEditUrl.getText().toString());
                startActivityForResult(intent, 2); // Activity is started with
                // requestCode 2

                overridePendingTransition(R.anim.swipe_right_to_left_in,
                        R.anim.swipe_right_to_left_out);

            }

        }
    }

    /**
     * System back also returns RESULT_CANCELED without touching the list, but with the fast slide
     * animations rather than those of the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED, intent);
        overridePendingTransition(R.anim.swipe_left_to_right_fast_in,
                R.anim.swipe_left_to_right_fast_out);
    }

}
