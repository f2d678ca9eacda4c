/*
 * Runs the screen for opening a ticket: the user types a title and description, picks a template
 * (and, when Globals.globalModelId is "1", a user), fills the template's additional fields and
 * collects photo, gallery-image and audio attachments, each passed through
 * TicketSetFollowUpAttInfo before it joins the list. Child screens are started with
 * startActivityForResult, and onActivityResult dispatches on the ACTION_ request codes. Saving is
 * a chain of background requests whose callbacks start the next step: create the ticket, send the
 * additional fields, upload the attachments one at a time, then finish with RESULT_OK. The flags
 * ticketAdded and addInfAdded and the shrinking files list record progress, so pressing Done again
 * after a failure resumes at the first unfinished step.
 */
package br.com.brilabex.qualitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.DatePickerFragment;
import br.com.brilabex.qualitor.helpers.FileHelper;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.IDatePickerFragmentCaller;
import br.com.brilabex.qualitor.helpers.ITicketAddInfAdapterCaller;
import br.com.brilabex.qualitor.helpers.ITicketFollowUpAttachAdapterCaller;
import br.com.brilabex.qualitor.helpers.KeyboardHelper;
import br.com.brilabex.qualitor.helpers.ListViewHelper;
import br.com.brilabex.qualitor.helpers.TicketAddInfAdapter;
import br.com.brilabex.qualitor.helpers.TicketFollowUpAttachAdapter;
import br.com.brilabex.qualitor.helpers.TicketFollowUpAttachEntity;
import br.com.brilabex.qualitor.threads.AddTicketByTemplateThread;
import br.com.brilabex.qualitor.threads.IAddTicketByTemplateCaller;
import br.com.brilabex.qualitor.threads.ILoadTemplateAddInfCaller;
import br.com.brilabex.qualitor.threads.ISetAttachmentCaller;
import br.com.brilabex.qualitor.threads.ISetTicketAddInfCaller;
import br.com.brilabex.qualitor.threads.LoadTemplateAddInfThread;
import br.com.brilabex.qualitor.threads.SetAttachmentThread;
import br.com.brilabex.qualitor.threads.SetTicketAddInfThread;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the caller interfaces so the worker threads, list adapters and date picker report
 * back into this activity, which then moves the save chain or the form state forward.
 */
