/*
 * Sends a ticket's checklist answers to the server on a background AsyncTask and reports success
 * or failure to the caller on the main thread. setTicketCheckList keeps one task at a time,
 * storing the caller and the Globals application object before it starts. doInBackground turns
 * each TicketCklEntity into a JSON object, passes the request to JSONHelper.GetJSON and returns a
 * success flag, a message, the itemCode and the first "data" object. onPostExecute clears the
 * running task, on success replaces the matching record in Globals.loadedRecords and persists it
 * through SaveLoadedRecordsCacheThread, then calls the OK or NOK callback.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;
import br.com.brilabex.qualitor.helpers.TicketCklEntity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetTicketCheckListThread {
	private ISetTicketCheckListCaller caller = null;
	/**
	 * Non-null only while a task runs; it blocks overlapping calls until onPostExecute or
	 * onCancelled resets it.
	 */
	private SetTicketCheckList mSetTicketCheckList = null;

	/** Tag for usage in the logger */
	private static final String TAG = "SetTicketCheckListThread";

	Globals appDelegate = null;

	public SetTicketCheckListThread() {

	}

	public void setTicketCheckList(ISetTicketCheckListCaller caller,
			String itemCode, String ticketId,
			List<TicketCklEntity> ticketChecklist) {
		// Set before the guard, so a call made while a task is running redirects that task's
		// callbacks to this caller.
		this.caller = caller;
		Log.i(TAG, "setTicketCheckList");

		if (mSetTicketCheckList != null) {
			return;
		}
		// Needs the caller's context to be a Globals instance; the object supplies the localized
		// error text.
		appDelegate = (Globals) caller.getContext();

		mSetTicketCheckList = new SetTicketCheckList();
		mSetTicketCheckList.execute(itemCode, ticketId, ticketChecklist);
	}

	private class SetTicketCheckList extends AsyncTask<Object, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Object... params) {
			Log.i(TAG, "SetTicketCheckList doInBackground");
			// Must match the argument order of the execute call.
			String itemCode = params[0].toString();
			String ticketId = params[1].toString();
			@SuppressWarnings("unchecked")
			List<TicketCklEntity> ticketChecklist = ((List<TicketCklEntity>) params[2]);

			boolean result = false;
			String message = "";
			JSONObject data = null;
			try {
				JSONHelper jsonConn = new JSONHelper();
				JSONObject parameters = new JSONObject();
				JSONObject jsonValues = new JSONObject();
				JSONArray checkListValuesArray = new JSONArray();
				JSONObject checkListValues = new JSONObject();

				parameters.put("method", "SetTicketCheckList");
				parameters.put("hashLogin", Globals.globalHash);
				parameters.put("ticketId", ticketId);

				// Example: an entity with CklId 3, CklItemId 7 and CklItemValue "S" becomes
				// {"cklId": 3, "cklItemId": 7, "cklItemValue": "S"}; list order is kept.
				for (int i = 0; i < ticketChecklist.size(); i++) {
					TicketCklEntity tc = ticketChecklist.get(i);
					JSONObject object = new JSONObject();
					object.put("cklId", tc.CklId);
					object.put("cklItemId", tc.CklItemId);
					object.put("cklItemValue", tc.CklItemValue);
					checkListValuesArray.put(object);
				}

				jsonValues.put("checkListValues", checkListValuesArray);
				parameters.put("JsonValues", jsonValues);

				JSONObject json = jsonConn.GetJSON(parameters);
				if (json != null) {
					int resultJson = json.getInt("Result");
					// Any code other than 1 counts as failure, so server refusals and unreachable
					// servers both end in the NOK callback.
					result = resultJson == 1 ? true : false;
					message = json.getString("Message");

					message = TextHelper.parseHtml(message);
					Log.i(TAG, "SetTicketCheckList result:" + resultJson
							+ " message " + message);
					if (result) {
						if (json.has("data")
								&& json.getJSONArray("data").length() > 0) {
							data = json.getJSONArray("data").getJSONObject(0);
						}
					}
				} else {
					result = false;

					message = appDelegate.GetLanguageItem("ServerErrorLabel",
							"Could not connect to the server");
				}
			} catch (Exception ex) {
				// result keeps its initial false, so a thrown exception, such as a missing
				// "Result" key or a null list, is reported as a failure with the localized server
				// error.
				message = appDelegate.GetLanguageItem("ServerErrorLabel",
						"Could not connect to the server");
				ex.printStackTrace();
			}

			// Read by position in onPostExecute; the first element is unboxed back to a boolean
			// there.
			return new Object[] { new Boolean(result), message, itemCode, data };
		}

		protected void onPostExecute(Object[] args) {
			mSetTicketCheckList = null;
			Log.i(TAG, "SetTicketCheckList onPostExecute");

			boolean result = ((Boolean) args[0]).booleanValue();
			String message = ((String) args[1]).toString();
			String itemCode = ((String) args[2]).toString();
			JSONObject data = null;
			if (args[3] != null)
				data = (JSONObject) args[3];

			// Records are only replaced when the server returned a data object; otherwise success
			// is reported with the list unchanged.
			if (result) {
				for (int k = 0; k < Globals.loadedRecords.length(); k++) {
					JSONObject record = null;
					try {
						record = Globals.loadedRecords.getJSONObject(k);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					try {
						if (record != null && data != null
								&& record.has("itemCode")
								&& record.getString("itemCode").equals(itemCode)) {							
							Globals.loadedRecords.put(k, data);							
							// Persistence goes through the caller's context rather than the
							// Globals object kept in appDelegate.
							SaveLoadedRecordsCacheThread.saveLoadedRecords(caller.getContext());
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				caller.setTicketCheckListOK();							
			} else {
				caller.setTicketCheckListNOK(message);				
			}
		}

		@Override
		protected void onCancelled() {
			// Cleared so a later setTicketCheckList call can start a new task.
			mSetTicketCheckList = null;
			Log.i(TAG, "SetTicketCheckList onCancelled");
			caller.setTicketCheckListCanceled();
		}
	}

}
