/*
 * Records one audio clip from the microphone to a file path supplied by the caller, lets the user
 * replay it, and returns RESULT_OK only after a recording has been stopped successfully. Three
 * flags, recording, playing and recorded, gate the buttons: recording starts only when idle,
 * playback only when idle and a clip exists, and Stop ends whichever one is active. Recording goes
 * through a runtime permission check, so it starts either directly or from the permission
 * callback. onPause releases the recorder and player, and onResume rebuilds the flags from whether
 * those objects still exist.
 */
package br.com.brilabex.qualitor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brilabex.qualitor.helpers.Globals;

import java.io.IOException;

public class AudioRecorder extends Activity
{
    private static final String TAG = "AudioRecordActivity";
    private Globals appDelegate = null;

    /**
     * The launching intent, handed back unchanged as the result data by Done, Cancel and Back.
     */
    private Intent intent;

    /**
     * Output file of the recorder and data source of the player, read from the "pathFileRec" extra
     * in onCreate.
     */
    private String pathFileRec = "";

    private TextView audioRecordTitleBar;
    private ImageView micPicture;
    private Button doneButton;
    private Button cancelButton;

    /**
     * Set only when stop() on the recorder succeeds, so it marks a file that holds audio; Done and
     * Play both require it.
     */
    private boolean recorded = false;
    private boolean recording = false;
    private boolean playing = false;

    private ImageView recButton;
    private ImageView stopButton;
    private ImageView playButton;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    /**
     * Request code that onRequestPermissionsResult matches to know an answer belongs to this
     * request.
     */
    private final int MY_PERMISSIONS_RECORD_AUDIO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        setContentView(R.layout.audio_record);

        appDelegate = (Globals)getApplicationContext();

        intent = getIntent();
        pathFileRec = intent.getStringExtra("pathFileRec");

        micPicture = (ImageView) findViewById(R.id.audio_record_mic_picture);
        doneButton = (Button) findViewById(R.id.audio_record_done_button);
        cancelButton = (Button) findViewById(R.id.audio_record_cancel_button);

        recButton = (ImageView) findViewById(R.id.audio_record_rec_button);
        stopButton = (ImageView) findViewById(R.id.audio_record_stop_button);
        playButton = (ImageView) findViewById(R.id.audio_record_play_button);

        audioRecordTitleBar = (TextView) findViewById(R.id.audio_record_title_bar);
        audioRecordTitleBar.setText(Globals.GetLanguageItem("AudioRecorderTitleLabel","AUDIO RECORDER"));

        doneButton.setText(Globals.GetLanguageItem("DoneButtonLabel","Finish"));
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // With no finished clip the click does nothing and the activity stays open.
                if (recorded) {
                    setResult(RESULT_OK,intent);
                    finish();
                    // Called right after finish() so that the exit uses this animation.
                    overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED,intent);
                finish();
                overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
            }
        });

        recButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // BtnRecord runs from here only if the permission is already held; otherwise it
                // runs later from onRequestPermissionsResult.
                requestAudioPermissions();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                BtnStop();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                BtnPlay();
            }
        });

    }

    private void requestAudioPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {

                // Show an explanation to the user, then request the permission.
                Toast.makeText(this, "Permitir que o app do Qualitor grave áudio?", Toast.LENGTH_LONG).show();
                // The toast does not block, so the system dialog opens while the toast is still
                // showing.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);

                // The callback method gets the result of the request.
            }
        } else {
            // The permission is already held, so recording starts at once without a dialog.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                BtnRecord();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is read because only RECORD_AUDIO was requested.
            case MY_PERMISSIONS_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    BtnRecord();


                } else {

                    Toast.makeText(this, "Permissão negada para gravar áudio", Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    private void BtnRecord() {
        // Taps are ignored while playing or recording, so a second tap never creates a second
        // recorder over a running one.
        if (!playing && !recording) {
            try {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // The setters follow the order MediaRecorder requires: the source before the
                // output format, and the format before the output file and encoder, all before
                // prepare.
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setOutputFile(pathFileRec);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                try {
                    // A failed prepare is only logged; start() then throws IllegalStateException,
                    // and the outer catch releases the recorder.
                    recorder.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                recorder.start();
                micPicture.setImageResource(R.drawable.mic_on);
                recording = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Returns to idle so the next tap on Rec can try again; the inner try keeps a
                // failing release from escaping the click handler.
                try {
                    recorder.release();
                    recorder = null;
                    micPicture.setImageResource(R.drawable.mic_off);
                    recording = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }
    }

    private void BtnStop() {
        // Recording is checked first; the two cannot be active together because record and play
        // each refuse to start while the other runs.
        if(recording){
            try {
                recorder.stop();
                recorded = true;
            } catch (RuntimeException e) {
                // stopped before any audio was captured: the file holds no recording
                e.printStackTrace();
                recorded = false;
            }
            recorder.release();
            recorder = null;
            micPicture.setImageResource(R.drawable.mic_off);
            recording = false;
            // The Done button's color follows recorded and shows whether a click on it will
            // finish.
            doneButton.setTextColor(getApplicationContext().getResources().getColor(recorded ? R.color.menu_textcolor : R.color.record_text));
        }else{
            // Stop during playback; when the clip ends by itself, the completion listener does the
            // same cleanup.
            if(playing){
                player.stop();
                player.release();
                player = null;
                playing = false;
            }
        }
    }

    private void BtnPlay() {
        try{
            // Playback needs a finished clip and no active recorder or player.
            if(recording || playing || recorded == false) return;
            player = new MediaPlayer();
            try{
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        // Releases the player when the clip ends and returns to idle, so Play can
                        // start again.
                        if(playing){
                            player.stop();
                            player.release();
                            player = null;
                            playing = false;
                        }
                    }
                });

                String tmpFileName = pathFileRec.replace(getCacheDir().getAbsolutePath(), "content://br.com.brilabex.qualitor.localfile.read");

                Uri uri = Uri.parse(pathFileRec);

                // Plays straight from the file path the recorder wrote.
                player.setDataSource(pathFileRec);
                player.prepare();
                player.start();
                playing = true;
            }catch(IOException e){
                // If the file cannot be opened or prepared, the player is discarded and the state
                // stays idle.
                e.printStackTrace();
                player.release();
                player = null;
                playing = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        // a recording finished before the pause is kept; one started from the permission's answer goes on
        recording = recorder != null;
        // After a pause, both objects are null here, so the flags and the mic icon show idle.
        playing = player != null;
        micPicture.setImageResource(recording ? R.drawable.mic_on : R.drawable.mic_off);
        doneButton.setTextColor(getApplicationContext().getResources().getColor(recorded ? R.color.menu_textcolor : R.color.record_text));
    }

    @Override
    public void onPause(){
        super.onPause();
        // The recorder is released without stop(), so a recording cut off by a pause leaves
        // recorded at its earlier value.
        if(recorder != null){
            recorder.release();
            recorder = null;
        }
        if(player != null){
            player.release();
            player = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The result is set before super, because super.onBackPressed finishes the activity.
        setResult(RESULT_CANCELED,intent);
        super.onBackPressed();
        overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
    }

}
