/*
 * Sends a ticket's value lists to the server on a background AsyncTask and reports the outcome to
 * the caller on the main thread. setTicketAddInf stores the caller, takes the Globals application
 * object from the caller's context and starts the task. doInBackground builds the request JSON,
 * passes it to JSONHelper.GetJSON and returns a result code, a message, the itemCode and the first
 * "data" object. onPostExecute clears the running task, on success replaces the matching record in
 * Globals.loadedRecords and saves it, then calls one of the caller's three callbacks.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetTicketAddInfThread {
	private ISetTicketAddInfCaller caller = null;
	/**
	 * Non-null only while a task runs; this is the guard that drops overlapping calls, and it is
	 * reset in both onPostExecute and onCancelled.
	 */
	private SetTicketAddInf mSetTicketAddInf = null;

	/** Tag for usage in the logger */
	private static final String TAG = "SetTicketAddInfThread";

	/**
	 * Application object cast from the caller's context, used for localized error text and for
	 * saving the loaded records.
	 */
	Globals appDelegate = null;

	public SetTicketAddInfThread() {

	}

	public void setTicketAddInf(ISetTicketAddInfCaller caller,
			String itemCode, String ticketId,
			Map<Integer, ArrayList<String>> additionalInformation) {
		// Assigned before the guard, so a call made while a task is running still changes which
		// caller receives that task's callbacks.
		this.caller = caller;
		Log.i(TAG, "setTicketAddInf");

		if (mSetTicketAddInf != null) {
			return;
		}
		// The caller's context must be a Globals instance, or this cast throws ClassCastException.
		appDelegate = (Globals) caller.getContext();

		mSetTicketAddInf = new SetTicketAddInf();
		mSetTicketAddInf.execute(itemCode, ticketId, additionalInformation);
	}

	private class SetTicketAddInf extends AsyncTask<Object, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Object... params) {
			Log.i(TAG, "SetTicketAddInf doInBackground");
			// The params order must match the execute call: itemCode, ticketId, then the map.
			String itemCode = params[0].toString();
			String ticketId = params[1].toString();
			@SuppressWarnings("unchecked")
			Map<Integer, ArrayList<String>> additionalInformation = ((Map<Integer, ArrayList<String>>) params[2]);

			// Result codes: 1 means success, -1 means the server could not be reached, and any
			// other value is a server-side refusal.
			int result = 0;
			String message = "";
			JSONObject data = null;
			try {
				JSONHelper jsonConn = new JSONHelper();
				JSONObject parameters = new JSONObject();
				JSONObject jsonValues = new JSONObject();
				JSONArray addInfValues = new JSONArray();
				JSONObject addInfVal = new JSONObject();

				parameters.put("method", "SetTicketAddInf");
				parameters.put("hashLogin", Globals.globalHash);
				parameters.put("ticketId", ticketId);
				// Example: the map {5: ["a", "b"]} becomes addInfValues [{"addInfId": 5,
				// "addInfValue": [{"value": "a"}, {"value": "b"}]}], with entries in the map's
				// iteration order.
				Set<?> set = additionalInformation.entrySet();
				@SuppressWarnings("unchecked")
				Iterator<Entry<Integer, ArrayList<String>>> i = (Iterator<Entry<Integer, ArrayList<String>>>) set
						.iterator();
				while (i.hasNext()) {
					Map.Entry<Integer, ArrayList<String>> me = i.next();
					ArrayList<String> listAdd = me.getValue();
					Integer addInfId = me.getKey();
					JSONObject val = new JSONObject();
					val.put("addInfId", addInfId);
					JSONArray addInfValue = new JSONArray();
					for (int j = 0; j < listAdd.size(); j++) {
						JSONObject vl = new JSONObject();
						String addInfValueStr = listAdd.get(j);
						vl.put("value", addInfValueStr);
						addInfValue.put(vl);
					}
					val.put("addInfValue", addInfValue);
					addInfValues.put(val);
				}
				jsonValues.put("addInfValues", addInfValues);

				parameters.put("JsonValues", jsonValues);

				// A null response is treated the same as a connection failure.
				JSONObject json = jsonConn.GetJSON(parameters);
				if (json != null) {
					result = json.getInt("Result");
					message = json.getString("Message");

					message = TextHelper.parseHtml(message);
					Log.i(TAG, "SetTicketAddInf result:" + result + " message "
							+ message);
					if (result == 1) {
						// Only the first element of the "data" array is kept, and only when Result
						// is 1.
						if (json.has("data")
								&& json.getJSONArray("data").length() > 0) {
							data = json.getJSONArray("data").getJSONObject(0);
						}
					}
				} else {
					result = -1;
					message = appDelegate.GetLanguageItem("ServerErrorLabel",
							"Could not connect to the server");
				}
			} catch (Exception ex) {
				result = -1;
				message = appDelegate.GetLanguageItem("ServerErrorLabel",
						"Could not connect to the server");
				ex.printStackTrace();
			}

			// onPostExecute reads this array by position, so the order must stay the same.
			return new Object[] { result, message, itemCode, data };
		}

		protected void onPostExecute(Object[] args) {
			// Cleared first so that a callback can start a new request straight away.
			mSetTicketAddInf = null;
			Log.i(TAG, "SetTicketAddInf onPostExecute");

			int result = ((Integer) args[0]).intValue();
			String message = ((String) args[1]).toString();
			String itemCode = ((String) args[2]).toString();
			JSONObject data = null;
			if (args[3] != null)
				data = (JSONObject) args[3];

			if (result == 1) {
				// Linear search by itemCode; the first match is replaced by the server's object
				// and saved. If data is null or nothing matches, the list is left unchanged but
				// success is still reported.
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
							appDelegate.saveLoadedRecords();
							break;
						}
					} catch (JSONException | IOException e) {
						e.printStackTrace();
					}
				}

				caller.setTicketAddInfOK();
			} else if (result == -1) {
				caller.setTicketAddInfConnectionError(message);
			} else {
				caller.setTicketAddInfNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			mSetTicketAddInf = null;
			Log.i(TAG, "SetTicketAddInf onCancelled");
			caller.setTicketAddInfCanceled();
		}
	}

}
