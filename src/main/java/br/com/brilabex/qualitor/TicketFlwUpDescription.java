/*
 * Shows a read-only follow-up description, taken from the "flwUpDesc" extra, under a title fetched
 * from Globals by the "HistoryLabel" key. Tapping the back layout or pressing the back key closes
 * the screen with a swipe animation. No result is set on either path.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

public class TicketFlwUpDescription extends Activity {
	private static final String TAG = "TicketFlwUpDescriptionActivity";
	private Globals appDelegate = null;

	private LinearLayout cancelButton;
	private TextView ticketFlwUpDescription;
	private TextView ticketFlwUpDescriptionTitleBar;
	
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_flwup_description);
		appDelegate = (Globals)getApplicationContext();
		
        intent = this.getIntent();
		
		ticketFlwUpDescriptionTitleBar = (TextView)findViewById(R.id.ticket_flw_up_description_title_bar);
		ticketFlwUpDescriptionTitleBar.setText(Globals.GetLanguageItem("HistoryLabel", "History"));
		
		ticketFlwUpDescription = (TextView)findViewById(R.id.ticket_flw_up_description);
		ticketFlwUpDescription.setText(intent.getStringExtra("flwUpDesc"));
		
		// The back control is a LinearLayout, so a tap anywhere on it closes the screen.
		cancelButton = (LinearLayout)findViewById(R.id.ticket_flw_up_description_back_button);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// No setResult call, so a caller waiting for a result gets the platform default.
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the activity starts finishing, so the swipe replaces the default exit
		// transition.
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}
}
