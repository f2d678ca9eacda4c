/*
 * Lets the user edit one checklist item value and hands it back to the calling screen. onCreate
 * reads the "type", "value", "cklName" and "cklItemName" extras from the launching intent and
 * shows exactly one of three edit fields. Which field is shown depends on the type: "Numeric",
 * "Description" or any other string. OK writes the visible field's text into that same intent as
 * "newValue" and returns RESULT_OK. Cancel and the back key return RESULT_CANCELED with the
 * unchanged intent.
 */
package br.com.brilabex.qualitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

public class TicketCklFillEdit extends FragmentActivity {
	private static final String TAG = "TicketCklFillEditActivity";
	private Globals appDelegate = null;
	
	private TextView ticketCklFillEditTitleBar;
	private TextView ticketCklFillEditTitle;
	private Button okButton;
	private Button cancelButton;

	private EditText editTextNumeric;
	private EditText editTextNormal;
	private EditText editTextDescription;
	
	/**
	 * Filled from the "type" extra in onCreate; it decides both which field is shown and which
	 * field OK reads.
	 */
	private String dataType = "";
	
	/**
	 * The launching intent is kept and returned as the result data, so the caller gets its own
	 * extras back, plus "newValue" when OK is pressed.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_ckl_fill_edit);
		Log.i(TAG, "onCreate");
		
		appDelegate = (Globals)getApplicationContext();
		
		intent = this.getIntent();
		
		okButton = (Button)findViewById(R.id.ticket_ckl_fill_edit_ok_button);
		cancelButton = (Button)findViewById(R.id.ticket_ckl_fill_edit_cancel_button);		
		ticketCklFillEditTitleBar = (TextView)findViewById(R.id.ticket_ckl_fill_edit_title_bar);
		ticketCklFillEditTitle = (TextView)findViewById(R.id.ticket_ckl_fill_edit_title);
		
		editTextNumeric = (EditText)findViewById(R.id.edit_text_numeric);
		// All three fields start hidden; the branch at the end of onCreate makes one of them
		// visible.
		editTextNumeric.setVisibility(View.GONE);
		editTextNormal = (EditText)findViewById(R.id.edit_text_normal);
		editTextNormal.setVisibility(View.GONE);
		editTextDescription = (EditText)findViewById(R.id.edit_text_description);
		editTextDescription.setVisibility(View.GONE);
		
		dataType = intent.getStringExtra("type");
		// Final so it can be read after the listeners are set up; it seeds whichever field is
		// shown.
		final String value = intent.getStringExtra("value");
		
		ticketCklFillEditTitleBar.setText(intent.getStringExtra("cklName"));
		ticketCklFillEditTitle.setText(intent.getStringExtra("cklItemName"));
		
		okButton.setText(Globals.GetLanguageItem("OkButtonLabel", "OK"));
		okButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				
				// Mirrors the visibility branch at the end of onCreate, so the text is read from
				// the field the user actually saw; any type other than "Numeric" or "Description"
				// reads editTextNormal.
				if (dataType.equals("Numeric")) {
					intent.putExtra("newValue", editTextNumeric.getText().toString());
				} else if (dataType.equals("Description")) {
					intent.putExtra("newValue", editTextDescription.getText().toString());
				} else {
					intent.putExtra("newValue", editTextNormal.getText().toString());
				}
	
				// The result must be set before finish() so the caller receives it.
				setResult(RESULT_OK, intent);
				finish();
				// Called after finish() to replace the default exit animation with the swipe.
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				//Defines the return for this activity
				setResult(RESULT_CANCELED, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
		if (dataType.equals("Numeric")) {
			editTextNumeric.setVisibility(View.VISIBLE);
			editTextNumeric.setText(value);
		} else if (dataType.equals("Description")) {
			editTextDescription.setVisibility(View.VISIBLE);
			editTextDescription.setText(value);
		} else {
			editTextNormal.setVisibility(View.VISIBLE);
			editTextNormal.setText(value);
		}
		
	}
	
	@Override
	public void onBackPressed() {
		//Defines the return for this activity
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}
}
