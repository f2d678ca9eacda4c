/*
 * Plays an audio attachment whose path and title arrive as intent extras. One image button toggles
 * between playing and stopped. The player and the playing flag are shared by the tap handler, the
 * completion listener and the lifecycle callbacks. Every stop path releases the player and
 * restores the idle icon.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

public class TicketAttAudio extends Activity {
	
	private static final String TAG = "TicketAttAudioActivity";
	private String path = "";
	private LinearLayout ticketAttAudioBackButton;
	private TextView ticketAttAudioTitle;
	private ImageView ticketAttAudioButton;
	private Intent intent;
	private MediaPlayer player = null;
	/**
	 * True only between a successful start and the next stop, completion, failure or resume; it
	 * decides which branch a tap takes.
	 */
	private boolean playing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_att_audio);
		Log.i(TAG, "onCreate");
		intent = getIntent();
		String attName = intent.getStringExtra("attName");
		path = intent.getStringExtra("path");
		
    	ticketAttAudioBackButton = (LinearLayout) findViewById(R.id.ticket_att_audio_back_button);
    	ticketAttAudioBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});
    	
    	ticketAttAudioTitle = (TextView) findViewById(R.id.ticket_att_audio_title_bar);
    	ticketAttAudioButton = (ImageView) findViewById(R.id.ticket_att_audio_button);
    	
    	ticketAttAudioTitle.setText(attName);
    	ticketAttAudioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BtnPlayPause();
			}
		});
    	
    	// Success is the default result; only a failed prepare replaces it with a cancelled result
    	// before closing.
    	setResult(RESULT_OK, intent);
    	
	}
	
	// BOTAO E INICIO - PAUSA / STOP
	private void BtnPlayPause()
	{
		if(playing == false){
			player = new MediaPlayer();
			try {
				player.setOnCompletionListener (new MediaPlayer.OnCompletionListener() {
		            public void onCompletion(MediaPlayer arg0) {
		               // Guard so that a completion arriving after a manual stop does nothing.
		               if(playing){
		            	   player.stop();
		            	   player.release();
						   player = null;
						   playing = false;
		            	   ticketAttAudioButton.setImageResource(R.drawable.audio);
		               }
		            }
		        });

				// Swaps the cache-directory prefix for the app's content URI prefix, so the cache
				// dir plus /x.mp3 becomes that prefix plus /x.mp3; paths outside the cache dir
				// pass through unchanged.
				String fixedUrl = path.replace(this.getCacheDir().getAbsolutePath(), "content://br.com.brilabex.qualitor.localfile.read");
				player.setDataSource(fixedUrl);
				// Prepares synchronously, so the tap waits until the source is ready, and an
				// unreadable source lands in the catch.
				player.prepare();
				player.start();
				playing = true;
				ticketAttAudioButton.setImageResource(R.drawable.audio_1);
			} catch (IOException e) {
				e.printStackTrace();
				// Frees the half-built player, resets state and icon, then closes with a cancelled
				// result.
				player.release();
				player = null;
				playing = false;
				ticketAttAudioButton.setImageResource(R.drawable.audio);
				setResult(RESULT_CANCELED, intent);
    			finish();
			}
		}
		else{
			player.stop();
			player.release();
			player = null;
			playing = false;
			ticketAttAudioButton.setImageResource(R.drawable.audio);
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// Forces the idle state on return, since onPause has already released any player, so the
    	// next tap builds a fresh one.
    	playing = false;
    	ticketAttAudioButton.setImageResource(R.drawable.audio);
    }
    
	@Override
	public void onPause() {
		super.onPause();
		if (player != null) {
			player.release();
			player = null;			
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}
	

}
