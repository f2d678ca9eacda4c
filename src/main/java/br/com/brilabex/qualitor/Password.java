/*
 * Lets the user change their password. The Done button checks that all three fields are filled and
 * that the new and confirm values match, then hands the old and new values to
 * SetNewPasswordThread. Results come back through the ISetNewPasswordCaller callbacks. A non-null
 * mSetNewPasswordTask marks a request in flight: it blocks new submissions, and each callback
 * clears it. On success, pressing OK stores the new password in Globals, clears changePassword,
 * saves preferences and closes the activity.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.threads.ISetNewPasswordCaller;
import br.com.brilabex.qualitor.threads.SetNewPasswordThread;

import org.json.JSONException;

public class Password extends Activity implements ISetNewPasswordCaller {

    private static final String TAG = "PasswordActivity";
    private TextView passwordTitle;
    private TextView oldPasswordLabel;
    private TextView newPasswordLabel;
    private TextView confirmPasswordLabel;
    private EditText oldPasswordText;
    private EditText newPasswordText;
    private EditText confirmPasswordText;
    private Intent intent;
    private LinearLayout passwordBackButton;

    private Button passwordDone;

    private SetNewPasswordThread mSetNewPasswordTask = null;
    Globals appDelegate = null;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password);

        appDelegate = (Globals)getApplicationContext();
        intent = getIntent();
        // Set before anything else, so closing through the back button, back key or success path
        // reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED, intent);

        passwordBackButton = (LinearLayout) findViewById(R.id.password_back_button);
        passwordBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
            }
        });

        // When Globals.changePassword is 1 the back button is hidden, though the system back key,
        // handled in onBackPressed, still closes the activity.
        if(Globals.changePassword == 1){
            passwordBackButton.setVisibility(View.GONE);
        }

        passwordTitle = (TextView)findViewById(R.id.password_title);
        passwordDone = (Button)findViewById(R.id.password_done);

        oldPasswordLabel = (TextView)findViewById(R.id.oldPasswordLabel);
        oldPasswordText = (EditText)findViewById(R.id.oldPasswordText);
        newPasswordLabel = (TextView)findViewById(R.id.newPasswordLabel);
        newPasswordText = (EditText)findViewById(R.id.newPasswordText);
        confirmPasswordLabel = (TextView)findViewById(R.id.confirmPasswordLabel);
        confirmPasswordText = (EditText)findViewById(R.id.confirmPasswordText);

        // set hint e label
        passwordTitle.setText(appDelegate.GetLanguageItem("PasswordTitleLabel", "PASSWORD CHANGE"));
        passwordDone.setText(appDelegate.GetLanguageItem("DoneButtonLabel", "Finish"));
        oldPasswordLabel.setText(appDelegate.GetLanguageItem("OldPasswordLabel", "Old password"));
        oldPasswordText.setHint(appDelegate.GetLanguageItem("OldPasswordPlaceHolderLabel", "Type your old password"));
        newPasswordLabel.setText(appDelegate.GetLanguageItem("NewPasswordLabel", "New password"));
        newPasswordText.setHint(appDelegate.GetLanguageItem("NewPasswordPlaceHolderLabel", "Type your new password"));
        confirmPasswordLabel.setText(appDelegate.GetLanguageItem("ConfirmPasswordLabel", "Confirm password"));
        confirmPasswordText.setHint(appDelegate.GetLanguageItem("ConfirmPasswordPlaceHolderLabel", "Type your password again"));

        passwordDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancelLogin = false;
                View focusView = null;

                String oldPasswordString = oldPasswordText.getText().toString();
                String newPasswordString = newPasswordText.getText().toString();
                String confirmPasswordString = confirmPasswordText.getText().toString();

                // Ignores taps while a request is in flight, so repeated taps cannot start a
                // second change.
                if(mSetNewPasswordTask != null) {
                    return;
                }

                // Each empty field shows its own hint as the error, and focus goes to the first
                // empty field in the order old, new, confirm. For example, with only the old
                // password filled, both new and confirm are flagged and the new field gets focus.
                if(TextUtils.isEmpty(oldPasswordString)) {
                    oldPasswordText.setError(oldPasswordText.getHint());
                    focusView = oldPasswordText;
                    cancelLogin = true;
                }

                if(TextUtils.isEmpty(newPasswordString)) {
                    newPasswordText.setError(newPasswordText.getHint());
                    if(focusView == null)
                        focusView = newPasswordText;
                    cancelLogin = true;
                }

                if(TextUtils.isEmpty(confirmPasswordString)) {
                    confirmPasswordText.setError(confirmPasswordText.getHint());
                    if(focusView == null)
                        focusView = confirmPasswordText;
                    cancelLogin = true;
                }

                // The match check runs only when all three fields are filled. A mismatch clears
                // both new fields, leaves the old password as typed and shows an error dialog.
                if(!cancelLogin && !newPasswordString.equals(confirmPasswordString)) {
                    newPasswordText.setText("");
                    confirmPasswordText.setText("");
                    focusView = newPasswordText;
                    cancelLogin = true;
                    showError(appDelegate.GetLanguageItem("PasswordChangeErrorLabel", "PasswordChangeErrorLabel"));
                }

                // focusView is non-null whenever cancelLogin is true, because every branch that
                // sets the flag also sets a field to focus.
                if (cancelLogin) {
                    // There was an error; don't send the change and focus the first form field with an error.
                    focusView.requestFocus();
                }
                else{
                    ConfirmNewPassword(oldPasswordString, newPasswordString);
                }
            }
        });
    }

    private void ConfirmNewPassword(String oldPassword, String newPassword) {

        // Repeats the in-flight guard, so the one-request rule holds for any caller.
        if(mSetNewPasswordTask != null) {
            return;
        }
        // The dialog opened here is closed by setNewPasswordOK, by setNewPasswordNOK, or by the
        // catch below if the request cannot be built.
        OpenProgressDialog(appDelegate.GetLanguageItem("SendingDataLabel", "Sending data..."));
        mSetNewPasswordTask = new SetNewPasswordThread();

        try {
            // If this throws JSONException, the task and dialog are reset so the user can press
            // Done again.
            mSetNewPasswordTask.setNewPassword(Password.this, oldPassword, newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
            mSetNewPasswordTask = null;
            CloseProgressDialog();
        }
    }

    public  void showError(String information){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(information);
        // OK only dismisses the dialog and leaves the form as it is for another try.
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    public void showSuccess(String information){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(information);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Reads the field again rather than keeping the sent value; the success path never
                // clears the field, so it still holds what was sent.
                Globals.globalLoginPwd = newPasswordText.getText().toString();
                Globals.globalLastLoginPwd = newPasswordText.getText().toString();
                if(Globals.changePassword == 1){
                    // Clearing the flag means the back button is shown again the next time this
                    // screen opens.
                    Globals.changePassword = 0;
                }
                // Writes the updated Globals values to preferences before the activity finishes.
                appDelegate.savePrefs();
                finish();
                overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);
            }
        });
        alertDialog.show();
    }

    private void OpenProgressDialog(String message){
        progressDialog = ProgressDialog.show(this, "", message);
    }

    /**
     * Errors from dismiss are swallowed, and the finally block always nulls the field, so a second
     * call finds null and does nothing.
     */
    public void CloseProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignore) {
        } finally {
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);
    }

    //----------------------------------------------------------------------------------
    // ISetNewPasswordCaller
    //----------------------------------------------------------------------------------
    @Override
    public void setNewPasswordOK(String successMessage) {
        mSetNewPasswordTask = null;
        CloseProgressDialog();
        showSuccess(successMessage);

    }

    @Override
    public void setNewPasswordNOK(String errorMessage) {
        mSetNewPasswordTask = null;
        CloseProgressDialog();
        showError(errorMessage);
    }

    @Override
    public void setNewPasswordCanceled() {
        // Only clears the in-flight marker, so Done can start a new request.
        mSetNewPasswordTask = null;
    }

    @Override
    public Context getContext() {
        // Gives the thread the application context rather than this activity.
        return getApplicationContext();
    }
    //----------------------------------------------------------------------------------

}
