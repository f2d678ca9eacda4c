/*
 * Pushes locally edited additional-info values of offline tickets to the server on a background
 * thread. `setTicketsLocalAddInf` starts one `AsyncTask` and ignores further calls while it runs.
 * That task walks `Globals.loadedRecords` and sends one `SetTicketAddInf` request per eligible
 * ticket. Each reply either replaces the record or marks the ticket with an error. The shared list
 * is saved if anything changed. `onPostExecute` then sets `Globals.synchronizedAddInf` and reports
 * either a connection error or completion to the caller.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetTicketsLocalAddInfThread {
	private ISetTicketsLocalAddInfCaller caller = null;
	private SetTicketsLocalAddInf mSetTicketsLocalAddInf = null;

	/** Tag for usage in the logger */
	private static final String TAG = "SetTicketsLocalAddInfThread";

	Globals appDelegate = null;

	public SetTicketsLocalAddInfThread() {

	}

	public void setTicketsLocalAddInf(ISetTicketsLocalAddInfCaller caller) {
		// The caller is replaced before the running-task check, so a call made while a sync is
		// running redirects that sync's callbacks to the new caller.
		this.caller = caller;
		Log.i(TAG, "setTicketsLocalAddInf");

		// Only one sync runs at a time; the field is cleared again in `onPostExecute` and
		// `onCancelled`.
		if (mSetTicketsLocalAddInf != null) {
			return;
		}
		appDelegate = (Globals) caller.getContext();

		mSetTicketsLocalAddInf = new SetTicketsLocalAddInf();
		mSetTicketsLocalAddInf.execute();
	}

	private class SetTicketsLocalAddInf extends
			AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... params) {
			Log.i(TAG, "SetTicketsLocalAddInf doInBackground");
			// `result` ends as 0 when nothing was sent, as the last server `Result` otherwise, or
			// as -1 on a connection failure.
			int result = 0;
			String message = "";
			boolean modifiedRecords = false;
			try {
				JSONHelper jsonConn = new JSONHelper();
				JSONObject parameters = null;
				if (Globals.loadedRecords != null && Globals.loadedRecords.length() > 0) {
					for (int i = 0; i < Globals.loadedRecords.length(); i++) {
						JSONObject record = Globals.loadedRecords.getJSONObject(i);
						
						if (record.has("ticket")) {
							JSONArray tickets = record.getJSONArray("ticket");
							if (tickets != null && tickets.length() > 0) {
								JSONObject ticket = tickets.getJSONObject(0);
								// A ticket is sent only if `_pendingSync` is the string "true", it
								// has no non-empty `_errorSync`, it is not the ticket in
								// `Globals.ticketIdEditing`, and it carries `addInf`. Tickets that
								// already failed are therefore not retried.
								if (ticket.has("_pendingSync") && !ticket.isNull("_pendingSync")) {
									if (ticket.getString("_pendingSync").equals("true")) {
										if (!ticket.has("_errorSync") || ticket.isNull("_errorSync") || ticket.getString("_errorSync").length() <= 0) {
											String ticketId = ticket.getString("ticketId");																						
											if (!ticketId.equals(Globals.ticketIdEditing)) {
												if (ticket.has("addInf") && !ticket.isNull("addInf")) {
													parameters = new JSONObject();
													JSONObject jsonValues = new JSONObject();
													JSONArray addInfValues = new JSONArray();
													JSONObject addInfVal = new JSONObject();

													parameters.put("method", "SetTicketAddInf");
													parameters.put("hashLogin", Globals.globalHash);
													parameters.put("ticketId", ticketId);
													parameters.put("syncOffline", 1);
													
													// Serialising and reparsing `addInf` gives the loop
													// its own array rather than the one stored on the
													// ticket.
													JSONArray addInf = new JSONArray(tickets.getJSONObject(0).getJSONArray("addInf").toString());
													
													// Only `addInfId` and `addInfValue` are copied into
													// each item; an entry lacking both is still sent as
													// an empty object.
													for (int j = 0; j < addInf.length(); j++) {
														JSONObject itemAddInf = new JSONObject();

														if (addInf.getJSONObject(j).has("addInfId"))
															itemAddInf.put("addInfId",
																	addInf.getJSONObject(j).get("addInfId"));
														if (addInf.getJSONObject(j).has("addInfValue"))
															itemAddInf.put("addInfValue",
																addInf.getJSONObject(j).get("addInfValue"));
														addInfValues.put(itemAddInf);
													}

													jsonValues.put("addInfValues", addInfValues);
													parameters.put("JsonValues", jsonValues);
													JSONObject json = jsonConn.GetJSON(parameters);
													if (json != null) {
														result = json.getInt("Result");
														message = json.getString("Message");

														message = TextHelper.parseHtml(message);
														Log.i(TAG, "SetTicketsLocalAddInf result:"
																+ result + " message " + message);
														// On success the whole entry at index i is replaced
														// by the first ticket returned in `data`. A
														// rejection or an empty `data` stores the server
														// message in `_errorSync`, which also excludes the
														// ticket from later runs.
														if (result == 1 && json.has("data") && json.getJSONArray("data").length() > 0) {
															JSONObject jsonTicket = json.getJSONArray("data").getJSONObject(0);																
															Globals.loadedRecords.put(i, jsonTicket);
														} else {															
															ticket.put("_errorSync", message);														
														}
														modifiedRecords = true;
													} else {
														result = -1;
														message = appDelegate.GetLanguageItem("ServerErrorLabel",
																"Could not connect to the server");
														// A null response aborts the remaining records, but
														// changes already made to earlier records are still
														// saved below.
														break;
													}
												}
											}										
										}
									}
								}
							}							
						}
					}
				}
			} catch (Exception ex) {
				result = -1;
				message = appDelegate.GetLanguageItem("ServerErrorLabel",
						"Could not connect to the server");
				ex.printStackTrace();
			}
			
			// Saving happens only after the loop, so one write covers all updated records,
			// including those processed before an exception.
			if (modifiedRecords) {
				try {
					appDelegate.saveLoadedRecords();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return new Object[] { new Integer(result), message, new Boolean(modifiedRecords) };
		}

		protected void onPostExecute(Object[] args) {
			mSetTicketsLocalAddInf = null;
			Log.i(TAG, "SetTicketsLocalAddInf onPostExecute");

			int result = ((Integer) args[0]).intValue();
			String message = ((String) args[1]).toString();
			boolean modifiedRecords = ((Boolean) args[2]).booleanValue();
			
			if (modifiedRecords)
				Globals.synchronizedAddInf = true;

			// Only -1 counts as an error here; server rejections are reported as finished, since
			// their messages were stored per ticket.
			if (result == -1) {
				caller.setTicketsLocalAddInfConnectionError(message);
			} else {			
				caller.setTicketsLocalAddInfFinished();
			}
		}

		@Override
		protected void onCancelled() {
			mSetTicketsLocalAddInf = null;
			Log.i(TAG, "SetTicketsLocalAddInf onCancelled");
			caller.setTicketsLocalAddInfCanceled();
		}
	}

}
