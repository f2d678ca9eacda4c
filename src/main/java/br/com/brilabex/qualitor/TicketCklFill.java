/*
 * Loads one checklist's items, lets the user fill each one, and sends the values back for a
 * ticket. onCreate reads itemCode, ticketId and cklId from the intent and starts
 * LoadCheckListThread behind a progress dialog. loadCheckListOK turns the first returned checklist
 * into TicketCklEntity items held in checkItens and shown through TicketCklItemAdapter. A row
 * click reaches onCklItemClick, which opens TicketCklFillSelect for items with options, a
 * DatePickerFragment for Date items, or TicketCklFillEdit for any other item. Each path writes the
 * new value back into checkItens by cklItemId. Finish sends checkItens through
 * SetTicketCheckListThread, and on success the activity returns RESULT_OK.
 */
package br.com.brilabex.qualitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.DatePickerFragment;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.IDatePickerFragmentCaller;
import br.com.brilabex.qualitor.helpers.ITicketCklItemAdapterCaller;
import br.com.brilabex.qualitor.helpers.TicketCklEntity;
import br.com.brilabex.qualitor.helpers.TicketCklItemAdapter;
import br.com.brilabex.qualitor.helpers.TicketCklOptionEntity;
import br.com.brilabex.qualitor.threads.ILoadCheckListCaller;
import br.com.brilabex.qualitor.threads.ISetTicketCheckListCaller;
import br.com.brilabex.qualitor.threads.LoadCheckListThread;
import br.com.brilabex.qualitor.threads.SetTicketCheckListThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketCklFill extends FragmentActivity  implements ILoadCheckListCaller, ITicketCklItemAdapterCaller, IDatePickerFragmentCaller, ISetTicketCheckListCaller {

	private static final String TAG = "TicketCklFillActivity";
	/**
	 * Each thread reference is set while its request runs and cleared in every one of its
	 * callbacks.
	 */
	private LoadCheckListThread mLoadCheckListThread = null;
	private SetTicketCheckListThread mSetTicketCheckListThread = null;
	private Globals appDelegate = null;

	private Button doneButton;
	private Button cancelButton;
	private TextView ticketCklFillTitleBar;
	private ListView ticketCklFillListView;
	
	private Intent intent;
	private android.app.ProgressDialog progressDialog = null;	
	/**
	 * Items in display order; edits change the value of an entry here and then redraw the
	 * ListView.
	 */
	private List<TicketCklEntity> checkItens = new ArrayList<TicketCklEntity>();
	private String itemCode = "";
	private String ticketId = "";
	private String cklId = "";
	/**
	 * Id of the Date item whose picker is open; 0 means none, and it is reset after each pick.
	 */
	private int cklItemIdEditing = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		setContentView(R.layout.ticket_ckl_fill);
		appDelegate = (Globals) this.getApplicationContext();	
		
		intent = getIntent();
		doneButton = (Button) findViewById(R.id.ticket_ckl_fill_done_button);
		cancelButton = (Button) findViewById(R.id.ticket_ckl_fill_cancel_button);
		ticketCklFillTitleBar = (TextView) findViewById(R.id.ticket_ckl_fill_title_bar);
		ticketCklFillListView = (ListView) findViewById(R.id.ticket_ckl_fill_listview);
		
		// Stays blank until the loaded checklist supplies its name.
		ticketCklFillTitleBar.setText(""); 
		doneButton.setText(Globals.GetLanguageItem("DoneButtonLabel", "Finish"));
		doneButton.setOnClickListener(new View.OnClickListener() {							
	        public void onClick (View v) {
	        	// Prevents a second send while a save is still pending.
	        	if (mSetTicketCheckListThread != null)
					return;		
	        	
	        	Confirm();
	        }
	    });  
		
		cancelButton.setOnClickListener(new View.OnClickListener() {							
	        public void onClick (View v) {
	        	setResult(RESULT_CANCELED,intent);
	  			finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	        }
	    });  
		
		itemCode = intent.getStringExtra("itemCode");
		ticketId = intent.getStringExtra("ticketId");
		cklId = intent.getStringExtra("cklId");
		
		// Whichever load callback runs closes this dialog.
		OpenProgressDialog(Globals.GetLanguageItem("LoadingLabel", "Loading data..."));

		mLoadCheckListThread = new LoadCheckListThread();
		mLoadCheckListThread.loadCheckList(this, cklId);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult requestCode=" + requestCode + "resultCode=" + resultCode);
		
		// Request 1 comes from the option picker and 2 from the editor; both are read the same
		// way, through the newValue and cklItemId extras.
		if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK)
		{
			if (data == null)
				return;			
			
			String newValue = data.getStringExtra("newValue");
			// If the extra is missing, the default 0 is used, and only an item with id 0 would be
			// updated.
			int cklItemId = data.getIntExtra("cklItemId", 0);

			// The first item with a matching id takes the value; invalidateViews redraws the
			// visible rows so the new value shows.
			for (int i = 0; i < checkItens.size(); i++) 
			{
				if (checkItens.get(i).CklItemId == cklItemId)
				{
					checkItens.get(i).CklItemValue = newValue;
					ticketCklFillListView.invalidateViews();
					break;
				}
			}			
		}
	}	
	
	private void Confirm() 
	{
		OpenProgressDialog(Globals.GetLanguageItem("SendingDataLabel", "Sending data"));

		mSetTicketCheckListThread = new SetTicketCheckListThread();
		// Sends the whole list, including items left unchanged; the answer comes back through the
		// setTicketCheckList callbacks.
		mSetTicketCheckListThread.setTicketCheckList(this, itemCode, ticketId, checkItens);		
	}	
	
	private void OpenProgressDialog(String message)
	{
		progressDialog = android.app.ProgressDialog.show(TicketCklFill.this, "", message);
	}
	
	public void CloseProgressDialog()
	{
		try
		{
			// Dismiss failures are ignored, and the field is reset in finally so the next dialog
			// starts from null.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch (Exception ex) {} 
		finally
		{
	  		progressDialog = null;
		}
	}	
	
	public void showError(String Message)
	{
		AlertDialog alert = new AlertDialog.Builder(TicketCklFill.this).create();  
		alert.setMessage(Message);
	    alert.setButton("OK",  
				new DialogInterface.OnClickListener() {  
			        public void onClick(DialogInterface dialog, int which) {  
			     
			    }  
		});    
	 
		alert.show();
	}	
	
	  @Override
	  public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity.
		setResult(RESULT_CANCELED,intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	  }		
	
	@Override
	public void loadCheckListOK(JSONArray checkList)
	{
		mLoadCheckListThread = null;	
		CloseProgressDialog();					
		JSONObject checkListObject;
		
		// An empty array closes the dialog and leaves the screen blank with no message.
		if (checkList.length() > 0)
		{
			try {
				// Only the first checklist object is read.
				checkListObject = checkList.getJSONObject(0);
				
				ticketCklFillTitleBar.setText(checkListObject.getString("cklName"));
				
				// Cleared before parsing, so a JSONException midway leaves only the items read so
				// far, and no adapter is set.
				checkItens.clear();
				if(checkListObject.has("item"))
				{
					JSONArray jsonCklItens = checkListObject.getJSONArray("item");
					for (int i = 0; i < jsonCklItens.length(); i++) 
					{

						JSONObject jsonCklItem = jsonCklItens.getJSONObject(i);
						
						TicketCklEntity cklItem = new TicketCklEntity();
						// Every item carries the checklist id from the intent, parsed to an int.
						cklItem.CklId = Integer.valueOf(cklId);
						cklItem.CklItemDataType = jsonCklItem.getString("cklItemDataType");
						cklItem.CklItemDesc = jsonCklItem.getString("cklItemDesc");
						cklItem.CklItemId = jsonCklItem.getInt("cklItemId");
						cklItem.CklItemName = jsonCklItem.getString("cklItemName");
						cklItem.CklItemReq = jsonCklItem.getString("cklItemReq");
						cklItem.CklItemValue = jsonCklItem.getString("cklItemValue");
						// Always a list, possibly empty; onCklItemClick picks the option screen by
						// its size.
						cklItem.Options = new ArrayList<TicketCklOptionEntity>();
						
						if(jsonCklItem.has("cklItemOp"))
						{
							// Option ids and names are both kept, but only the names are passed to
							// the picker later.
							for (int n = 0; n < jsonCklItem.getJSONArray("cklItemOp").length() ; n++) 
							{
								JSONObject jsonCklItemOp = jsonCklItem.getJSONArray("cklItemOp").getJSONObject(n);
								TicketCklOptionEntity cklItemOp = new TicketCklOptionEntity();
								cklItemOp.CklItemOptId = jsonCklItemOp.getString("cklItemOpId");
								cklItemOp.CklItemOptName = jsonCklItemOp.getString("cklItemOpName");
								cklItem.Options.add(cklItemOp);
							}
						}
						
						checkItens.add(cklItem);
					}
				}
				
				// The adapter is built with this activity, which implements
				// ITicketCklItemAdapterCaller for the row clicks.
				TicketCklItemAdapter titemadapter = new TicketCklItemAdapter(TicketCklFill.this, checkItens);
				ticketCklFillListView.setAdapter(titemadapter);					
			} catch (JSONException e) {
				e.printStackTrace();
				// as LoadCheckListThread reports an answer it cannot read
				showError(getString(R.string.login_alert_error_default_message));
			}				
		}
	}

	@Override
	public void loadCheckListNOK(String errorMessage) 
	{
		mLoadCheckListThread = null;
		CloseProgressDialog();
		
		// An empty message closes the dialog without an alert.
		if (!"".equals(errorMessage))
			showError(errorMessage);
	}

	@Override
	public void loadCheckListCanceled() 
	{
		mLoadCheckListThread = null;
		CloseProgressDialog();
	}

	@Override
	public void onCklItemClick(String cklItemId) 
	{
		for (int i = 0; i < checkItens.size(); i++) 
		{
			TicketCklEntity cklItem = checkItens.get(i);
			// The id arrives as text, so the int id is compared in string form; for example, item
			// 42 matches "42".
			if (String.valueOf(cklItem.CklItemId).equals(cklItemId))
			{
				// Options come before data type, so an item with options opens the picker even
				// when its type is Date.
				if(cklItem.Options.size() > 0)
				{
					Intent CklFillSelect = new Intent(this, TicketCklFillSelect.class);
					ArrayList<String> aListOptions = new ArrayList<String>(); 
					for (int j = 0; j < cklItem.Options.size() ; j++) {
						aListOptions.add(cklItem.Options.get(j).CklItemOptName);
					}
					CklFillSelect.putStringArrayListExtra("options", aListOptions);
					// The current value is passed so the next screen can start from it.
					CklFillSelect.putExtra("value", cklItem.CklItemValue);
					CklFillSelect.putExtra("cklName", ticketCklFillTitleBar.getText().toString());
					CklFillSelect.putExtra("cklItemName",cklItem.CklItemName);
					CklFillSelect.putExtra("cklItemId", cklItem.CklItemId);
					startActivityForResult(CklFillSelect, 1);
					overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);

				}
				else
				{
					if (cklItem.CklItemDataType.equals("Date"))
					{
						// Remembered here because the picker reports only the date, not which item
						// it was for.
						cklItemIdEditing = cklItem.CklItemId;
						DialogFragment newFragment = new DatePickerFragment();
						// stored value is expected as dd/MM/yyyy
						if (cklItem.CklItemValue.length() >= 10)
						{
							try
							{
								// Characters 0-1 are the day, 3-4 the month and 6-9 the year; the
								// month is lowered by one because Calendar counts months from 0,
								// so month text 03 becomes 2. If parsing fails, the picker opens
								// with its own calendar value.
								int dayOfMonth = Integer.parseInt(cklItem.CklItemValue.substring(0,2));
								int monthOfYear = Integer.parseInt(cklItem.CklItemValue.substring(3,5)) - 1;
								int Year = Integer.parseInt(cklItem.CklItemValue.substring(6,10));
								((DatePickerFragment)newFragment).mCalendar.set(Year, monthOfYear, dayOfMonth);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						((DatePickerFragment)newFragment).mCaller = this; 
						// The chosen date arrives in onDatePickerSelect.
						newFragment.show(getSupportFragmentManager(), "datePicker");
					}
					else
					{
						Intent CklFillEdit = new Intent(this, TicketCklFillEdit.class);
						CklFillEdit.putExtra("type", cklItem.CklItemDataType);
						CklFillEdit.putExtra("value", cklItem.CklItemValue);
						CklFillEdit.putExtra("cklName", ticketCklFillTitleBar.getText().toString());
						CklFillEdit.putExtra("cklItemName",cklItem.CklItemName);
						CklFillEdit.putExtra("cklItemId", cklItem.CklItemId);
						// Returns through onActivityResult under request code 2, which is handled
						// the same as 1.
						startActivityForResult(CklFillEdit,2);	
						overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);						
					}
				}
				break;
			}	
		}
	}

	@Override
    public void onDatePickerSelect(Calendar newCalendar) 
	{
		// Writes the same day/month/year layout that onCklItemClick parses back; Locale.US keeps
		// the digits in ASCII form.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);	
		String newValue = dateFormatter.format(newCalendar.getTime());
		
		for (int i = 0; i < checkItens.size(); i++) 
		{
			if (checkItens.get(i).CklItemId == cklItemIdEditing)
			{
				checkItens.get(i).CklItemValue = newValue;
				ticketCklFillListView.invalidateViews();
				break;
			}
		}
		
		// Cleared so a later pick cannot update a stale item.
		cklItemIdEditing = 0;
    }	

	@Override
	public void setTicketCheckListOK() 
	{
		mSetTicketCheckListThread = null;
		CloseProgressDialog();
		// RESULT_OK is what TicketCkl waits for under request code 1 to close itself as well.
		setResult(RESULT_OK,intent);
		finish();
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	}

	@Override
	public void setTicketCheckListNOK(String errorMessage) 
	{
		mSetTicketCheckListThread = null;
		CloseProgressDialog();
		
		// On failure the screen stays open with the entered values, so Finish can be pressed
		// again.
		if (!"".equals(errorMessage))
			showError(errorMessage);		
	}

	@Override
	public void setTicketCheckListCanceled() 
	{
		mSetTicketCheckListThread = null;
		CloseProgressDialog();
	}	
	
	@Override
	public Context getContext() 
	{
		// Returns the application context, not this activity.
		return getApplicationContext();	
	}	

}
