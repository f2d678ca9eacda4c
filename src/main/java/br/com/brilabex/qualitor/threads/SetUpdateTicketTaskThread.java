/*
 * Sends one ticket-task update to the server on a background AsyncTask and reports the outcome to
 * an ISetUpdateTicketTaskCaller. setUpdateTicketTask starts at most one task at a time.
 * doInBackground builds the request and returns a success flag, message, item code and the first
 * returned record. onPostExecute puts that record into the shared Globals.loadedRecords, saves
 * that cache, and then calls the caller's OK or NOK callback.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetUpdateTicketTaskThread {
	private static final String TAG = SetUpdateTicketTaskThread.class.getSimpleName();

	private ISetUpdateTicketTaskCaller caller = null;
	private SetUpdateTicketTask mSetUpdateTicketTask = null;
	Globals appDelegate = null;

	public void setUpdateTicketTask(ISetUpdateTicketTaskCaller caller, String itemCode, String idTicket, JSONArray jsonValues){
		this.caller = caller;
		Log.i(TAG, "setUpdateTicketTask");
		// A call made while a task runs is dropped, but the caller field has already been
		// replaced, so the running task reports to the newest caller.
		if (mSetUpdateTicketTask != null) {
			return;
		}
		// The caller's context must be the Globals application object, or this cast throws.
		appDelegate = (Globals) caller.getContext();
		mSetUpdateTicketTask = new SetUpdateTicketTask();
		mSetUpdateTicketTask.execute(itemCode, idTicket, jsonValues);
	}
	/**
	 * Represents an asynchronous task used to update a ticket task
	 */
	private class SetUpdateTicketTask extends AsyncTask<Object, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Object... params) {
			Log.i(TAG, "SetUpdateTicketTask doInBackground");
			int result = 0;
			String message = "";
			String itemCode = params[0].toString();
			String idTicket = params[1].toString();
			JSONArray jsonValues = (JSONArray) params[2];
			JSONObject loadedRecordEntry = null;
			try {
				JSONHelper jsonHelper = new JSONHelper();
				JSONObject json = new JSONObject();
				JSONObject jsonObj = new JSONObject();
				json.put("method", "SetUpdateTicketTask");
				json.put("hashLogin", Globals.globalHash);
				json.put("ticketId", idTicket);
				json.put("JsonValues", jsonValues);
				jsonObj = jsonHelper.GetJSON(json);
				if(jsonObj != null){
					result = jsonObj.getInt("Result");
					message = TextHelper.parseHtml(jsonObj.getString("Message"));
					Log.i(TAG, "SetUpdateTicketTask result:" + result + " message "
							+ message);
					// A record is taken only when Result is 1 and data is non-empty; otherwise
					// loadedRecordEntry stays null, and a successful call leaves loadedRecords
					// unchanged.
					if (result == 1 && jsonObj.has("data"))
						if (jsonObj.getJSONArray("data").length() > 0)
								loadedRecordEntry = jsonObj.getJSONArray("data").getJSONObject(0);
				}else{
					message = Globals.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
					result = 0;
				}
			} catch (Exception e) {
				message = Globals.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
				e.printStackTrace();
			}
			// onPostExecute reads these four values back by position, so their order must stay as
			// it is.
			return new Object[] { (Boolean) (result == 1), message,  itemCode,  loadedRecordEntry};
		}

		@Override
		protected void onPostExecute(final Object[] results) {
			// Clearing the reference first lets the next setUpdateTicketTask call start a new
			// task.
			mSetUpdateTicketTask = null;
			Log.i(TAG, "SetUpdateTicketTask onPostExecute");

			Boolean success = false;
			JSONObject loadedRecordEntry = null;
			
			success = (Boolean) results[0];
			String message = results[1].toString();
			String itemCode = results[2].toString();
			if (results[3] != null)
			loadedRecordEntry = (JSONObject) results[3];

			if (success) {
				// The scan replaces only the first entry whose itemCode matches, saves the cache
				// once and stops; if nothing matches, nothing is saved, but the OK callback still
				// fires.
				for(int i = 0; i < Globals.loadedRecords.length(); i++) {
				    JSONObject jsonObj = null;
					try {
						jsonObj = Globals.loadedRecords.getJSONObject(i);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						if(jsonObj != null && loadedRecordEntry != null && jsonObj.has("itemCode")) {
							if (jsonObj.getString("itemCode").equals(itemCode))
							{
								Globals.loadedRecords.put(i, loadedRecordEntry);
								SaveLoadedRecordsCacheThread.saveLoadedRecords(SetUpdateTicketTaskThread.this.caller.getContext());
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SetUpdateTicketTaskThread.this.caller.setUpdateTicketTaskOK();
			} else {
				SetUpdateTicketTaskThread.this.caller.setUpdateTicketTaskNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task also frees the slot before the caller is told.
			mSetUpdateTicketTask = null;
			Log.i(TAG, "SetUpdateTicketTask onCancelled");
			SetUpdateTicketTaskThread.this.caller.setUpdateTicketTaskCanceled();
		}
	}
}
