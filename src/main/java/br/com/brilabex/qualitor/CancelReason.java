/*
 * Collects a free-text reason and returns it to the starting activity as the "reason" extra with
 * RESULT_OK. The caller can pass language keys in the "titleBar" and "title" extras; missing or
 * empty ones fall back to default keys. The OK button does nothing while the text is empty, and
 * its colour tracks whether text is present. Cancel and the system back key both return
 * RESULT_CANCELED with no reason.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

public class CancelReason extends Activity {

    private static final String TAG = "CancelReasonActivity";
    private Globals appDelegate = null;

    /**
     * Holds the starting intent, which is reused as the result intent, so the caller gets back its
     * own extras plus "reason".
     */
    private Intent intent;

    private TextView cancelReasonTitle;
    private EditText cancelReasonText;
    private TextView cancelReasonTitleBar;
    private Button okButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_reason);

        Log.i(TAG, "onCreate");

        appDelegate = (Globals)getApplicationContext();

        intent = getIntent();

        okButton = (Button) findViewById(R.id.cancel_reason_ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_reason_cancel_button);

        cancelReasonTitleBar = (TextView) findViewById(R.id.cancel_reason_title_bar);

        cancelReasonTitle = (TextView) findViewById(R.id.cancel_reason_title);
        cancelReasonText = (EditText) findViewById(R.id.cancel_reason_text);
        // Recolours OK after each edit: record_text when empty, menu_textcolor when there is text.
        // The initial colour comes from the layout, since afterTextChanged runs only on changes.
        cancelReasonText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int sizeText = s.length();
                if (sizeText == 0){
                    okButton.setTextColor(getApplicationContext().getResources().getColor(R.color.record_text));
                }else{
                    okButton.setTextColor(getApplicationContext().getResources().getColor(R.color.menu_textcolor));
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        String cancelTitleBar = intent.getStringExtra("titleBar");
        if(cancelTitleBar == null || cancelTitleBar.length() == 0) {
            cancelTitleBar = "CancelTitleLabel";
        }

        String cancelTitle = intent.getStringExtra("title");
        if(cancelTitle == null || cancelTitle.length() == 0) {
            cancelTitle = "CancelSectionLabel";
        }

        // The key itself is passed as the default text, so a key with no entry can reach the
        // screen as written.
        cancelReasonTitleBar.setText(Globals.GetLanguageItem(cancelTitleBar,cancelTitleBar));
        cancelReasonTitle.setText(Globals.GetLanguageItem(cancelTitle,cancelTitle));

        okButton.setText(Globals.GetLanguageItem("DoneButtonLabel","Finish"));
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Empty input is ignored and the screen stays open, so RESULT_OK always carries a
                // non-empty reason.
                if(cancelReasonText.getText().length() > 0) {
                    intent.putExtra("reason", cancelReasonText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        // The result must be set before super.onBackPressed() finishes the activity; otherwise the
        // caller would not receive it.
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
    }


}
