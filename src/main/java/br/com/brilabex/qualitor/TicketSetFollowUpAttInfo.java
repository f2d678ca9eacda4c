/*
 * Shows an attachment picked for a ticket follow-up and lets the user set its classification and
 * private flag before confirming. Images are shown in a zoomable WebView from an inline HTML
 * snippet; any other attachment shows an audio icon that toggles MediaPlayer playback. Tapping the
 * classification row opens TicketFlwUpAttClassSelect with request code 1, and a confirmed result
 * replaces attClassId and the shown name. Done sends attClassId, attClassName and private back on
 * the launching intent with RESULT_OK; Cancel and Back send RESULT_CANCELED. The player and
 * playing fields are shared by the play toggle, its completion listener and the resume and pause
 * callbacks.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

import java.io.IOException;
import java.util.Locale;

public class TicketSetFollowUpAttInfo  extends Activity {
	private static final String TAG="TicketSetFollowUpAttInfoActivity"; 		
	private Globals appDelegate = null;
	private Intent intent;	
	private TextView ticketSetFollowUpAttInfoTitle;
	private TextView ticketSetFollowUpAttInfoTitleBar;
	private TableRow ticketSetFollowUpAttInfoClassRow;
	private TextView ticketSetFollowUpAttInfoClass;
	private TextView ticketSetFollowUpAttInfoClassLabel;
	private TextView ticketSetFollowUpAttInfoPrivateLabel;
	private ImageView ticketSetFollowUpAttinfoImg;
	private CheckBox ticketSetFollowUpAttinfoPrivate;
	private WebView ticketSetFollowUpAttinfoWebView;
	private Button doneButton;
	private Button cancelButton;
	/**
	 * Held as empty rather than null, so Done never sends a null id when the caller gave none.
	 */
	private String attClassId = "";	
	/**
	 * URL form of the attachment, built once in onCreate and used by both the image HTML and the
	 * audio player.
	 */
	private String path = "";
	private MediaPlayer player = null;
	/**
	 * Decides whether an icon tap starts or stops playback; onResume forces it back to false.
	 */
	private boolean playing = false;	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_set_follow_up_att_info);						
		
		appDelegate = (Globals) getApplicationContext();
		intent = getIntent();
		attClassId = intent.getStringExtra("attClassId");
		if(attClassId==null) attClassId = "";
		String attClassName = intent.getStringExtra("attClassName");
		if(attClassName==null) attClassName = "";
		doneButton = (Button)findViewById(R.id.ticket_setfollowup_attinfo_done_button);		
		cancelButton = (Button)findViewById(R.id.ticket_setfollowup_attinfo_cancel_button);		
		ticketSetFollowUpAttInfoTitle = (TextView)findViewById(R.id.ticket_setfollowup_attinfo_title);			
		ticketSetFollowUpAttInfoTitleBar = (TextView)findViewById(R.id.ticket_setfollowup_attinfo_title_bar);
		ticketSetFollowUpAttInfoClassRow = (TableRow)findViewById(R.id.ticket_setfollowup_attinfo_class_row);
		ticketSetFollowUpAttInfoClass = (TextView)findViewById(R.id.ticket_setfollowup_attinfo_class);
		ticketSetFollowUpAttInfoClassLabel = (TextView)findViewById(R.id.ticket_setfollowup_attinfo_class_label);
		ticketSetFollowUpAttInfoPrivateLabel = (TextView)findViewById(R.id.ticket_setfollowup_attinfo_private_label);
		ticketSetFollowUpAttinfoImg = (ImageView)findViewById(R.id.ticket_setfollowup_attinfo_img);
		ticketSetFollowUpAttinfoWebView = (WebView)findViewById(R.id.ticket_setfollowup_attinfo_webview);
		ticketSetFollowUpAttinfoPrivate = (CheckBox)findViewById(R.id.ticket_setfollowup_attinfo_private);
		boolean isPrivate = intent.getBooleanExtra("private", false);
		ticketSetFollowUpAttinfoPrivate.setChecked(isPrivate);
		
		String attPath = intent.getStringExtra("attach");
		String attMimeType = intent.getStringExtra("mimeType");
		String cachedDir = getCacheDir().getAbsolutePath(); 															
		if(attPath.startsWith(cachedDir)){
			path = attPath.replace(cachedDir, "content://br.com.brilabex.qualitor.localfile.read");
		}else{
			path = "file://" + attPath;
		}
		// Treated as an image when the path ends in .jpg in any letter case or the MIME type
		// starts with image/; every other attachment takes the audio branch.
		if(attPath.toLowerCase(Locale.US).endsWith(".jpg") || (attMimeType!=null && attMimeType.startsWith("image/"))){
			ticketSetFollowUpAttinfoImg.setVisibility(ImageView.GONE);
			findViewById(R.id.ticket_setfollowup_attinfo_img_label).setVisibility(View.GONE);
			try{
				WebSettings webSettings = ticketSetFollowUpAttinfoWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				// The path computed above is placed directly as the img src, so the WebView loads
				// the image from that content or file URL.
				String html = "<html><head></head><body><img src=\"" + path + "\"></body></html>";
				ticketSetFollowUpAttinfoWebView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
				webSettings.setSupportZoom(true);
				webSettings.setBuiltInZoomControls(true);
			}catch(Exception e){
				e.printStackTrace();
			}        			
		}else{
			ticketSetFollowUpAttinfoWebView.setVisibility(WebView.GONE);
			ticketSetFollowUpAttinfoImg.setImageResource(R.drawable.audio);
			ticketSetFollowUpAttinfoImg.setOnClickListener(new View.OnClickListener() {  	    	     
				public void onClick(View v) {
					BtnPlayPause();
				}
			});			
		}
		
		doneButton.setText(appDelegate.GetLanguageItem("DoneButtonLabel", "Finish"));		
		ticketSetFollowUpAttInfoTitleBar.setText(appDelegate.GetLanguageItem("AttachInsertTitleLabel", "ATTACHMENT"));		
		ticketSetFollowUpAttInfoTitle.setText(appDelegate.GetLanguageItem("AttachInsertSectionLabel", "ATTACHMENT DATA"));
		ticketSetFollowUpAttInfoClassLabel.setText(appDelegate.GetLanguageItem("SelectClassTitleLabel", "Classification"));
		ticketSetFollowUpAttInfoClass.setText(attClassName);
		ticketSetFollowUpAttInfoPrivateLabel.setText(appDelegate.GetLanguageItem("privateAttachLabel", "Private"));
		
	    doneButton.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {  
				intent.putExtra("attClassId", attClassId);
				// getText returns a CharSequence, so the name is stored as a CharSequence extra
				// rather than a String.
				intent.putExtra("attClassName", ticketSetFollowUpAttInfoClass.getText());
				intent.putExtra("private", ticketSetFollowUpAttinfoPrivate.isChecked());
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
	    
	    ticketSetFollowUpAttInfoClassRow.setOnClickListener(new View.OnClickListener() {   
			public void onClick(View v) {  
	    		SelectClassification();
			}
		});
		
	}
	
	/**
	 * Toggles playback. When idle, it creates a fresh player, prepares it synchronously, starts it
	 * and switches the icon to audio_1. When playing, it stops and releases the player and
	 * restores the idle icon. An IOException from setDataSource or prepare releases the player and
	 * finishes the activity with RESULT_CANCELED.
	 */
	private void BtnPlayPause(){
		if(!playing){
			player = new MediaPlayer();
			try {
				// When the audio plays to its end, the player is freed and the icon reset, so the
				// next tap starts a new player.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						if(playing){
							player.stop();
							player.release();
							player = null;
							playing = false;
    	        			ticketSetFollowUpAttinfoImg.setImageResource(R.drawable.audio);
						}	        				
					}
				});
				String audioPath = path.replace(getCacheDir().getAbsolutePath(),
    	        		"content://br.com.brilabex.qualitor.localfile.read");
				player.setDataSource(audioPath);	        
				player.prepare();
				player.start();
				playing = true;
				ticketSetFollowUpAttinfoImg.setImageResource(R.drawable.audio_1);        
			} catch (IOException e) {
				e.printStackTrace();
				player.release();
				player = null;
				playing = false;
    			ticketSetFollowUpAttinfoImg.setImageResource(R.drawable.audio);
    			setResult(RESULT_CANCELED,intent);                                      			
				finish();                                    			
			}
		}
		else{
			player.stop();
			player.release();
			player = null;
			playing = false;
    		ticketSetFollowUpAttinfoImg.setImageResource(R.drawable.audio);
		}
	}	
		
	private void SelectClassification() { 
		Intent i = new Intent(this, TicketFlwUpAttClassSelect.class);	    
		// Request code 1 is the only code onActivityResult acts on.
		startActivityForResult(i,1); 
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);  
    }
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);
    	Log.i(TAG, "onActivityResult requestCode="+requestCode+"resultCode="+resultCode);  
			// Only a confirmed pick updates the classification; a cancelled picker leaves the
			// previous one. The shown name is what Done sends back, so the id and name stay in
			// step.
			if (requestCode == 1 && resultCode == RESULT_OK) {
				attClassId = data.getStringExtra("newAttClassId"); 
				ticketSetFollowUpAttInfoClass.setText(data.getStringExtra("newAttClassName"));			
			}
		}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Coming back to the screen always shows the idle icon and clears playing, because onPause
		// may have released the player.
		playing = false;
		ticketSetFollowUpAttinfoImg.setImageResource(R.drawable.audio);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Freeing the player when the screen is left stops audio from continuing in the
		// background.
		if (player != null) {
			player.release();
			player = null;
		}
	}																								
	
    public void onBackPressed () 								
    {   
    	// Back reports a cancel the same way as the Cancel button does.
    	setResult(RESULT_CANCELED,intent);  		    	    		    	
    	super.onBackPressed();  
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);					
    }	
}
