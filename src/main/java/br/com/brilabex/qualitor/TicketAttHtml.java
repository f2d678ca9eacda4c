/*
 * Shows an attachment in a WebView by loading the path extra, with the attName extra as the header
 * title. Success is reported up front and replaced by a cancelled result only if setting up or
 * loading the view throws.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TicketAttHtml extends Activity {
	
	private static final String TAG = "TicketAttHtmlActivity";
	private LinearLayout ticketAttHtmlBackButton;
	private TextView ticketAttHtmlTitle;
	private Intent intent;
	private WebView ticketAttWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_att_html);
		Log.i(TAG, "onCreate");
		intent = getIntent();
		String attName = intent.getStringExtra("attName");
		String path = intent.getStringExtra("path");
		
    	ticketAttHtmlBackButton = (LinearLayout) findViewById(R.id.ticket_att_html_back_button);
    	ticketAttHtmlBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
    	
    	ticketAttHtmlTitle = (TextView) findViewById(R.id.ticket_att_html_title_bar);
    	ticketAttWebview = (WebView) findViewById(R.id.ticket_att_webview);
    	
    	ticketAttHtmlTitle.setText(attName);
    	// Default result, which the catch below can override.
    	setResult(RESULT_OK, intent);
		
		try {
            WebSettings webSettings = ticketAttWebview.getSettings();
            // JavaScript is switched on before the load so that scripted pages can run.
            webSettings.setJavaScriptEnabled(true);
            // The path is handed to loadUrl unchanged, so it must already be a full URL.
            ticketAttWebview.loadUrl(path);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
        } catch (Exception e) {
           e.printStackTrace();
           setResult(RESULT_CANCELED, intent);
           finish();
        }
	}
	
	@Override
	public void onBackPressed() {
		// Plays the same slide-out animation as the header back button.
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}
	

}
