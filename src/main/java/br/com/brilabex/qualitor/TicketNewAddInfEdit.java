/*
 * Edits one additional-information value for a new ticket. The caller passes the field's JSON
 * description in the addInf extra and its current text in the value extra. The screen shows one of
 * three EditTexts, chosen by the JSON dataType. OK reads back from the field that the same
 * dataType selects and returns its text as a one-element list under newValues with RESULT_OK.
 * Cancel and Back return RESULT_CANCELED. The dataType field is the state that links setup to the
 * OK handler.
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

import org.json.JSONObject;

public class TicketNewAddInfEdit extends FragmentActivity {
	
	private static final String TAG="TicketNewAddInfEditActivity"; 		
	private Globals appDelegate = null;
	private Button okButton;
	private Button cancelButton;
	private EditText editTextNumeric;
	private EditText editTextNormal;
	private EditText editTextDescription;
	private TextView ticketAddInfEditTitle;
	private TextView ticketAddInfEditTitleBar;
	private Intent intent;
	/**
	 * Stays empty if the JSON can't be parsed, and then OK falls through to the normal field.
	 */
	private String dataType = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_add_inf_edit);
		Log.i(TAG, "onCreate");  
				
		appDelegate = (Globals) getApplicationContext();
		
		okButton = (Button)findViewById(R.id.ticket_addinf_edit_ok_button);
		cancelButton = (Button)findViewById(R.id.ticket_addinf_edit_cancel_button);
		ticketAddInfEditTitleBar = (TextView)findViewById(R.id.ticket_addinf_edit_title_bar);
		ticketAddInfEditTitle = (TextView)findViewById(R.id.ticket_addinf_edit_title);
		editTextNumeric = (EditText)findViewById(R.id.edit_text_numeric);
		// All three fields start hidden and the JSON branch below reveals one, so a missing or
		// malformed addInf leaves none visible.
		editTextNumeric.setVisibility(EditText.GONE);
		editTextNormal = (EditText)findViewById(R.id.edit_text_normal);
		editTextNormal.setVisibility(EditText.GONE);
		editTextDescription = (EditText)findViewById(R.id.edit_text_description);
		editTextDescription.setVisibility(EditText.GONE);
		
		okButton.setText(appDelegate.GetLanguageItem("OkButtonLabel", "OK"));
		
		okButton.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {
				ArrayList<String> results = new ArrayList<String>();
				// The field read must match the one made visible for the same dataType:
				// "Description" reads editTextDescription, while any other type, including empty,
				// reads editTextNormal.
				if(dataType.equals("Numeric")){
					results.add(editTextNumeric.getText().toString());
				}else if(dataType.equals("Description")){
					results.add(editTextDescription.getText().toString());
				}else{
					results.add(editTextNormal.getText().toString());
				}
				// The result travels back on the launching intent itself, so any extras the caller
				// put there are returned as well.
				intent.putExtra("newValues", results);
	    		setResult(RESULT_OK,intent);  
	    		finish();                                    			
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);					
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {
	    		setResult(RESULT_CANCELED,intent);                                      			
				finish();                                    			
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);					
			}
		});	
		
		// Read after the listeners are attached; that works because clicks are only delivered once
		// onCreate has returned.
		intent = getIntent(); 
		String value = intent.getStringExtra("value");
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(intent.getStringExtra("addInf"));
		} catch (Exception e) {
			e.printStackTrace();
		}    		   		
		ticketAddInfEditTitleBar.setText(appDelegate.GetLanguageItem("NewTicketTitleLabel", "New Ticket"));		
		
		if(jobj!=null) {
			try {				
				ticketAddInfEditTitle.setText(jobj.getString("addInfName"));
				dataType = jobj.getString("dataType"); 
				if(dataType.equals("Numeric")){
					// The watcher is built from the JSON notFormatNumber string and attached after
					// setText, so the initial value is set without passing through it.
					String notFormatNumber = jobj.getString("notFormatNumber");
					editTextNumeric.setVisibility(EditText.VISIBLE);
					editTextNumeric.setText(value);
			        editTextNumeric.addTextChangedListener(new MoneyTextWatcher(notFormatNumber));
				}else if(dataType.equals("Description")){
					editTextDescription.setVisibility(EditText.VISIBLE);
					editTextDescription.setText(value); 					
				}else{
					editTextNormal.setVisibility(EditText.VISIBLE);
					editTextNormal.setText(value); 				
				}
			}catch(Exception e) {							            			
				e.printStackTrace();						
			}																			
		}
		
	}
	
    public void onBackPressed () 								
    {   
    	// setResult has to come before super.onBackPressed, which finishes the activity.
    	setResult(RESULT_CANCELED,intent);  		    	    		    	
    	super.onBackPressed();  
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);					
    }

}
