/*
 * Shows a checklist item's options as a single-choice list and returns the option the user picks.
 * onCreate reads the option list, the current value and two title texts from the launching intent.
 * It pre-checks the option equal to the current value, then wires the list and the cancel button.
 * Picking a row returns RESULT_OK with a newValue extra, while cancel and back return
 * RESULT_CANCELED; each result reuses the launching intent as its data.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TicketCklFillSelect extends Activity {
	private static final String TAG = "TicketCklFillSelectActivity";
	
	private Button cancelButton;
	private ListView ticketCklFillSelectListview;
	private TextView ticketCklFillSelectTitleBar;

	private TextView ticketCklFillSelectTitle;
	
	/**
	 * The launching intent, reused as the result data, so the returned intent still carries the
	 * extras it arrived with.
	 */
	private Intent intent;

	ArrayList<String> options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate");
		setContentView(R.layout.ticket_ckl_fill_select);

		cancelButton = (Button)findViewById(R.id.ticket_ckl_fill_select_cancel_button);
		ticketCklFillSelectTitleBar = (TextView) findViewById(R.id.ticket_ckl_fill_select_title_bar);
		ticketCklFillSelectTitle = (TextView) findViewById(R.id.ticket_ckl_fill_select_title);
		ticketCklFillSelectListview = (ListView)findViewById(R.id.ticket_ckl_fill_select_listview);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Defines the return for this activity
				setResult(RESULT_CANCELED, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
		// Read before the list is built, because options, value and both titles come from its
		// extras; the cancel listener above only uses it later, when clicked.
		intent = this.getIntent();
        options = intent.getStringArrayListExtra("options");
        final String value = intent.getStringExtra("value");
		
		ticketCklFillSelectTitleBar.setText(intent.getStringExtra("cklName"));
		ticketCklFillSelectTitle.setText(intent.getStringExtra("cklItemName"));
        
		String[] optionsArray = new String[options.size()];
		String[] optionItems = options.toArray(optionsArray);
		
		//Defines the selected item (if any)
		int selectedItemIndex = -1;
		// Linear search for the first option equal to value: for options A, B, C and value B the
		// index becomes 1; with no match it stays -1 and no row is pre-checked.
		for (int j=0; j<options.size(); j++) {
			if (value.equals(options.get(j))) {
				selectedItemIndex = j;
				break;
			}
			
		}
		
		ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.simple_list_item_1, optionItems);
		ticketCklFillSelectListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ticketCklFillSelectListview.setAdapter(arrayAdapter);
		
		if (selectedItemIndex > -1) {
			// setItemChecked marks the row in single-choice mode and setSelection scrolls it into
			// view.
			ticketCklFillSelectListview.setItemChecked(selectedItemIndex, true);
			ticketCklFillSelectListview.setSelection(selectedItemIndex);
		}
		
		ticketCklFillSelectListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				// position indexes options directly because the adapter was built from the same
				// list in the same order.
				intent.putExtra("newValue", options.get(position));
		    	setResult(RESULT_OK, intent);
		    	finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
		    }
		});
		
	}
	
	@Override
	public void onBackPressed() {
		//Defines the return for this activity
		setResult(RESULT_CANCELED, intent);
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CANCELED.
		super.onBackPressed();
        overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}
}