public class TicketNew extends FragmentActivity implements
					ITicketFollowUpAttachAdapterCaller,
					IAddTicketByTemplateCaller,
					ISetAttachmentCaller,
					ISetTicketAddInfCaller,
					ITicketAddInfAdapterCaller,
					ILoadTemplateAddInfCaller,
					IDatePickerFragmentCaller {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
	 * child screen returned. ACTION_ADDINFOPT and ACTION_ADDINFEDIT share one handler branch.
	 */
	private static final int ACTION_TEMPLATEID = 1;
	private static final int ACTION_TAKEPICTURE = 2;
	private static final int ACTION_ATTCLASS = 3;
	private static final int ACTION_GETPICTURE = 4;
	private static final int ACTION_RECORDAUDIO = 5;
	private static final int ACTION_ADDINFOPT = 6;
	private static final int ACTION_ADDINFEDIT = 7;
	private static final int ACTION_USERID = 8;
	
	private static final String TAG = "TicketNewActivity";
	private Intent intent;
	
	/**
	 * Each thread field is non-null only while its request is outstanding and is set back to null
	 * in every OK, NOK and canceled callback; Save, StartSaveAtt and SaveAddInf test them to avoid
	 * starting a second request.
	 */
	private AddTicketByTemplateThread mAddTicketByTemplateThread = null;
	private SetTicketAddInfThread mSetTicketAddInfThread = null;
	private SetAttachmentThread mSetAttachmentTask = null;
	private LoadTemplateAddInfThread mLoadTemplateAddInfThread = null;
	
	private Globals appDelegate = null;
	
	private Button doneButton;
	private Button cancelButton;
	
	private TextView ticketNewTitleBar;
	
	private TextView ticketNewTitleSection;
	private TextView ticketNewTitle;
	
	private TextView ticketNewDescriptionSection;
	private TextView ticketNewDescription;
	
	private TextView ticketNewTemplateSection;
	private TextView ticketNewUserSection;
	private TextView ticketNewAddInfSection;
	private TextView ticketNewAttachSection;
	private TextView ticketNewFilesSection;

	private TableLayout ticketNewUserTable;
	private TableRow ticketNewTemplateRow;
	private TableRow ticketNewUserRow;
	private TextView ticketNewTemplateLabel;
	private TextView ticketNewTemplate;
	private TextView ticketNewUserLabel;
	private TextView ticketNewUser;

	private TextView ticketNewPhotoLabel;
	private TextView ticketNewPhotofilesLabel;
	private TextView ticketNewAudioLabel;	
	private TableRow ticketNewPhotoRow;	
	private TableRow ticketNewPhotofilesRow;
	private TableRow ticketNewAudioRow;
	
	private ListView ticketNewAddInfList;
	private ListView ticketNewAttachList;

	/**
	 * Both stay empty until addTicketByTemplateOK stores the values returned for the created
	 * ticket; attachment names and the later uploads depend on them.
	 */
	private String itemCode = "";
	private String ticketId = "";

	private String templateId = "";
	/**
	 * -1 means no contact chosen; Save accepts that only when customerId is non-empty or the user
	 * section is not required.
	 */
	private int contactId = -1;
	private String customerId = "";
	
	/**
	 * Incremented once per accepted photo, gallery pick or recording, so each temporary attachment
	 * in the cache gets its own tmp_ticket_new_att_N name.
	 */
	private int newAttCounter = 0;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Attachments still to be uploaded; during saving the head entry is sent and removed on
	 * success, so the list also records upload progress.
	 */
	private List<TicketFollowUpAttachEntity> files = new ArrayList<TicketFollowUpAttachEntity>();

	/**
	 * Values entered for the template's additional fields, keyed by the numeric addInfId; each
	 * value list replaces the previous one for that id.
	 */
	private HashMap<Integer, ArrayList<String>> addInfValues = new HashMap<Integer, ArrayList<String>>();

	private TicketFollowUpAttachAdapter filesAdapter = null;
	private TicketAddInfAdapter addInfAdapter = null;
	
	/**
	 * Field definitions of the chosen template as loaded by LoadTemplateAddInfThread; empty until
	 * a template is picked.
	 */
	private JSONArray jsonAddInfs = new JSONArray();
	/**
	 * Holds the id of the date field whose picker is open, so onDatePickerSelect knows where to
	 * store the chosen date; cleared after each selection.
	 */
	private String addInfIdEditing = "";
	
	/**
	 * Set once the ticket exists on the server; from then on template and user can no longer be
	 * changed and Save skips ticket creation.
	 */
	private boolean ticketAdded = false;
	/**
	 * Set once the additional fields were sent, so a retried Save goes straight to the
	 * attachments.
	 */
	private boolean addInfAdded = false;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Log.i(TAG,"onCreate");
        setContentView(R.layout.ticket_new);
        
        appDelegate = (Globals)this.getApplicationContext();
        intent = getIntent();
        
        // These Globals flags are static and outlive the previous screen, so they are reset for a
        // fresh form.
        Globals.addInfDisabled = false;
        Globals.attDisabled = false;
        
        doneButton = (Button)findViewById(R.id.ticket_new_done_button);
        cancelButton = (Button)findViewById(R.id.ticket_new_cancel_button);
        
        ticketNewTitleBar = (TextView)findViewById(R.id.ticket_new_title_bar);
        
        doneButton.setText(Globals.GetLanguageItem("DoneButtonLabel", "Finish"));
		ticketNewTitleBar.setText(Globals.GetLanguageItem("NewTicketTitleLabel", "New Ticket"));
		
		ticketNewTitleSection = (TextView)findViewById(R.id.ticket_new_title_section);
        ticketNewTitle = (TextView)findViewById(R.id.ticket_new_title);
        
        ticketNewDescriptionSection = (TextView)findViewById(R.id.ticket_new_description_section);
        ticketNewDescription = (TextView)findViewById(R.id.ticket_new_description);

        ticketNewTemplateSection = (TextView)findViewById(R.id.ticket_new_template_section);
        ticketNewTemplateRow = (TableRow)findViewById(R.id.ticket_new_template_row);
        ticketNewTemplateLabel = (TextView)findViewById(R.id.ticket_new_template_label);
        ticketNewTemplate = (TextView)findViewById(R.id.ticket_new_template);

        ticketNewUserSection = (TextView)findViewById(R.id.ticket_new_user_section);
        ticketNewUserTable = (TableLayout)findViewById(R.id.ticket_new_user_table);
        ticketNewUserRow = (TableRow)findViewById(R.id.ticket_new_user_row);
        ticketNewUserLabel = (TextView)findViewById(R.id.ticket_new_user_label);
        ticketNewUser = (TextView)findViewById(R.id.ticket_new_user);

        ticketNewAddInfSection = (TextView)findViewById(R.id.ticket_new_addinf_section);
        ticketNewAddInfList = (ListView)findViewById(R.id.ticket_new_addinf_list);

        ticketNewAttachSection = (TextView)findViewById(R.id.ticket_new_attach_section);
        ticketNewAttachList = (ListView)findViewById(R.id.ticket_new_attach_list);

        ticketNewFilesSection = (TextView)findViewById(R.id.ticket_new_files_section);

        ticketNewPhotoRow = (TableRow)findViewById(R.id.ticket_new_photo_row);
        ticketNewPhotoLabel = (TextView)findViewById(R.id.ticket_new_photo_label);

        ticketNewPhotofilesRow = (TableRow)findViewById(R.id.ticket_new_photofiles_row);
        ticketNewPhotofilesLabel = (TextView)findViewById(R.id.ticket_new_photofiles_label);

        ticketNewAudioRow = (TableRow)findViewById(R.id.ticket_new_audio_row);
        ticketNewAudioLabel = (TextView)findViewById(R.id.ticket_new_audio_label);

        ticketNewTitleSection.setText(Globals.GetLanguageItem("TitleSectionLabel", "Type the title"));
        ticketNewTitle.setText("");

        ticketNewDescriptionSection.setText(Globals.GetLanguageItem("DescriptionSectionLabel", "DESCRIPTION"));
        ticketNewDescription.setText("");

        ticketNewTemplateSection.setText(Globals.GetLanguageItem("TemplateSectionLabel", "TEMPLATE"));
        ticketNewTemplateLabel.setText(Globals.GetLanguageItem("TypeLabel", "Type"));
        ticketNewTemplate.setText("");

        ticketNewUserSection.setText(Globals.GetLanguageItem("AboutUserLabel", "USER"));
        ticketNewUserLabel.setText(Globals.GetLanguageItem("UserModeLabel", "User"));
        ticketNewUser.setText("");
        
        ticketNewAddInfSection.setText(Globals.GetLanguageItem("TemplateDataSectionLabel", "INFORMATIONS"));
        ticketNewAttachSection.setText(Globals.GetLanguageItem("FilesAttachesSectionLabel", "ATTACHMENTS"));
        ticketNewFilesSection.setText(Globals.GetLanguageItem("FilesSectionLabel", "ATTACH"));
        ticketNewPhotoLabel.setText(Globals.GetLanguageItem("PhotoLabel", "Picture"));
		ticketNewPhotofilesLabel.setText(Globals.GetLanguageItem("PhotoFilesLabel", "Library picture"));
		ticketNewAudioLabel.setText(Globals.GetLanguageItem("AudioLabel", "Audio recording"));
        
        doneButton.setOnClickListener(new View.OnClickListener() {
 	        public void onClick(View view) {
 	        	Save();
 	        }
 	    });
        cancelButton.setOnClickListener(new View.OnClickListener() {
 	        public void onClick(View view) {    	
 	        	setResult(RESULT_CANCELED, intent);
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
 	        }
 	    });
        // Once the ticket is created the template is fixed, so taps are ignored.
        ticketNewTemplateRow.setOnClickListener(new View.OnClickListener() {
 	       public void onClick(View view) {
	        	if (!ticketAdded)
					SelectTemplate();
 	        }
 	    });
        // Only model "1" shows and requires the user section; Save checks the same condition
        // before accepting the form.
        if (Globals.globalModelId.equals("1")) {
        	ticketNewUserSection.setVisibility(View.VISIBLE);
        	ticketNewUserTable.setVisibility(View.VISIBLE);
        	ticketNewUserRow.setOnClickListener(new View.OnClickListener() {
     	       public void onClick(View view) {
     	    	   if (!ticketAdded)
     	    		   SelectUser();
     	        }
     	    });
        }
        else {
        	ticketNewUserSection.setVisibility(View.GONE);
        	ticketNewUserTable.setVisibility(View.GONE);
        }
        
        ticketNewPhotoRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TakePicture();
            }
        });
        ticketNewPhotofilesRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GetPicture();
            }
        });
        ticketNewAudioRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RecordAudio();
            }
        });
        
        // Starts with the empty files list; LoadAttachLvw later replaces this adapter each time
        // the list changes.
        filesAdapter = new TicketFollowUpAttachAdapter(TicketNew.this, files);
		ticketNewAttachList.setAdapter(filesAdapter);
		ListViewHelper.calculeHeightListView(ticketNewAttachList);

		addInfAdapter = new TicketAddInfAdapter(TicketNew.this, jsonAddInfs, addInfValues, false);
		ticketNewAddInfList.setAdapter(addInfAdapter);
    }
	
	private void SelectTemplate() {
		Intent intent = new Intent(TicketNew.this, TemplateSelect.class);
		
		intent.putExtra("templateId", templateId);

		startActivityForResult(intent, ACTION_TEMPLATEID);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	}

	private void SelectUser() {
		Intent intent = new Intent(TicketNew.this, SearchContact.class);
		
		startActivityForResult(intent, ACTION_USERID);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	}

	/**
	 * Asks the camera app to write its image to the tmp_take_picture.jpg URI; the
	 * ACTION_TAKEPICTURE branch later looks for a file of that name in getCacheDir() and does
	 * nothing if it is absent.
	 */
	private void TakePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.parse("content://br.com.brilabex.qualitor.localfile.write/tmp_take_picture.jpg"));
		
		startActivityForResult(intent, ACTION_TAKEPICTURE);
	}
	
	private void GetPicture() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		startActivityForResult(intent, ACTION_GETPICTURE);
	}
	
	/**
	 * The file name uses newAttCounter+1 without changing the counter; it is incremented only when
	 * the recording comes back. Example: with the counter at 2 the recorder writes
	 * tmp_ticket_new_att_3.m4a and a successful result moves the counter to 3.
	 */
	private void RecordAudio() {
    	Intent intent = new Intent(TicketNew.this, AudioRecorder.class);
    	
		String pathFileRec = "tmp_ticket_new_att_" + String.valueOf(newAttCounter+1) + ".m4a";
		File fileRec = new File(getCacheDir(), pathFileRec);
		intent.putExtra("pathFileRec", fileRec.getAbsolutePath());
		
		startActivityForResult(intent, ACTION_RECORDAUDIO);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	}
    
	/**
	 * Replaces whatever dialog the field held, so every caller first checks that progressDialog is
	 * null to keep a single dialog on screen.
	 */
	private void OpenProgressDialog(String message) {
		progressDialog = ProgressDialog.show(this,"",message);
	}
	
	/**
	 * Any exception from dismiss is swallowed, and the field is always cleared, so the next Save
	 * opens a new dialog.
	 */
	private void CloseProgressDialog() {
		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}
		catch (Exception ex) {
		}
		finally {
			progressDialog = null;
		}
	}
	
	/**
	 * Shows the message in a plain alert with one OK button that only closes it.
	 */
	public void showError(String errorStr) {
		AlertDialog alertDialog = new AlertDialog.Builder(TicketNew.this).create();
		alertDialog.setMessage(errorStr);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() { 
		    public void onClick(DialogInterface dialog, int which) { 
		    	return;
		    } 
		});
		alertDialog.show();
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i(TAG, "onActivityResult requestCode=" + requestCode + "resultCode=" + resultCode);
		
		if (requestCode == ACTION_TEMPLATEID) {
			if (resultCode == RESULT_OK) {
				if (data == null)
					return;
				
				try {
					templateId = data.getStringExtra("templateId");	    	    			    
					ticketNewTemplate.setText(data.getStringExtra("templateName"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}	
				
				// A new load starts only when none is running; picking another template during a
				// load keeps the running one.
				if (mLoadTemplateAddInfThread == null) {
					mLoadTemplateAddInfThread = new LoadTemplateAddInfThread();
					mLoadTemplateAddInfThread.loadTemplateAddInf(TicketNew.this, templateId);
				}
			}
		}
		else if (requestCode == ACTION_TAKEPICTURE) {
			if (resultCode == RESULT_OK) {
				try {
					// Stops when the camera left nothing under this name in the cache directory.
					File takePictureFile = new File(getCacheDir().getAbsolutePath() + "/tmp_take_picture.jpg");
					if (!takePictureFile.exists())
						return;
					
					// The counter rises before the copy is made, so a failed copy still uses up
					// that number.
					newAttCounter++;
					String attName = "tmp_ticket_new_att_" + String.valueOf(newAttCounter) + ".jpg";
					File attFile = new File(getCacheDir(), attName);
					
					// A leftover file with the same name is removed so createNewFile can succeed.
					if (attFile.exists())
						attFile.delete();
					
					if (attFile.createNewFile()) {
						// The stored attachment is the image reduced by
						// FileHelper.getSmallerBitmap with 400 and 400, not the full camera
						// picture.
						Bitmap bmThumbnail = FileHelper.getSmallerBitmap(takePictureFile.getAbsolutePath(), 400, 400);
						ExifInterface exif = new ExifInterface(takePictureFile.getAbsolutePath());
						// The EXIF orientation of the camera file is applied to the reduced
						// bitmap, since the pixels are written out without that tag; orientations
						// other than 90, 180 and 270 leave it unrotated.
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					
						switch (orientation) {
			                case ExifInterface.ORIENTATION_ROTATE_270:
			                	bmThumbnail = FileHelper.rotateBitmap(bmThumbnail, 270);
			                    break;
			                case ExifInterface.ORIENTATION_ROTATE_180:
			                	bmThumbnail = FileHelper.rotateBitmap(bmThumbnail, 180);
			                    break;
			                case ExifInterface.ORIENTATION_ROTATE_90:
			                	bmThumbnail = FileHelper.rotateBitmap(bmThumbnail, 90);
			                    break;
			            }
						
						FileOutputStream fos = new FileOutputStream(attFile);				
						// Written as JPEG at quality 100, then the bitmap is recycled and the
						// camera's temporary file removed.
						bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						
						bmThumbnail.recycle();
						takePictureFile.delete();
					}
					else
						return;
					
					// The attachment info screen receives path, JPEG type and the tmp name; its
					// result comes back under ACTION_ATTCLASS.
					Intent intentAttachInfo = new Intent(TicketNew.this, TicketSetFollowUpAttInfo.class);
					intentAttachInfo.putExtra("attach", attFile.getAbsolutePath());
					intentAttachInfo.putExtra("mimeType", "image/jpeg");
					intentAttachInfo.putExtra("fileName", attFile.getName());
					
					startActivityForResult(intentAttachInfo, ACTION_ATTCLASS);
					overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		else if (requestCode == ACTION_ATTCLASS) {
			if (resultCode == RESULT_OK) {
				if (data == null)
					return;
				
				// Results that point at a file no longer on disk are dropped.
				File file = new File(data.getStringExtra("attach"));
				if (!file.exists())
					return;
				
				TicketFollowUpAttachEntity attach = null;
				String fileName = data.getStringExtra("fileName");

				// Without a name from the info screen the file's own name is used.
				if (fileName == null || fileName.length() == 0)
					fileName = file.getName();
				
				// Entries are matched by name ignoring case with Locale.US; a match is updated in
				// place, which is how editing an existing attachment via onFollowUpAttachClick
				// avoids a duplicate.
				for (int i = 0; i < files.size(); i++) {
					if (!files.get(i).Name.toLowerCase(Locale.US).equals(fileName.toLowerCase(Locale.US)))
						continue;				
						
					attach = files.get(i);
					attach.MimeType = data.getStringExtra("mimeType");
					attach.Name = fileName;
					attach.Path = file.getAbsolutePath();
					attach.AttClassId = data.getStringExtra("attClassId");
					attach.AttClassName = data.getStringExtra("attClassName");
					attach.Private = data.getBooleanExtra("private", false);
					
					break;
				}
				
				// No entry had this name, so the attachment is appended to the end of files.
				if (attach == null) {
					attach = new TicketFollowUpAttachEntity();
					
					attach.MimeType = data.getStringExtra("mimeType");
					attach.Name = fileName;
					attach.Path = file.getAbsolutePath();
					attach.AttClassId = data.getStringExtra("attClassId");
					attach.AttClassName = data.getStringExtra("attClassName");
					attach.Private = data.getBooleanExtra("private", false);
					
					files.add(attach);
				}

				LoadAttachLvw();
			}
		}
		else if (requestCode == ACTION_GETPICTURE) {
			try {
				// Gallery results need a content URI in the data; anything else is ignored.
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					Uri selectedImage = data.getData();
			
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Resolves the picked image to a file path through the MediaStore DATA column.
					Cursor cursor = getContentResolver().query(selectedImage,
											filePathColumn,
											null,
											null,
											null);
					String filePath;
					try {
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}
		
					// Without a usable path the pick is dropped.
					if (filePath == null || filePath.length() == 0)
						return;
					
					// Keeps the extension including the dot; "/x/photo.png" gives ".png", while a
					// path with no dot or ending in a dot gives "".
					String ext = "";
					if (filePath.indexOf(".") > -1 && !filePath.endsWith("."))
						ext = filePath.substring(filePath.lastIndexOf("."));
					
					newAttCounter++;
					String attName = "tmp_ticket_new_att_" + String.valueOf(newAttCounter) + ext;
					
					// Only an old cache file with this name is removed; the picked image itself is
					// sent by its own path, and the tmp name is only its display name until
					// RenameAttFiles.
					File attachFile = new File(getCacheDir(), attName);
					if (attachFile.exists())
						attachFile.delete();
					
					Intent intentAttachInfo = new Intent(TicketNew.this, TicketSetFollowUpAttInfo.class);
					intentAttachInfo.putExtra("attach", filePath);

					// Types not starting with "image/" are sent as image/jpeg.
					String mimeType = FileHelper.getMimeType(filePath);
					if (!mimeType.startsWith("image/"))
						mimeType = "image/jpeg";
					
					intentAttachInfo.putExtra("mimeType", mimeType);
					intentAttachInfo.putExtra("fileName", attName);
					
					startActivityForResult(intentAttachInfo, ACTION_ATTCLASS);
					overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if (requestCode == ACTION_RECORDAUDIO) {
			if (resultCode == RESULT_OK) {
				if (data == null)
					return;
				
				try {
					String pathFileRec = data.getStringExtra("pathFileRec");
					File file = new File(pathFileRec);
					
					// A recording that produced no file is ignored; otherwise the counter catches
					// up with the number RecordAudio put in the name.
					if (file.exists()) {
						newAttCounter++;
				    	String fileName = file.getName();
						Intent attachIntent = new Intent(TicketNew.this, TicketSetFollowUpAttInfo.class);
						attachIntent.putExtra("attach", pathFileRec);

						// Types not starting with "audio/" are sent as audio/mpeg.
						String mimeType = FileHelper.getMimeType(pathFileRec);
						if (!mimeType.startsWith("audio/"))
							mimeType = "audio/mpeg";
						
						attachIntent.putExtra("mimeType", mimeType);
						attachIntent.putExtra("fileName", fileName);
						
						startActivityForResult(attachIntent, ACTION_ATTCLASS);
						overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
					}		
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		else if (requestCode == ACTION_ADDINFOPT ||
				requestCode == ACTION_ADDINFEDIT) {
			// Values are accepted only while Globals.addInfEditing is true; setTicketAddInfOK
			// clears it once the fields are sent.
			if (resultCode == RESULT_OK &&
					Globals.addInfEditing) {
				if (data == null)
					return;
				
				String addInfId = data.getStringExtra("addInfId");
				ArrayList<String> newValues = data.getStringArrayListExtra("newValues");
				
				// The returned id is a string and is parsed to match the Integer keys of
				// addInfValues; the new list replaces any earlier values.
				addInfValues.put(Integer.parseInt(addInfId), newValues);		
				ticketNewAddInfList.invalidateViews();
			}
		}
		else if (requestCode == ACTION_USERID) {
			if (resultCode == RESULT_OK) {
				if (data == null)
					return;
				
				// Both contact and customer are taken from the search result; Save accepts the
				// user when either one is set.
				contactId = data.getIntExtra("searchContactId", -1);
				customerId = data.getStringExtra("searchCustomerId");
				
				ticketNewUser.setText(data.getStringExtra("searchName"));				
			}
		}
	}

	/**
	 * Builds a new adapter over files and re-runs ListViewHelper.calculeHeightListView after each
	 * change in the attachment rows.
	 */
	private void LoadAttachLvw() {
		filesAdapter = new TicketFollowUpAttachAdapter(TicketNew.this, files);
		ticketNewAttachList.setAdapter(filesAdapter);
		filesAdapter.notifyDataSetChanged();
		ListViewHelper.calculeHeightListView(ticketNewAttachList);
	}

	private void LoadAddInfLvw() {
		addInfAdapter = new TicketAddInfAdapter(TicketNew.this, jsonAddInfs, addInfValues, false);
		ticketNewAddInfList.setAdapter(addInfAdapter);
		addInfAdapter.notifyDataSetChanged();
		ListViewHelper.calculeHeightListView(ticketNewAddInfList);
	}

	/**
	 * Persists across calls, so attachments renamed in a later StartSaveAtt continue the numbering
	 * instead of starting again at 1.
	 */
	int nextAttId = 1;
	/**
	 * Gives each attachment still named with the tmp_ prefix its final name based on the ticket's
	 * itemCode; names already converted no longer start with tmp_ and are left alone when this
	 * runs again before the next upload.
	 */
	private void RenameAttFiles() {
		for (int i = 0; i < files.size(); i++) {
			try {
				String name = files.get(i).Name;
				
				if (name.startsWith("tmp_")) {
					String ext = "";
					if (name.indexOf(".") > -1 && !name.endsWith("."))
						ext = name.substring(name.lastIndexOf("."));

					// zero-pad the attachment number to three digits
					String id = String.valueOf(nextAttId);
					while (id.length() < 3)
						id = "0" + id;
						
					// Example: with itemCode "123", nextAttId 1 and name
					// "tmp_ticket_new_att_3.jpg", the name becomes "123-Att001.jpg" and nextAttId
					// becomes 2.
					files.get(i).Name = itemCode + "-Att" + id + ext;
					nextAttId++;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		LoadAttachLvw();
	}
	
	/**
	 * Entry point of the Done button; validates the form, then starts whichever save step is still
	 * pending.
	 */
	private void Save() {
		// A request is already outstanding, so a second tap does nothing.
		if (mSetAttachmentTask != null ||
				mAddTicketByTemplateThread != null ||
				mSetTicketAddInfThread != null)
			return;
		
		// Any failed check sets it to 1 and they all show the same message; title and description
		// failures also focus the field and open the keyboard.
		int errorIndex = -1;
		
    	if (ticketNewTitle.getText().toString().trim().length() == 0) {
    		ticketNewTitle.requestFocus();
			KeyboardHelper.showKeyboard(TicketNew.this, ticketNewTitle);
    		
    		errorIndex = 1;
    	}
		else if (ticketNewDescription.getText().toString().trim().length() == 0) {
			ticketNewDescription.requestFocus();
			KeyboardHelper.showKeyboard(TicketNew.this, ticketNewDescription);
    		
    		errorIndex = 1;
		}
		else if (templateId.length() == 0) {
			errorIndex = 1;
		}
		else if (Globals.globalModelId.equals("1") && contactId == -1 && (customerId == null || customerId.length() == 0)) {
			errorIndex = 1;
		}

		if (errorIndex != -1) {
			showError(Globals.GetLanguageItem("DumbErrorLabel","DumbErrorLabel"));
			return;
		}

        if (progressDialog == null)
			OpenProgressDialog(Globals.GetLanguageItem("SendingDataLabel","Sending data"));
		
		// The step is chosen from the progress flags: create the ticket, then the additional
		// fields if the template has any, then attachments, otherwise finish. Each step's OK
		// callback starts the next one.
		if (!ticketAdded) {
	        mAddTicketByTemplateThread = new AddTicketByTemplateThread();
			mAddTicketByTemplateThread.addTicketByTemplate(TicketNew.this,
															templateId,
															ticketNewTitle.getText().toString(),
															ticketNewDescription.getText().toString(),
															contactId,
															customerId);
		}
		else if (!addInfAdded && jsonAddInfs.length() > 0) {
			SaveAddInf();
		}
		else if (files.size() > 0) {
			StartSaveAtt();
		}
		else {
			FinishSaving();
		}
	}
	
	/**
	 * Uploads the head of files; setAttachmentOK removes it and calls this again until the list is
	 * empty.
	 */
	private void StartSaveAtt() {
		if (mSetAttachmentTask != null ||
				mAddTicketByTemplateThread != null)
			return;

		// Renaming must happen before the upload so the file is sent under its itemCode-based
		// name.
		RenameAttFiles();
		
		if (progressDialog == null)
			OpenProgressDialog(Globals.GetLanguageItem("SendingDataLabel","Sending data"));
		
        mSetAttachmentTask = new SetAttachmentThread();
        // Only files.get(0) is sent per call; callers make sure the list is not empty.
        mSetAttachmentTask.setAttachment(TicketNew.this, ticketId, itemCode, files.get(0));
	}
	
	/**
	 * Sends every field of the template in one request; fields the user never filled are sent with
	 * an empty list.
	 */
	private void SaveAddInf() {
		if (mSetTicketAddInfThread != null)
			return;
		
		HashMap<Integer, ArrayList<String>> toSend = new HashMap<Integer, ArrayList<String>>();
		
		for (int i = 0; i < jsonAddInfs.length(); i++) {
			try {
				Integer addInfId = jsonAddInfs.getJSONObject(i).getInt("addInfId");

				if (addInfValues.containsKey(addInfId)) {
					toSend.put(addInfId, addInfValues.get(addInfId));
				} else {
					toSend.put(addInfId, new ArrayList<String>());
				}
			} catch (Exception ex) {
				// A definition without a readable addInfId stops the whole step before any request
				// starts.
				ex.printStackTrace();
				return;
			}
		}
		
        if (progressDialog == null)
			OpenProgressDialog(Globals.GetLanguageItem("SendingDataLabel","Sending data"));
		
        mSetTicketAddInfThread = new SetTicketAddInfThread();
		mSetTicketAddInfThread.setTicketAddInf(TicketNew.this,
				itemCode, 
				ticketId, 
				toSend);
	}
	
	/**
	 * Last step of the chain: closes the progress dialog and returns RESULT_OK to the caller.
	 */
	private void FinishSaving() {
		CloseProgressDialog();
		
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}
	
	@Override
	public void onBackPressed() {
		// Back press reports RESULT_CANCELED, like the Cancel button.
		setResult(RESULT_CANCELED,intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}

	@Override
	public void onFollowUpAttachClick(int position) {
		Intent intentAttachInfo = new Intent(TicketNew.this, TicketSetFollowUpAttInfo.class);
		intentAttachInfo.putExtra("attach", files.get(position).Path);
		intentAttachInfo.putExtra("fileName", files.get(position).Name);
		intentAttachInfo.putExtra("mimeType", files.get(position).MimeType);
		intentAttachInfo.putExtra("attClassId", files.get(position).AttClassId);
		intentAttachInfo.putExtra("attClassName", files.get(position).AttClassName);
		intentAttachInfo.putExtra("private", files.get(position).Private);
		
		startActivityForResult(intentAttachInfo, ACTION_ATTCLASS);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	}

	@Override
	public void onFollowUpAttachLongClick(final int position, View sourceMenu) {
		// Any item of the popup removes the attachment; item 0 is relabeled "Delete".
		PopupMenu popupMenu = new PopupMenu(TicketNew.this,sourceMenu);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		Menu menu = popupMenu.getMenu();
		
		menuInflater.inflate(R.menu.attach,menu);
		menu.getItem(0).setTitle("Delete");
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Uses the position captured when the menu opened.
				files.remove(position);
				LoadAttachLvw();
				
				return true;
			}
		});

		popupMenu.show();
	}	
	
	@Override
	public Context getContext() {
		return this.getApplicationContext();
	}
	
	@Override
	public void addTicketByTemplateOK(String itemCode, String ticketId) {
		mAddTicketByTemplateThread = null;
		
		this.itemCode = itemCode;
		this.ticketId = ticketId;
		ticketAdded = true;

		ticketNewTitle.setEnabled(false);
		ticketNewTitle.setTextColor(getApplicationContext().getResources().getColor(R.color.disabled_textcolor));
		ticketNewDescription.setEnabled(false);
		ticketNewDescription.setTextColor(getApplicationContext().getResources().getColor(R.color.disabled_textcolor));
		ticketNewTemplate.setTextColor(getApplicationContext().getResources().getColor(R.color.disabled_textcolor));
		ticketNewTemplateLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.disabled_textcolor));
		ticketNewUser.setTextColor(getApplicationContext().getResources().getColor(R.color.disabled_textcolor));
		ticketNewUserLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.disabled_textcolor));
		
		// addInfAdded need not be checked here since this is the first save pass after creation.
		if (jsonAddInfs.length() > 0)
			SaveAddInf();
		else if (files.size() > 0)
			StartSaveAtt();
		else
			FinishSaving();
	}

	@Override
	public void addTicketByTemplateNOK(String message) {
		mAddTicketByTemplateThread = null;
		
		CloseProgressDialog();
		showError(message);		
	}

	@Override
	public void addTicketByTemplateCanceled() {
		mAddTicketByTemplateThread = null;
		
		CloseProgressDialog();
	}

	@Override
	public void setAttachmentOK(String pendingId) {
		mSetAttachmentTask = null;
		
		if (!Globals.attDisabled) {
			Globals.attDisabled = true;
			ticketNewAttachList.invalidateViews();
			
			ticketNewPhotoLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.disabled_textcolor));
			ticketNewPhotofilesLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.disabled_textcolor));
			ticketNewAudioLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.disabled_textcolor));
		}

		// The uploaded head is dropped before continuing, so a later retry never sends it again.
		if (files.size() > 0)
			files.remove(0);

		LoadAttachLvw();
		
		if (files.size() > 0)
			StartSaveAtt();
		else
			FinishSaving();
	}

	@Override
	public void setAttachmentNOK(String attachmentId, String message) {
		mSetAttachmentTask = null;
		
		CloseProgressDialog();
		showError(message);
	}

	@Override
	public void setAttachmentCanceled(String fileName) {
		mSetAttachmentTask = null;
		
		CloseProgressDialog();
	}

	@Override
	public void setTicketAddInfOK() {
		mSetTicketAddInfThread = null;

		addInfAdded = true;
		
		Globals.addInfEditing = false;
		Globals.addInfDisabled = true;
		ticketNewAttachList.invalidateViews();
		
		if (files.size() > 0)
			StartSaveAtt();
		else
			FinishSaving();
	}

	@Override
	public void setTicketAddInfNOK(String message) {
		mSetTicketAddInfThread = null;
		CloseProgressDialog();
		showError(message);
	}

	@Override
	public void setTicketAddInfConnectionError(String errorCode) {
		mSetTicketAddInfThread = null;
		CloseProgressDialog();
		showError(errorCode);
	}

	@Override
	public void setTicketAddInfCanceled() {
		mSetTicketAddInfThread = null;
		CloseProgressDialog();
	}

	@Override
	public void onAddInfClick(String addInfIdEditing) {
		try {
			if (!Globals.addInfEditing) {
				return;
			}
			
			int count = jsonAddInfs.length();
			for (int i = 0; i < count; i++) {
				JSONObject addInfObj = jsonAddInfs.getJSONObject(i);
				// Ids are compared as strings, so the definition's addInfId is read with
				// getString.
				if (!addInfObj.getString("addInfId").equals(addInfIdEditing))
					continue;
				
				if (addInfObj.has("addInfOpt") && addInfObj.getJSONArray("addInfOpt").length() > 0) {
					Intent addInfSelectIntent = new Intent(TicketNew.this, TicketNewAddInfSelect.class);
					addInfSelectIntent.putExtra("addInfId", addInfIdEditing);
					addInfSelectIntent.putExtra("addInf", addInfObj.toString());
			    	
					startActivityForResult(addInfSelectIntent, ACTION_ADDINFOPT);
					overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
				}
				else {
					// Fields without options are split on dataType; only "Date" uses the in-place
					// picker.
					if (addInfObj.getString("dataType").equals("Date")) {
						this.addInfIdEditing = addInfIdEditing;
						DialogFragment datePickerDialogFragment = new DatePickerFragment();
						
						// The picker is preset from the definition's addInfValue, not from values
						// entered on this screen.
						if (addInfObj.has("addInfValue") && addInfObj.getJSONArray("addInfValue").length() > 0) {
							String text = addInfObj.getJSONArray("addInfValue").getJSONObject(0).getString("value");
							
							// value is formatted as dd/MM/yyyy
							if (text.length() >= 10) {
								// The value is read as dd/MM/yyyy: characters 0-1 are the day, 3-4
								// the month and 6-9 the year.
								int day = Integer.parseInt(text.substring(0, 2));
								// Calendar months start at 0, so the month is reduced by one.
								int month = Integer.parseInt(text.substring(3, 5)) - 1;
								int year = Integer.parseInt(text.substring(6, 10));
								
								((DatePickerFragment)datePickerDialogFragment).mCalendar.set(year, month, day);
							}
						}
						
						((DatePickerFragment)datePickerDialogFragment).mCaller = this;
						datePickerDialogFragment.show(getSupportFragmentManager(), "datePicker");
					}
					else {
						Intent addInfEditIntent = new Intent(TicketNew.this, TicketNewAddInfEdit.class);
						addInfEditIntent.putExtra("addInfId", addInfIdEditing);
						addInfEditIntent.putExtra("addInf", addInfObj.toString());
						// Passes the first value already entered for this field, or "" when none
						// exists.
						addInfEditIntent.putExtra("value", GetAddInfFirstValue(Integer.parseInt(addInfIdEditing)));
				    	
						startActivityForResult(addInfEditIntent, ACTION_ADDINFEDIT);
						overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
					}
				}

				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first stored value for the id, or "" when the id has no entry or an empty list.
	 */
	private String GetAddInfFirstValue(Integer addInfId) {
		if (addInfValues.containsKey(addInfId)) {
			ArrayList<String> values = addInfValues.get(addInfId);
			if (values.size() > 0)
				return values.get(0);
		}
		
		return "";
	}

	@Override
	public void loadTemplateAddInfOK(JSONArray addInfs) {
		mLoadTemplateAddInfThread = null;
		CloseProgressDialog();

		Globals.addInfEditing = true;
		jsonAddInfs = addInfs;
		addInfValues.clear();
		LoadAddInfLvw();
	}

	@Override
	public void loadTemplateAddInfNOK(String message) {
		mLoadTemplateAddInfThread = null;
		CloseProgressDialog();
		showError(message);
	}

	@Override
	public void loadTemplateAddInfCanceled() {
		mLoadTemplateAddInfThread = null;
		CloseProgressDialog();
	}

	@Override
	public void onDatePickerSelect(Calendar calendar) {
		if (Globals.addInfEditing) {
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",Locale.US);
			String newValue = format.format(calendar.getTime());

			ArrayList<String> newValues = new ArrayList<String>();
			newValues.add(newValue);
			
			addInfValues.put(Integer.parseInt(addInfIdEditing), newValues);		
			ticketNewAddInfList.invalidateViews();
		}
			
		// Cleared whether or not the value was stored, so a stray later callback has no field to
		// write to.
		addInfIdEditing = "";
	}

	@Override
	public void onSendEmail() {
	}

}
