/*
 * Collects one follow-up for a ticket: a description, a type, a duration or start and end times, a
 * solution flag and any number of attachments (camera photo, gallery picture or audio recording),
 * then uploads them. onCreate finds the ticket record in Globals.loadedRecords by the "itemCode"
 * extra, shows the default type and requests storage and camera permissions. Each sub-screen is
 * started with startActivityForResult and answered in onActivityResult, keyed by the ACTION_
 * codes. Every media result passes through the attachment info screen (ACTION_ATTCLASS), which
 * adds an entry to files or updates one. Save renames the entries and uploads them one at a time
 * through SetAttachmentThread; each success callback removes the head and starts the next, and
 * once files is empty SetFollowUpThread sends the follow-up, whose success finishes with
 * RESULT_OK.
 */
package br.com.brilabex.qualitor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.FileHelper;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.ITicketFollowUpAttachAdapterCaller;
import br.com.brilabex.qualitor.helpers.ITimePickerFragmentCaller;
import br.com.brilabex.qualitor.helpers.KeyboardHelper;
import br.com.brilabex.qualitor.helpers.ListViewHelper;
import br.com.brilabex.qualitor.helpers.TicketFollowUpAttachAdapter;
import br.com.brilabex.qualitor.helpers.TicketFollowUpAttachEntity;
import br.com.brilabex.qualitor.helpers.TimePickerFragment;
import br.com.brilabex.qualitor.threads.ISetAttachmentCaller;
import br.com.brilabex.qualitor.threads.ISetFollowUpCaller;
import br.com.brilabex.qualitor.threads.SetAttachmentThread;
import br.com.brilabex.qualitor.threads.SetFollowUpThread;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketSetFollowUp extends FragmentActivity implements ITicketFollowUpAttachAdapterCaller, ITimePickerFragmentCaller, ISetFollowUpCaller, ISetAttachmentCaller {

    private static final String TAG = "TicketSetFollowUpActivity";
    /**
     * Request codes that onActivityResult uses to tell results apart. ACTION_ATTCLASS is used by
     * the photo, gallery, audio and edit paths alike, so all of them end in the same branch that
     * stores the attachment.
     */
    private static final int ACTION_FLWTYPEID = 1;
    private static final int ACTION_SETDATES = 2;
    private static final int ACTION_TAKEPICTURE = 3;
    private static final int ACTION_ATTCLASS = 4;
    private static final int ACTION_GETPICTURE = 5;
    private static final int ACTION_RECORDAUDIO = 6;
    /**
     * Code passed to every ActivityCompat.requestPermissions call in onCreate.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private TextView ticketSetFollowUpTitleBar = null;
    private TextView ticketFollowUpDescriptionSection = null;
    private TextView ticketFollowUpDescription = null;
    private CheckBox ticketFollowUpSolution = null;
    private TextView ticketFollowUpDataSection = null;
    private TableRow ticketFollowUpTypeRow = null;
    private TextView ticketFollowUpTypeLabel = null;
    private TextView ticketFollowUpType = null;
    private TableRow ticketFollowUpDurationRow = null;
    private TableRow ticketFollowUpDurationSep = null;
    private TextView ticketFollowUpDurationLabel = null;
    private TextView ticketFollowUpDuration = null;
    private TableRow ticketFollowUpStartdateRow = null;
    private TableRow ticketFollowUpStartdateSep = null;
    private TextView ticketFollowUpStartdateLabel = null;
    private TextView ticketFollowUpStartdate = null;
    private TableRow ticketFollowUpEnddateRow = null;
    private TextView ticketFollowUpEnddateLabel = null;
    private TextView ticketFollowUpEnddate = null;
    private TextView ticketFollowUpAttachSection = null;
    private ListView ticketFollowUpAttachList = null;
    private TextView ticketFollowUpFilesSection = null;
    private TableRow ticketFollowUpPhotoRow = null;
    private TextView ticketFollowUpPhotoLabel = null;
    private TableRow ticketFollowUpPhotofilesRow = null;
    private TextView ticketFollowUpPhotofilesLabel = null;
    private TableRow ticketFollowUpAudioRow = null;
    private TextView ticketFollowUpAudioLabel = null;
    private Button doneButton = null;
    private Button cancelButton = null;
    /**
     * The intent that started this screen; it is handed back through setResult on cancel and on a
     * successful send. The intent parameter of onActivityResult hides this field inside that
     * method.
     */
    private Intent intent = null;
    /**
     * Each task field is non-null while its upload runs. StartSaveFlwUp and StartSaveAtt do
     * nothing unless both fields are null, so only one request is in flight at a time.
     */
    private SetFollowUpThread mSetFollowUpTask = null;
    private SetAttachmentThread mSetAttachmentTask = null;
    private Globals appDelegate = null;
    /**
     * jsonItem is the first record in Globals.loadedRecords whose itemCode matches. jsonTicket is
     * element 0 of its "ticket" array and supplies ticketId, the "flwUpType" choices and the
     * existing "att" list.
     */
    private JSONObject jsonItem = null;
    private JSONObject jsonTicket = null;
    /**
     * Pending attachments in upload order. StartSaveAtt always sends index 0, and setAttachmentOK
     * removes it, so the list shrinks from the front as uploads succeed.
     */
    private List<TicketFollowUpAttachEntity> files = new ArrayList<>();
    private String itemCode = "";
    private String ticketId = "";
    /**
     * Stays empty until onCreate selects the default type or the type screen returns one; it is
     * sent as is with the follow-up.
     */
    private String flwUpTypeId = "";
    /**
     * A single fragment reused for every duration pick; SelectDuration seeds its calendar from the
     * current duration text before each show.
     */
    private DialogFragment timePickerFragment = new TimePickerFragment();
    /**
     * Numbers the cache files named tmp_ticket_new_att_N so that each photo, gallery pick or
     * recording gets its own name. It goes up once for each accepted media result.
     */
    private int newAttCounter = 0;
    /**
     * Counts attachments uploaded from this screen. RenameAttFiles adds it to the numbering
     * because jsonTicket's "att" list is not refreshed here, so a retry after a partial failure
     * does not reuse a number already sent.
     */
    private int attSent = 0;
    /**
     * Null whenever no dialog is open. StartSaveFlwUp and StartSaveAtt open one only when this is
     * null, so a chain of uploads shares one dialog.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_set_follow_up);
        // The application object is the Globals subclass. GetLanguageItem(key, fallback) supplies
        // each translated label, and its second argument is the text used by default.
        this.appDelegate = (Globals) getApplicationContext();
        this.intent = getIntent();

        this.doneButton = (Button) findViewById(R.id.ticket_setfollowup_done_button);
        this.cancelButton = (Button) findViewById(R.id.ticket_setfollowup_cancel_button);
        this.ticketSetFollowUpTitleBar = (TextView) findViewById(R.id.ticket_setfollowup_title_bar);
        this.doneButton.setText(this.appDelegate.GetLanguageItem("DoneButtonLabel", "Finish"));
        this.ticketSetFollowUpTitleBar.setText(this.appDelegate.GetLanguageItem("SetFollowUpTitleLabel", "FOLLOW-UP"));

        this.ticketFollowUpDescriptionSection = (TextView) findViewById(R.id.ticket_followup_description_section);
        this.ticketFollowUpDescription = (TextView) findViewById(R.id.ticket_followup_description);
        this.ticketFollowUpDataSection = (TextView) findViewById(R.id.ticket_followup_data_section);
        this.ticketFollowUpTypeRow = (TableRow) findViewById(R.id.ticket_followup_type_row);
        this.ticketFollowUpTypeLabel = (TextView) findViewById(R.id.ticket_followup_type_label);
        this.ticketFollowUpType = (TextView) findViewById(R.id.ticket_followup_type);
        this.ticketFollowUpDurationRow = (TableRow) findViewById(R.id.ticket_followup_duration_row);
        this.ticketFollowUpDurationSep = (TableRow) findViewById(R.id.ticket_followup_duration_sep);
        this.ticketFollowUpDurationLabel = (TextView) findViewById(R.id.ticket_followup_duration_label);
        this.ticketFollowUpDuration = (TextView) findViewById(R.id.ticket_followup_duration);
        this.ticketFollowUpStartdateRow = (TableRow) findViewById(R.id.ticket_followup_startdate_row);
        this.ticketFollowUpStartdateSep = (TableRow) findViewById(R.id.ticket_followup_startdate_sep);
        this.ticketFollowUpStartdateLabel = (TextView) findViewById(R.id.ticket_followup_startdate_label);
        this.ticketFollowUpStartdate = (TextView) findViewById(R.id.ticket_followup_startdate);
        this.ticketFollowUpEnddateRow = (TableRow) findViewById(R.id.ticket_followup_enddate_row);
        this.ticketFollowUpEnddateLabel = (TextView) findViewById(R.id.ticket_followup_enddate_label);
        this.ticketFollowUpEnddate = (TextView) findViewById(R.id.ticket_followup_enddate);
        this.ticketFollowUpAttachSection = (TextView) findViewById(R.id.ticket_followup_attach_section);
        ticketFollowUpAttachList = (ListView) findViewById(R.id.ticket_followup_attach_list);
        this.ticketFollowUpFilesSection = (TextView) findViewById(R.id.ticket_followup_files_section);
        this.ticketFollowUpPhotoRow = (TableRow) findViewById(R.id.ticket_followup_photo_row);
        this.ticketFollowUpPhotoLabel = (TextView) findViewById(R.id.ticket_followup_photo_label);
        this.ticketFollowUpPhotofilesRow = (TableRow) findViewById(R.id.ticket_followup_photofiles_row);
        this.ticketFollowUpPhotofilesLabel = (TextView) findViewById(R.id.ticket_followup_photofiles_label);
        this.ticketFollowUpAudioRow = (TableRow) findViewById(R.id.ticket_followup_audio_row);
        this.ticketFollowUpAudioLabel = (TextView) findViewById(R.id.ticket_followup_audio_label);
        this.ticketFollowUpSolution = (CheckBox) findViewById(R.id.idsolucao);

        this.ticketFollowUpSolution.setText(this.appDelegate.GetLanguageItem("TicketFollowUpSolution", "Register as a solution"));
        this.ticketFollowUpDescriptionSection.setText(this.appDelegate.GetLanguageItem("DescriptionSectionLabel", "DESCRIPTION"));
        this.ticketFollowUpDescription.setText("");
        this.ticketFollowUpDataSection.setText(this.appDelegate.GetLanguageItem("DataSectionLabel", "DATA"));
        this.ticketFollowUpTypeLabel.setText(this.appDelegate.GetLanguageItem("TypeLabel", "Type"));
        this.ticketFollowUpType.setText("");
        this.ticketFollowUpDurationLabel.setText(this.appDelegate.GetLanguageItem("DurationLabel", "Duration"));
        this.ticketFollowUpDuration.setText("");
        this.ticketFollowUpStartdateLabel.setText(this.appDelegate.GetLanguageItem("StartTimeLabel", "Start"));
        this.ticketFollowUpStartdate.setText("");
        this.ticketFollowUpEnddateLabel.setText(this.appDelegate.GetLanguageItem("EndTimeLabel", "Finish"));
        this.ticketFollowUpEnddate.setText("");
        this.ticketFollowUpAttachSection.setText(this.appDelegate.GetLanguageItem("FilesAttachesSectionLabel", "ATTACHMENTS"));
        this.ticketFollowUpFilesSection.setText(this.appDelegate.GetLanguageItem("FilesSectionLabel", "ATTACH"));
        this.ticketFollowUpPhotoLabel.setText(this.appDelegate.GetLanguageItem("PhotoLabel", "Picture"));
        this.ticketFollowUpPhotofilesLabel.setText(this.appDelegate.GetLanguageItem("PhotoFilesLabel", "Library picture"));
        this.ticketFollowUpAudioLabel.setText(this.appDelegate.GetLanguageItem("AudioLabel", "Audio recording"));

        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
            }
        });

        this.ticketFollowUpTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectFlwUpType();
            }
        });

        // Model "2" hides the duration, start and end rows and attaches no listeners to them.
        // Those fields then stay empty and are sent as empty strings.
        if (Globals.globalModelId.equals("2")) {
            this.ticketFollowUpDurationRow.setVisibility(View.GONE);
            this.ticketFollowUpDurationSep.setVisibility(View.GONE);
            this.ticketFollowUpStartdateRow.setVisibility(View.GONE);
            this.ticketFollowUpStartdateSep.setVisibility(View.GONE);
            this.ticketFollowUpEnddateRow.setVisibility(View.GONE);
        } else {
            // The start and end rows both open the same dates screen, which returns start, end and
            // duration together.
            this.ticketFollowUpDurationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectDuration();
                }
            });

            this.ticketFollowUpStartdateRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectDates();
                }
            });

            this.ticketFollowUpEnddateRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectDates();
                }
            });
        }

        this.ticketFollowUpPhotoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TakePicture();
            }
        });

        this.ticketFollowUpPhotofilesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetPicture();
            }
        });

        this.ticketFollowUpAudioRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordAudio();
            }
        });

        // A linear scan in which the first match wins. If no record matches, jsonItem stays null,
        // no type is preselected and ticketId stays "".
        this.itemCode = this.intent.getStringExtra("itemCode");
        try {
            for (int i = 0; i < Globals.loadedRecords.length(); i++) {
                if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(this.itemCode)) {
                    this.jsonItem = Globals.loadedRecords.getJSONObject(i);
                    break;
                }
            }
            if (this.jsonItem != null) {
                // Only the first element of the "ticket" array is used.
                if (this.jsonItem.has("ticket"))
                    this.jsonTicket = this.jsonItem.getJSONArray("ticket").getJSONObject(0);
                if (this.jsonTicket != null) {
                    this.ticketId = this.jsonTicket.getString("ticketId");
                    if (this.jsonTicket.has("flwUpType")) {
                        JSONArray arrFlwUpType = this.jsonTicket.getJSONArray("flwUpType");
                        for (int i = 0; i < arrFlwUpType.length(); i++) {
                            JSONObject flwUpType = arrFlwUpType.getJSONObject(i);
                            // While no type is chosen, the entry with id "1" becomes the default
                            // and its name is shown. The second test only shows the name for an id
                            // that was already chosen.
                            if (this.flwUpTypeId == "" && flwUpType.getString("flwUpTypeId").equals("1")) {
                                this.flwUpTypeId = "1";
                                this.ticketFollowUpType.setText(flwUpType.getString("flwUpTypeName"));
                                break;
                            }
                            if (this.flwUpTypeId != "" && flwUpType.getString("flwUpTypeId").equals(this.flwUpTypeId)) {
                                this.ticketFollowUpType.setText(flwUpType.getString("flwUpTypeName"));
                                break;
                            }
                        }
                    }
                }
            }
            // Which permissions are requested depends on what is already granted. If write storage
            // is missing, all three are requested, or only the two storage ones when the camera is
            // already allowed. If only the camera is missing, only the camera is requested. The
            // requests sit inside the try, so a JSONException while reading the record skips them.
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
                else
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSIONS);
            } else if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_PERMISSIONS);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Binds the list even when it is empty, so the attachment area starts in step with files.
        LoadAttachLvw();
    }

    /**
     * With no attachments, the description is required: blank or whitespace-only text puts focus
     * and the keyboard on it and sends nothing. With attachments, the description is not checked
     * here, and the follow-up is sent later from setAttachmentOK after the last file succeeds.
     */
    private void Save() {
        if (this.files.size() == 0) {
            if (this.ticketFollowUpDescription.getText().toString().trim().length() == 0) {
                this.ticketFollowUpDescription.requestFocus();
                KeyboardHelper.showKeyboard(this, this.ticketFollowUpDescription);
            } else
                StartSaveFlwUp();
        } else {
            // Renaming has to come first, because the upload sends files.get(0) under its Name.
            RenameAttFiles();
            StartSaveAtt();
        }
    }

    /**
     * Sends the follow-up with the fields' displayed text: duration as "HH:mm", and start and end
     * as the dates screen returned them. The solution checkbox is sent as "Y" or "N". When this
     * follows the attachment uploads, their progress dialog is still open and is reused.
     */
    private void StartSaveFlwUp() {
        if (this.mSetAttachmentTask == null && this.mSetFollowUpTask == null) {
            if (this.progressDialog == null)
                OpenProgressDialog(this.appDelegate.GetLanguageItem("SendingDataLabel", "Sending data"));
            this.mSetFollowUpTask = new SetFollowUpThread();
            String solution = "N";
            if (this.ticketFollowUpSolution.isChecked())
                solution = "Y";
            this.mSetFollowUpTask.setFollowUp(
                    this,
                    this.itemCode,
                    this.ticketId,
                    this.flwUpTypeId,
                    this.ticketFollowUpDescription.getText().toString(),
                    this.ticketFollowUpDuration.getText().toString(),
                    this.ticketFollowUpStartdate.getText().toString(),
                    this.ticketFollowUpEnddate.getText().toString(),
                    solution);
        }
    }

    // Names new attachments "<itemCode>-AttNNN<ext>", numbered after the highest existing attId and those already sent from here.
    private void RenameAttFiles() {
        String counter = "";
        String extension = "";
        JSONArray arrAtt = new JSONArray();
        // jsonTicket must be non-null here. A missing or unreadable "att" array counts as no
        // existing attachments, so numbering starts at 1 plus attSent.
        if (this.jsonTicket.has("att")) {
            try {
                arrAtt = this.jsonTicket.getJSONArray("att");
            } catch (JSONException e) {
                e.printStackTrace();
                arrAtt = new JSONArray();
            }
        }
        int attCounter = 0;
        // Finds the highest attId. Entries without a numeric attId are logged and skipped.
        for (int i = 0; i < arrAtt.length(); i++) {
            try {
                JSONObject att = arrAtt.getJSONObject(i);
                int attId = att.getInt("attId");
                if (attId > attCounter)
                    attCounter = attId;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Worked example: existing attIds 3 and 7 with attSent 0 give 8 for the first file. With
        // itemCode "X" and files "IMG.jpg" and "rec", the names become "X-Att008.jpg" and
        // "X-Att009". If two uploads had already succeeded before a failure, attSent is 2 and
        // numbering starts at 10.
        attCounter += 1 + this.attSent;
        for (int i = 0; i < this.files.size(); i++) {
            try {
                counter = "";
                extension = "";
                String name = this.files.get(i).Name;
                // The extension is taken from the last dot and includes the dot. Names with no
                // dot, or ending in a dot, get no extension.
                if (name.indexOf(".") > -1 && !name.endsWith("."))
                    extension = name.substring(name.lastIndexOf("."));
                counter = String.valueOf(attCounter);
                // Left-pads with zeros to at least three digits: 8 becomes "008", while 1000 stays
                // "1000".
                while (counter.length() < 3)
                    counter = "0" + counter;
                this.files.get(i).Name = this.itemCode + "-" + "Att" + counter + extension;
                attCounter++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Rebinds the list so the new names are shown.
        LoadAttachLvw();
    }

    /**
     * Uploads only the head of files. The next upload is started by setAttachmentOK, and the
     * follow-up itself only after the list is empty.
     */
    private void StartSaveAtt() {
        if (this.mSetAttachmentTask == null && this.mSetFollowUpTask == null) {
            if (this.progressDialog == null)
                OpenProgressDialog(this.appDelegate.GetLanguageItem("SendingDataLabel", "Sending data"));
            this.mSetAttachmentTask = new SetAttachmentThread();
            this.mSetAttachmentTask.setAttachment(this, this.ticketId, this.itemCode, this.files.get(0));
        }
    }

    /**
     * Passes the current id so the selection screen knows it. The result is applied in the
     * ACTION_FLWTYPEID branch of onActivityResult.
     */
    private void SelectFlwUpType() {
        Intent intent = new Intent(this, TicketFlwUpTypeSelect.class);
        intent.putExtra("flwUpTypeId", this.flwUpTypeId);
        intent.putExtra("itemCode", this.itemCode);
        startActivityForResult(intent, ACTION_FLWTYPEID);
        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
    }

    private void SelectDates() {
        Intent intent = new Intent(this, TicketSetFollowUpDates.class);
        // Sends the current start and end text. On RESULT_OK, start, end and duration are all
        // replaced with what the screen returns.
        intent.putExtra("startDate", this.ticketFollowUpStartdate.getText());
        intent.putExtra("endDate", this.ticketFollowUpEnddate.getText());
        startActivityForResult(intent, ACTION_SETDATES);
        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
    }

    private void TakePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to this content URI. onActivityResult then looks for
        // tmp_take_picture.jpg in getCacheDir(), and if the file is not there the result is
        // silently ignored.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://br.com.brilabex.qualitor.localfile.write/tmp_take_picture.jpg"));
        startActivityForResult(intent, ACTION_TAKEPICTURE);
    }

    private void GetPicture() {
        // Returns a content URI, which the ACTION_GETPICTURE branch resolves to a file path
        // through the DATA column.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ACTION_GETPICTURE);
    }

    private void RecordAudio() {
        // Picks the next temp name without raising newAttCounter. The ACTION_RECORDAUDIO branch
        // raises it only when the recording file exists, which keeps the counter matched to names
        // actually used.
        String currentName = "tmp_ticket_new_att_" + (this.newAttCounter + 1) + ".m4a";
        Intent intent = new Intent(this, AudioRecorder.class);
        File newFile = new File(getCacheDir(), currentName);
        intent.putExtra("pathFileRec", newFile.getAbsolutePath());
        startActivityForResult(intent, ACTION_RECORDAUDIO);
        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
    }

    /**
     * An empty duration starts the picker at "00:01". Text of 5 or more characters is read as
     * "HH:mm" from positions 0–2 and 3–5, so "02:30" seeds hour 2 and minute 30. Shorter text
     * leaves the calendar as it was, and parse errors are only logged.
     */
    private void SelectDuration() {
        String durationStr = this.ticketFollowUpDuration.getText().toString();
        if (durationStr.length() == 0)
            durationStr = "00:01";
        if (durationStr.length() >= 5) {
            try {
                int hour = Integer.parseInt(durationStr.substring(0, 2));
                int minutes = Integer.parseInt(durationStr.substring(3, 5));
                ((TimePickerFragment) this.timePickerFragment).mCalendar.set(1, 1, 1900, hour, minutes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((TimePickerFragment) this.timePickerFragment).mCaller = this;
        // Setting mCaller first routes the picked time to onTimePickerSelect.
        this.timePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void OpenProgressDialog(String message) {
        // Shows a modal progress dialog with no title; the handle is kept so CloseProgressDialog
        // can dismiss it.
        this.progressDialog = ProgressDialog.show(this, "", message);
    }

    /**
     * Errors from dismiss are swallowed. The field is always reset to null afterwards, so the next
     * send opens a fresh dialog.
     */
    private void CloseProgressDialog() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing())
                this.progressDialog.dismiss();
        } catch (Exception e) {
        } finally {
            this.progressDialog = null;
        }
    }

    /**
     * A plain message box; its OK button only closes it. The upload error callbacks use it to show
     * the failure text.
     */
    public void showError(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(TicketSetFollowUp.this).create();
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Each request code leads to one branch. The media branches replace the local intent with a
     * new one that opens the attachment info screen, so photo, gallery and audio results all come
     * back as ACTION_ATTCLASS.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + "resultCode=" + resultCode);
        if (requestCode == ACTION_FLWTYPEID) {
            if (resultCode == RESULT_OK) {
                if (intent == null) return;
                try {
                    // Only an id found in this ticket's "flwUpType" list is accepted. An unknown
                    // id leaves both the id and the shown name unchanged.
                    String flwUpTypeNewId = intent.getStringExtra("flwUpTypeNewId");
                    JSONArray arrFlwUpType = this.jsonTicket.getJSONArray("flwUpType");
                    for (int i = 0; i < arrFlwUpType.length(); i++) {
                        JSONObject flwUpType = arrFlwUpType.getJSONObject(i);
                        if (flwUpType.getString("flwUpTypeId").equals(flwUpTypeNewId)) {
                            this.flwUpTypeId = flwUpTypeNewId;
                            this.ticketFollowUpType.setText(flwUpType.getString("flwUpTypeName"));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == ACTION_SETDATES) {
            if (resultCode == RESULT_OK) {
                if (intent == null) return;
                // All three fields are overwritten, so a missing extra clears that field.
                this.ticketFollowUpStartdate.setText(intent.getStringExtra("newStartDate"));
                this.ticketFollowUpEnddate.setText(intent.getStringExtra("newEndDate"));
                this.ticketFollowUpDuration.setText(intent.getStringExtra("newDuration"));
            }
        } else if (requestCode == ACTION_TAKEPICTURE) {
            if (resultCode == RESULT_OK) {
                try {
                    // Camera flow: check the file exists, take the next temp name, remove any
                    // stale file, decode a smaller bitmap with 400 as the required width and
                    // height, rotate it by its EXIF orientation, and write it as JPEG at quality
                    // 100. The original is then deleted and the info screen is opened.
                    File oldFile = new File(getCacheDir().getAbsolutePath() + "/" + "tmp_take_picture.jpg");
                    if (!oldFile.exists()) return;
                    this.newAttCounter = this.newAttCounter + 1;
                    String currentName = "tmp_ticket_new_att_" + this.newAttCounter + ".jpg";
                    File newFile = new File(getCacheDir(), currentName);
                    if (newFile.exists())
                        newFile.delete();
                    // If createNewFile returns false, nothing further happens, but the counter has
                    // already been raised.
                    if (newFile.createNewFile()) {
                        int REQUIRED_SIZE = 400;
                        Bitmap bitmap = FileHelper.getSmallerBitmap(oldFile.getAbsolutePath(), REQUIRED_SIZE, REQUIRED_SIZE);
                        ExifInterface ei = new ExifInterface(oldFile.getAbsolutePath());
                        // Orientation is read from the original, because Bitmap.compress writes no
                        // EXIF. The rotation is applied to the pixels so the saved JPEG displays
                        // upright.
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = FileHelper.rotateBitmap(bitmap, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = FileHelper.rotateBitmap(bitmap, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = FileHelper.rotateBitmap(bitmap, 270);
                                break;
                        }
                        FileOutputStream out = new FileOutputStream(newFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        bitmap.recycle();
                        // Deleting the original means a later cancelled capture cannot pick up
                        // this stale file.
                        oldFile.delete();
                        intent = new Intent(this, TicketSetFollowUpAttInfo.class);
                        intent.putExtra("attach", newFile.getAbsolutePath());
                        intent.putExtra("mimeType", "image/jpeg");
                        intent.putExtra("fileName", newFile.getName());
                        startActivityForResult(intent, ACTION_ATTCLASS);
                        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == ACTION_ATTCLASS) {
            if (resultCode == RESULT_OK) {
                if (intent == null) return;
                // The returned file must still exist; otherwise the result is dropped.
                File newFile = new File(intent.getStringExtra("attach"));
                if (newFile.exists()) {
                    TicketFollowUpAttachEntity file = null;
                    String fileName = intent.getStringExtra("fileName");
                    // A blank returned name falls back to the file's own name.
                    if (fileName == null || fileName.length() == 0)
                        fileName = newFile.getName();
                    // A case-insensitive name match (Locale.US) updates that entry in place, which
                    // is how an edit opened from onFollowUpAttachClick comes back. Any other name
                    // is appended as a new entry.
                    for (int i = 0; i < files.size(); i++) {
                        if (files.get(i).Name.toLowerCase(Locale.US).equals(fileName.toLowerCase(Locale.US))) {
                            file = files.get(i);
                            file.MimeType = intent.getStringExtra("mimeType");
                            file.Name = fileName;
                            file.Path = newFile.getAbsolutePath();
                            file.AttClassId = intent.getStringExtra("attClassId");
                            file.AttClassName = intent.getStringExtra("attClassName");
                            file.Private = intent.getBooleanExtra("private", false);
                            break;
                        }
                    }
                    if (file == null) {
                        file = new TicketFollowUpAttachEntity();
                        file.MimeType = intent.getStringExtra("mimeType");
                        file.Name = fileName;
                        file.Path = newFile.getAbsolutePath();
                        file.AttClassId = intent.getStringExtra("attClassId");
                        file.AttClassName = intent.getStringExtra("attClassName");
                        file.Private = intent.getBooleanExtra("private", false);
                        this.files.add(file);
                    }
                    LoadAttachLvw();
                }
            }
        } else if (requestCode == ACTION_GETPICTURE) {
            try {
                // A cancelled pick, or a result with no data URI, does nothing.
                if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                    Uri selectedImage = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String filePath;
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    } finally {
                        // The cursor is closed even if reading the column throws. Any such error
                        // reaches the outer catch and is only logged.
                        cursor.close();
                    }
                    // A picture with no file path on disk is ignored.
                    if (filePath == null || filePath.length() == 0) return;
                    String extension = "";
                    if (filePath.indexOf(".") > -1 && !filePath.endsWith("."))
                        extension = filePath.substring(filePath.lastIndexOf("."));
                    this.newAttCounter = this.newAttCounter + 1;
                    String currentName = "tmp_ticket_new_att_" + this.newAttCounter + extension;
                    File newFile = new File(getCacheDir(), currentName);
                    if (newFile.exists())
                        newFile.delete();
                    intent = new Intent(this, TicketSetFollowUpAttInfo.class);
                    intent.putExtra("attach", filePath);
                    String mimeType = FileHelper.getMimeType(filePath);
                    if (!mimeType.startsWith("image/"))
                        mimeType = "image/jpeg";
                    intent.putExtra("mimeType", mimeType);
                    intent.putExtra("fileName", currentName);
                    startActivityForResult(intent, ACTION_ATTCLASS);
                    overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == ACTION_RECORDAUDIO) {
            if (resultCode == RESULT_OK) {
                if (intent == null) return;
                try {
                    String pathFileRec = intent.getStringExtra("pathFileRec");
                    File newFile = new File(pathFileRec);
                    if (newFile.exists()) {
                        // Raises the counter so the next recording's predicted name in RecordAudio
                        // moves past this one.
                        this.newAttCounter = this.newAttCounter + 1;
                        String currentName = newFile.getName();
                        intent = new Intent(this, TicketSetFollowUpAttInfo.class);
                        intent.putExtra("attach", pathFileRec);
                        String mimeType = FileHelper.getMimeType(pathFileRec);
                        if (!mimeType.startsWith("audio/"))
                            mimeType = "audio/mpeg";
                        intent.putExtra("mimeType", mimeType);
                        intent.putExtra("fileName", currentName);
                        startActivityForResult(intent, ACTION_ATTCLASS);
                        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a new adapter over the live files list on every change, then runs the list height
     * helper so the list's size follows the new row count.
     */
    private void LoadAttachLvw() {
        TicketFollowUpAttachAdapter adapter = new TicketFollowUpAttachAdapter(this, this.files);
        this.ticketFollowUpAttachList.setAdapter(adapter);
        ListViewHelper.calculeHeightListView(this.ticketFollowUpAttachList);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling finishes without setResult, so the caller receives
        // RESULT_CANCELED, the same as the cancel button.
        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
    }

    /**
     * Reopens the info screen with every stored value for this entry. Returning the same name
     * updates this entry; returning a changed name appends a new one instead.
     */
    @Override
    public void onFollowUpAttachClick(int position) {
        Intent intent = new Intent(this, TicketSetFollowUpAttInfo.class);
        intent.putExtra("attach", this.files.get(position).Path);
        intent.putExtra("fileName", this.files.get(position).Name);
        intent.putExtra("mimeType", this.files.get(position).MimeType);
        intent.putExtra("attClassId", this.files.get(position).AttClassId);
        intent.putExtra("attClassName", this.files.get(position).AttClassName);
        intent.putExtra("private", this.files.get(position).Private);
        startActivityForResult(intent, ACTION_ATTCLASS);
        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
    }

    /**
     * Any item of the popup removes the entry. position is captured when the long click happens,
     * and the list is rebound right away.
     */
    @Override
    public void onFollowUpAttachLongClick(final int position, View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.attach, popup.getMenu());
        final MenuItem mnuDelete = popup.getMenu().getItem(0);
        mnuDelete.setTitle("Delete");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                files.remove(position);
                LoadAttachLvw();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Gives the thread and adapter callers the application context rather than this activity.
     */
    @Override
    public Context getContext() {
        return this.getApplicationContext();
    }

    /**
     * Formats the picked time as 24-hour "HH:mm", so 1 h 5 min becomes "01:05". Start and end are
     * cleared, so a follow-up carries either a duration from the picker or the values from the
     * dates screen.
     */
    @Override
    public void onTimePickerSelect(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        String formattedDate = sdf.format(calendar.getTime());
        this.ticketFollowUpDuration.setText(formattedDate);
        this.ticketFollowUpStartdate.setText("");
        this.ticketFollowUpEnddate.setText("");
    }

    /**
     * Clears the task first so the guard in StartSaveAtt and StartSaveFlwUp lets the next step
     * start. Worked example: two files lead to two uploads, then the follow-up, all under one
     * progress dialog, with attSent ending at 2.
     */
    @Override
    public void setAttachmentOK(String fileId) {
        this.mSetAttachmentTask = null;
        this.attSent++;
        if (this.files.size() > 0)
            this.files.remove(0);
        LoadAttachLvw();
        if (this.files.size() > 0)
            StartSaveAtt();
        else
            StartSaveFlwUp();
    }

    @Override
    public void setAttachmentNOK(String attachmentId, String message) {
        this.mSetAttachmentTask = null;
        CloseProgressDialog();
        showError(message);
    }

    @Override
    public void setAttachmentCanceled(String fileName) {
        this.mSetAttachmentTask = null;
        CloseProgressDialog();
    }

    /**
     * Hands the launching intent back with RESULT_OK and closes the screen.
     */
    @Override
    public void setFollowUpOK() {
        this.mSetAttachmentTask = null;
        CloseProgressDialog();
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
    }

    @Override
    public void setFollowUpNOK(String error) {
        this.mSetFollowUpTask = null;
        CloseProgressDialog();
        showError(error);
    }

    @Override
    public void setFollowUpCanceled() {
        this.mSetFollowUpTask = null;
        CloseProgressDialog();
    }

}
