/*
 * Shows a local image file named by the path extra in an ImageView, under the title from the
 * attName extra. The result stays OK unless setting the image throws. A missing file leaves the
 * view empty and still returns OK.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class TicketAttImage extends Activity {
	
	private static final String TAG = "TicketAttImageActivity";
	private LinearLayout ticketAttImageBackButton;
	private TextView ticketAttImageTitle;
	private ImageView ticketAttImageSrc;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_att_image);
		Log.i(TAG, "onCreate");
		intent = getIntent();
		String attName = intent.getStringExtra("attName");
		String path = intent.getStringExtra("path");
		
    	ticketAttImageBackButton = (LinearLayout) findViewById(R.id.ticket_att_image_back_button);
    	ticketAttImageBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
    	
    	ticketAttImageTitle = (TextView) findViewById(R.id.ticket_att_image_title_bar);
    	ticketAttImageSrc = (ImageView) findViewById(R.id.ticket_att_image_src);
    	
    	ticketAttImageTitle.setText(attName);
    	File imgFile = new  File(path);
    	// Set before loading so that the catch below can replace it with a cancelled result.
    	setResult(RESULT_OK, intent);
    	// A missing file skips loading without any error, and the screen stays open with no image.
    	if(imgFile.exists()){
    		try {
	    	    Uri uri = Uri.fromFile(imgFile);
	    	    ticketAttImageSrc.setImageURI(uri);
	    	} catch (Exception e) {
	    	    e.printStackTrace();
	    	    setResult(RESULT_CANCELED, intent);
	            finish();
	    	}
    	}
    	
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}
	

}
