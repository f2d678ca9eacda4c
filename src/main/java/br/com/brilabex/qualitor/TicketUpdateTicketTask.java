/*
 * Shows the tasks of one ticket as a checkable list and sends their check states back through
 * SetUpdateTicketTaskThread. onCreate finds the record in Globals.loadedRecords whose itemCode
 * matches the intent extra, takes that record's first ticket, and flattens its nested task arrays
 * into taskEntities, which backs the list adapter. Row clicks flip an entity's TaskChkd between
 * "0" and "1" in that same list. Save turns the list into JSON and starts the thread. The OK, NOK
 * and canceled callbacks then close the progress dialog and either finish with RESULT_OK or show
 * the error. Cancel and back finish with RESULT_CANCELED.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.ITicketUpdateTicketTaskAdapterCaller;
import br.com.brilabex.qualitor.helpers.TicketTaskEntity;
import br.com.brilabex.qualitor.helpers.TicketUpdateTicketTaskAdapter;
import br.com.brilabex.qualitor.threads.ISetUpdateTicketTaskCaller;
import br.com.brilabex.qualitor.threads.SetUpdateTicketTaskThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketUpdateTicketTask extends Activity implements ISetUpdateTicketTaskCaller, ITicketUpdateTicketTaskAdapterCaller {
	private static final String TAG = "TicketUpdateTicketTaskActivity";
	private Globals appDelegate = null;

	private TextView ticketUpdateTicketTaskTitle;
	private TextView ticketUpdateTicketTaskTitleBar;
	private ListView ticketUpdateTicketTaskListview;
	private Button okButton;
	private Button cancelButton;
	private Intent intent;
	private JSONObject jsonItem = null;
	private JSONObject jsonTicket = null;
	/**
	 * Starts empty, so the fill loop runs zero times and the list stays empty when no record,
	 * ticket or tasks are found.
	 */
	private JSONArray jsonTasks = new JSONArray();
	/**
	 * The adapter, the row click listener and Save all share this one list, and rows map to it by
	 * position.
	 */
	private ArrayList<TicketTaskEntity> taskEntities = new ArrayList<TicketTaskEntity>();

	/**
	 * Is non-null while a send is pending, so Save ignores further Finish taps. All three thread
	 * callbacks reset it to null.
	 */
	private SetUpdateTicketTaskThread mSetUpdateTicketTaskThread = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Is set in onDestroy so that setUpdateTicketTaskNOK skips building an AlertDialog on a
	 * finished activity.
	 */
	private boolean destroyed = false;
	
	String itemCode = "";
	String ticketId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.ticket_update_ticket_task);

		appDelegate = (Globals) getApplicationContext();		
		
        okButton = (Button) findViewById(R.id.ticket_update_ticket_task_ok_button);
        cancelButton = (Button) findViewById(R.id.ticket_update_ticket_task_cancel_button);
        ticketUpdateTicketTaskTitleBar = (TextView) findViewById(R.id.ticket_update_ticket_task_title_bar);
        ticketUpdateTicketTaskTitle = (TextView) findViewById(R.id.ticket_update_ticket_task_title);
        ticketUpdateTicketTaskListview = (ListView) findViewById(R.id.ticket_update_ticket_task_listview);
        
        // Set languages
        ticketUpdateTicketTaskTitleBar.setText(appDelegate.GetLanguageItem("5007", "TASKS"));
        ticketUpdateTicketTaskTitle.setText(appDelegate.GetLanguageItem("SelectStatusLabel", "TASK STATUS SELECTION"));
        okButton.setText(appDelegate.GetLanguageItem("DoneButtonLabel", "Finish"));

		// Done listener
		okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Save();
            }
        });

		// Cancel listener		
		cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        		setResult(RESULT_CANCELED, intent);
        		finish();
    			overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
            }
        });

		// Obtain JSON
		intent = getIntent();
		itemCode = intent.getStringExtra("itemCode");
		try {
			// Does a linear search where the first match wins. A record lacking itemCode throws
			// inside the inner try, so the search still goes on to the next record.
			for (int i = 0; i < Globals.loadedRecords.length(); i++) {
				try {
					if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
						jsonItem = Globals.loadedRecords.getJSONObject(i);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (jsonItem != null) {
				// Get ticket
				if (jsonItem.has("ticket")) {
					try {
						// Only the first element of the "ticket" array is used. An empty array
						// throws here, which leaves jsonTicket null.
						jsonTicket = jsonItem.getJSONArray("ticket").getJSONObject(0);
					} catch (JSONException e) {
						jsonTicket = null;
						e.printStackTrace();
					}
				}
				if (jsonTicket != null) {
					// If ticketId is missing this throws to the outer catch before tasks are read,
					// leaving ticketId "" and jsonTasks empty.
					ticketId = jsonTicket.getString("ticketId");
					// Get ticket tasks if they exist
					if (jsonTicket.has("tasks"))
						jsonTasks = jsonTicket.getJSONArray("tasks");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Fill list view
		try {
			// Extract tasks
			for (int i = 0; i < jsonTasks.length(); i++) {
				// "tasks" is an array of arrays of groups, and each group may hold a "task" array.
				// For example, [[{"itemCode":"A","task":[t1,t2]}]] yields two entities, both with
				// ItemCode "A".
				for (int j = 0; j < jsonTasks.getJSONArray(i).length(); j++) {
					JSONObject jsonTaskGroup = jsonTasks.getJSONArray(i).getJSONObject(j);
					if (jsonTaskGroup.has("task")) {
						JSONArray jsonGroupTasks = jsonTaskGroup.getJSONArray("task");
						for (int k = 0; k < jsonGroupTasks.length(); k++) {
							JSONObject jsontask = jsonGroupTasks.getJSONObject(k);
							TicketTaskEntity taskEntity = new TicketTaskEntity();
							taskEntity.ItemCode = jsonTaskGroup.optString("itemCode");
							taskEntity.Title = jsontask.optString("title");
							taskEntity.Desc = jsontask.optString("desc");
							// A task without taskId throws to the outer catch, which ends the
							// whole fill but keeps the entities already added.
							taskEntity.TaskId = jsontask.getString("taskId");
							taskEntity.TaskChkd = jsontask.optString("taskChkd");
							// optString gives "" when the key is missing. Defaulting to "0" keeps
							// the toggle's equals check and the value sent by Save well defined.
							if (taskEntity.TaskChkd == null || taskEntity.TaskChkd.length() == 0)
								taskEntity.TaskChkd = "0";
							taskEntities.add(taskEntity);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TicketUpdateTicketTaskAdapter taskAdapter = new TicketUpdateTicketTaskAdapter(this, taskEntities);
		ticketUpdateTicketTaskListview.setAdapter(taskAdapter);

		// Click listener toggles the task check state
		ticketUpdateTicketTaskListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
				// Any value other than "1", such as "2", becomes "1" on the first click.
				// invalidateViews redraws the rows from the changed entities.
				taskEntities.get(position).TaskChkd = taskEntities.get(position).TaskChkd.equals("1") ? "0" : "1";
				ticketUpdateTicketTaskListview.invalidateViews();
			}
		});

	}
	
	private void Save() {
		try {
			// Blocks a second send while one is still pending. The field is cleared only by a
			// callback.
			if (mSetUpdateTicketTaskThread == null) {
				JSONArray tasks = new JSONArray();
				for (int i = 0; i < taskEntities.size(); i++) {
					JSONObject task = new JSONObject();
					task.put("taskId", taskEntities.get(i).TaskId);
					task.put("taskChkd", taskEntities.get(i).TaskChkd);
					tasks.put(task);
				}
				// The dialog opens before the thread is created, so a callback's
				// CloseProgressDialog can find it. When there are no tasks, an empty array is
				// sent.
				OpenProgressDialog(appDelegate.GetLanguageItem("SendingDataLabel", "Sending data"));
				mSetUpdateTicketTaskThread = new SetUpdateTicketTaskThread();
				mSetUpdateTicketTaskThread.setUpdateTicketTask(this, itemCode, ticketId, tasks);													
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void OpenProgressDialog(String message) {
		// Keeps the shown dialog in the field so that CloseProgressDialog and onDestroy can
		// dismiss it later.
		progressDialog = ProgressDialog.show(this, "", message);
	}

	@Override
	protected void onDestroy() {
		// a save still running: its dialog goes with the screen, and its error has no screen to show on
		destroyed = true;
		CloseProgressDialog();
		super.onDestroy();
	}

	private void CloseProgressDialog() {
		try {
			// Dismiss errors are swallowed and the field is nulled in finally, so repeated calls
			// from callbacks and onDestroy do no harm.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
		} finally {
			progressDialog = null;
		}
	}

	public void showError(String errorMsg) {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(errorMsg);
		// The OK button only closes the alert. The screen stays open so the user can retry Finish.
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	}

	// Set update ticket task threads
	// **********************************

	@Override
	public void setUpdateTicketTaskOK() {
		// Clearing the pending thread comes first. Then the dialog closes and the screen finishes
		// with RESULT_OK and the original intent.
		mSetUpdateTicketTaskThread = null;
		CloseProgressDialog();
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	}

	@Override
	public void setUpdateTicketTaskNOK(String errorMsg) {
		mSetUpdateTicketTaskThread = null;
		CloseProgressDialog();
		// Skips the alert once onDestroy has run, because the dialog would need a live activity
		// window.
		if (!destroyed)
			showError(errorMsg);
	}

	@Override
	public void setUpdateTicketTaskCanceled() {
		// Clears the pending state without any message, so Finish can start a new send.
		mSetUpdateTicketTaskThread = null;
		CloseProgressDialog();
	}

	@Override
	public Context getContext() {
		// Returns the application context rather than this activity.
		return getApplicationContext();
	}

	// Item description click callback
	// **********************************
	
	@Override
	public void onTicketTaskDescriptionClick(String title, String desc) {
		// This local intent shadows the field, so the result intent used by the other exits is
		// left untouched.
		Intent intent = new Intent(this, TicketUpdateTicketTaskItemDesc.class);
		intent.putExtra("title", title);
		intent.putExtra("desc", desc);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
	}
}
