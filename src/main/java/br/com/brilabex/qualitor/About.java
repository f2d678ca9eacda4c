/*
 * Builds a read-only About screen that fills each value view from static fields on Globals and
 * each caption from Globals.GetLanguageItem, passing a key and a default text. All work happens
 * once in onCreate, so values that change in Globals after the screen opens are not shown until it
 * is reopened. The user model id picks the model caption and also decides whether the customer row
 * appears. Leaving through the on-screen back control or the system back key finishes the activity
 * with a left-to-right swipe, using the fast variant for the system key.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

public class About extends Activity
{
    private static final String TAG = "AboutActivity";
    /**
     * Set in onCreate by casting the application context; the cast throws ClassCastException
     * unless the app's Application class is Globals.
     */
    Globals appDelegate = null;

    private LinearLayout aboutBackButton;
    private TextView aboutTitle;

    private TextView aboutServerTitle;
    private TextView aboutServerVersion;
    private TextView aboutServerVersionLabel;
    private TextView aboutServerUrl;
    private TextView aboutServerUrlLabel;

    private TextView aboutAppTitle;
    private TextView aboutAppVersion;
    private TextView aboutAppVersionLabel;
    private TextView aboutUuid;
    private TextView aboutUuidLabel;
    private TextView aboutDevice;
    private TextView aboutDeviceLabel;

    private TextView aboutUserTitle;
    private TextView aboutUserName;
    private TextView aboutUserNameLabel;
    private TextView aboutUserLogin;
    private TextView aboutUserLoginLabel;
    private TextView aboutUserUserLanguage;
    private TextView aboutUserUserLanguageLabel;
    private TextView aboutRecords;
    private TextView aboutRecordsLabel;
    private TextView aboutUserModel;
    private TextView aboutUserModelLabel;
    private TextView aboutCompany;
    private TextView aboutCompanyLabel;
    private TextView aboutCustomer;
    private TextView aboutCustomerLabel;
    private TableRow  aboutCustomerRow;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        setContentView(R.layout.about);

        appDelegate = (Globals)getApplicationContext();

        aboutBackButton = (LinearLayout) findViewById(R.id.about_back_button);
        // Closes only this screen; the transition must follow finish() so the swipe animation
        // replaces the default exit animation.
        aboutBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
            }
        });

        aboutTitle = (TextView) findViewById(R.id.about_title);
        aboutTitle.setText(Globals.GetLanguageItem("AboutLabel","About"));

        aboutServerTitle = (TextView) findViewById(R.id.about_server_title);
        aboutServerTitle.setText(Globals.GetLanguageItem("AboutServerNameLabel","SERVER"));

        aboutServerVersionLabel = (TextView) findViewById(R.id.about_server_version_label);
        aboutServerVersionLabel.setText(Globals.GetLanguageItem("AboutServerVersionLabel","Version"));

        aboutServerVersion = (TextView) findViewById(R.id.about_server_version);
        aboutServerVersion.setText(Globals.globalQualitorVersion);

        aboutServerUrlLabel = (TextView) findViewById(R.id.about_server_url_label);
        aboutServerUrlLabel.setText(Globals.GetLanguageItem("AboutServerURLLabel","URL"));

        aboutServerUrl = (TextView) findViewById(R.id.about_server_url);
        aboutServerUrl.setText(Globals.globalMainURL);

        aboutAppTitle = (TextView)findViewById(R.id.about_app_title);
        aboutAppTitle.setText(Globals.GetLanguageItem("AboutAPPLabel", "APP"));

        aboutAppVersionLabel = (TextView) findViewById(R.id.about_app_version_label);
        // The default text equals the key itself, so that literal string is passed when no other
        // text is given.
        aboutAppVersionLabel.setText(Globals.GetLanguageItem("AboutAPPVersionLabel","AboutAPPVersionLabel"));

        aboutAppVersion = (TextView) findViewById(R.id.about_app_version);
        aboutAppVersion.setText(Globals.appVersion);

        aboutUuidLabel = (TextView) findViewById(R.id.about_uuid_label);
        aboutUuidLabel.setText(Globals.GetLanguageItem("AboutAPPUUIDLabel","UUID"));

        aboutUuid = (TextView) findViewById(R.id.about_uuid);
        // The UUID row shows the device token held in Globals rather than a value generated here.
        aboutUuid.setText(Globals.globalDevToken);

        aboutDeviceLabel = (TextView) findViewById(R.id.about_device_label);
        aboutDeviceLabel.setText(Globals.GetLanguageItem("AboutAPPDeviceTypeLabel","Device"));

        aboutDevice = (TextView) findViewById(R.id.about_device);
        // The platform name is a fixed literal, not read from the device.
        aboutDevice.setText("android");

        aboutUserTitle = (TextView)findViewById(R.id.about_user_title);
        aboutUserTitle.setText(Globals.GetLanguageItem("AboutUserLabel", "USER"));

        aboutUserNameLabel = (TextView) findViewById(R.id.about_user_name_label);
        aboutUserNameLabel.setText(Globals.GetLanguageItem("AboutUserNameLabel","Name"));

        aboutUserName = (TextView) findViewById(R.id.about_user_name);
        aboutUserName.setText(Globals.globalUserName);

        aboutUserLoginLabel = (TextView) findViewById(R.id.about_user_login_label);
        aboutUserLoginLabel.setText(Globals.GetLanguageItem("AboutUserLoginLabel","User"));

        aboutUserLogin = (TextView) findViewById(R.id.about_user_login);
        aboutUserLogin.setText(Globals.globalLoginName);

        aboutUserUserLanguageLabel = (TextView) findViewById(R.id.about_user_laguage_label);
        aboutUserUserLanguageLabel.setText(Globals.GetLanguageItem("AboutUserLanguageLabel","Language"));

        aboutUserUserLanguage = (TextView) findViewById(R.id.about_user_laguage);
        // Shows the numeric language id as text, not a language name; for example an id of 1
        // appears as "1".
        aboutUserUserLanguage.setText(String.valueOf(Globals.globalLanguageId));

        aboutRecordsLabel = (TextView) findViewById(R.id.about_records_label);
        aboutRecordsLabel.setText(Globals.GetLanguageItem("AboutUserTakeCountLabel","Records"));

        aboutRecords = (TextView) findViewById(R.id.about_records);
        // Converted with String.valueOf so a numeric record count is shown as text instead of
        // being read as a resource id.
        aboutRecords.setText(String.valueOf(Globals.globalTakeCount));

        aboutUserModelLabel = (TextView) findViewById(R.id.about_user_model_label);
        aboutUserModelLabel.setText(Globals.GetLanguageItem("AboutUserModelLabel","Model"));

        aboutUserModel = (TextView) findViewById(R.id.about_user_model);
        // Requires globalModelId to be non-null. "1" gives the technician caption, "2" the user
        // caption, and any other value, such as "" or "3", leaves the field blank.
        if (Globals.globalModelId.equals("1")) {
            aboutUserModel.setText(Globals.GetLanguageItem("TechnicianModeLabel", "Technician"));
        } else if (Globals.globalModelId.equals("2")) {
            aboutUserModel.setText(Globals.GetLanguageItem("UserModeLabel", "User"));
        } else {
            aboutUserModel.setText("");
        }

        aboutCompanyLabel = (TextView) findViewById(R.id.about_company_label);
        aboutCompanyLabel.setText(Globals.GetLanguageItem("AboutUserCompanyLabel","Company"));

        aboutCompany = (TextView) findViewById(R.id.about_company);
        aboutCompany.setText(Globals.globalCompanyName);

        aboutCustomerRow = (TableRow) findViewById(R.id.about_customer_row);

        aboutCustomerLabel = (TextView) findViewById(R.id.about_customer_label);
        aboutCustomerLabel.setText(Globals.GetLanguageItem("AboutUserCustomerLabel","Customer"));

        aboutCustomer = (TextView) findViewById(R.id.about_customer);
        aboutCustomer.setText(Globals.globalCustomerName);

        // The customer row is shown only for model "2". For "1" or any other value it is set to
        // GONE, which also removes the space it would take in the table.
        if (Globals.globalModelId.equals("2")) {
            aboutCustomerRow.setVisibility(View.VISIBLE);
        } else {
            aboutCustomerRow.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs after super.onBackPressed() has finished the activity, so this fast swipe replaces
        // the default back animation.
        overridePendingTransition(R.anim.swipe_left_to_right_fast_in, R.anim.swipe_left_to_right_fast_out);
    }

}
