/*
 * Lets the user edit one additional-information value of a ticket and hands the text back to the
 * calling activity. onCreate reads itemCode, addInfId and value from the launching intent, finds
 * the matching record in the shared Globals.loadedRecords, takes the first ticket under it and
 * then the addInf entry with that id, and shows one of three hidden editors chosen by the entry's
 * dataType. OK returns the chosen editor's text as a one-element list under newValues with
 * RESULT_OK; Cancel and Back return RESULT_CANCELED.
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
import br.com.brilabex.qualitor.helpers.MoneyTextWatcher;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketAddInfEdit extends FragmentActivity {
	
	private static final String TAG = "TicketAddInfEditActivity";
	private Globals appDelegate = null;
	private JSONObject jsonItem = null;
	private JSONObject jsonTicket = null;
	private JSONObject jsonAddInf = null;
	/**
	 * Set from the addInf entry's dataType; it stays empty when the lookup fails, which makes OK
	 * read the normal editor.
	 */
	private String dataType = "";
	private EditText editTextNumeric;
	private EditText editTextNormal;
	private EditText editTextDescription;
	private Button okButton;
	private Button cancelButton;
	private TextView ticketAddInfEditTitleBar;
	private TextView ticketAddInfEditTitle;
	/**
	 * The launching intent, reused as the result data so that extras put on it travel back with
	 * the result.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_add_inf_edit);
		Log.i(TAG, "onCreate");
		appDelegate = (Globals) getApplicationContext();
		
		okButton = (Button) findViewById(R.id.ticket_addinf_edit_ok_button);
		cancelButton = (Button) findViewById(R.id.ticket_addinf_edit_cancel_button);
		ticketAddInfEditTitleBar = (TextView) findViewById(R.id.ticket_addinf_edit_title_bar);
		ticketAddInfEditTitle = (TextView) findViewById(R.id.ticket_addinf_edit_title);
		editTextNumeric = (EditText) findViewById(R.id.edit_text_numeric);
		// All three editors start hidden; only the one matching dataType is made visible below, so
		// a failed lookup leaves none visible.
		editTextNumeric.setVisibility(View.GONE);
		editTextNormal = (EditText) findViewById(R.id.edit_text_normal);
		editTextNormal.setVisibility(View.GONE);
		editTextDescription = (EditText) findViewById(R.id.edit_text_description);
		editTextDescription.setVisibility(View.GONE);
		
		okButton.setText(Globals.GetLanguageItem("OkButtonLabel", "OK"));
		
		// The listener reads dataType and intent only when clicked, and clicks arrive after
		// onCreate has assigned both.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> newValues = new ArrayList<String>();
				// The same test as the visibility choice below, so OK reads the editor that was
				// shown and the list always holds exactly one string.
				if (dataType.equals("Numeric")) {
					newValues.add(editTextNumeric.getText().toString());
				} else if (dataType.equals("Description")) {
					newValues.add(editTextDescription.getText().toString());
				} else {
					newValues.add(editTextNormal.getText().toString());
				}
				intent.putExtra("newValues", newValues);
				setResult(RESULT_OK, intent);
				finish();
				// Called right after finish so the closing activity uses the swipe animation
				// instead of the default one.
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
		intent = getIntent();
		String itemCode = intent.getStringExtra("itemCode");
		String addInfId = intent.getStringExtra("addInfId");
		String value = intent.getStringExtra("value");
		
		try {
			
			// Procura o ticket
			for (int i=0; i<Globals.loadedRecords.length(); i++) {
				// The per-record try lets a record without an itemCode be skipped instead of
				// ending the search; the first match wins.
				try {
					if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
						jsonItem = Globals.loadedRecords.getJSONObject(i);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (jsonItem != null) {
				if (jsonItem.has("ticket")) {
					try {
						// Only the first ticket of the item's ticket array is used; an empty array
						// leaves jsonTicket null and skips the rest of the setup.
						jsonTicket = jsonItem.getJSONArray("ticket").getJSONObject(0);
					} catch (JSONException e) {
						jsonTicket = null;
						e.printStackTrace();
					}
				}
				if (jsonTicket != null) {
					// getString throws JSONException when ticketId or a later required key is
					// missing, jumping to the outer catch and leaving the remaining setup undone.
					ticketAddInfEditTitleBar.setText(jsonTicket.getString("ticketId"));
					
					int addInfSize = jsonTicket.getJSONArray("addInf").length();
					for (int i=0; i<addInfSize; i++) {
						if (jsonTicket.getJSONArray("addInf").getJSONObject(i).getString("addInfId").equals(addInfId)) {
							jsonAddInf = jsonTicket.getJSONArray("addInf").getJSONObject(i);
							break;
						}						
					}

					if (jsonAddInf != null) {
						ticketAddInfEditTitle.setText(jsonAddInf.getString("addInfName"));
						dataType = jsonAddInf.getString("dataType");
						// Compared with the string "1"; any other value leaves the editor
						// writable.
						String readOnly = jsonAddInf.getString("readOnly");
						if (dataType.equals("Numeric")) {
							editTextNumeric.setVisibility(View.VISIBLE);
							editTextNumeric.setText(value);
							String notFormatNumber = jsonAddInf.getString("notFormatNumber");
							// The watcher is added after setText, so the initial value does not
							// pass through it.
							editTextNumeric.addTextChangedListener(new MoneyTextWatcher(notFormatNumber));
							if (readOnly.equals("1")) {
								// Removing the key listener stops typing and disabling the view
								// stops interaction, so OK returns the shown value unchanged.
								editTextNumeric.setKeyListener(null);
								editTextNumeric.setEnabled(false);
							}
						} else if (dataType.equals("Description")) {
							editTextDescription.setVisibility(View.VISIBLE);
							editTextDescription.setText(value);
							if (readOnly.equals("1")) {
								editTextDescription.setKeyListener(null);
								editTextDescription.setEnabled(false);
							}
						} else {
							editTextNormal.setVisibility(View.VISIBLE);
							editTextNormal.setText(value);
							if (readOnly.equals("1")) {
								editTextNormal.setKeyListener(null);
								editTextNormal.setEnabled(false);
							}
						}
					}
				}		
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity so the caller
		// receives RESULT_CANCELED.
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}

}
