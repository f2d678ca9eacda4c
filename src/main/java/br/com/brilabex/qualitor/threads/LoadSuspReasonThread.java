/*
 * Fetches the suspReason and attClass lists from the server off the UI thread and reports the
 * outcome to a caller. loadSuspReason starts a LoadSuspReason task only when none is held in
 * mLoadSuspReason. The task sends a loadReasonClass request with the login hash and stores any
 * non-empty lists into Globals. It returns an array that onPostExecute unpacks to call the OK or
 * NOK callback.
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

public class LoadSuspReasonThread {

	private static final String TAG = "LoadSuspReasonThread";

	/**
	 * Replaced on every loadSuspReason call, so a running task reports to the most recent caller.
	 */
	private ILoadSuspReasonCaller caller = null;

	private LoadSuspReason mLoadSuspReason = null;

	Globals appDelegate = null;

	public void loadSuspReason(ILoadSuspReasonCaller caller)
			throws JSONException {
		this.caller = caller;

		Log.i(TAG, "loadSuspReason");

		if (this.mLoadSuspReason != null) {
			return;
		}

		this.mLoadSuspReason = new LoadSuspReason();
		this.mLoadSuspReason.execute(); // asynchronous
	}

	private class LoadSuspReason extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... param) {
			Log.i(TAG, "LoadSuspReason doInBackground");

			String message;
			// Stays 0 unless Result is read from a response, so a null response or an exception
			// before that point reports failure.
			int result = 0;

			try {
				JSONHelper j = new JSONHelper();

				JSONObject jsonObj = new JSONObject();
				JSONObject jsonData = new JSONObject();

				jsonObj = new JSONObject();
				jsonObj.put("method", "loadReasonClass");
				jsonObj.put("hashLogin", Globals.globalHash);

				JSONObject jsonResponse = j.GetJSON(jsonObj);

				if (jsonResponse != null) {
					result = jsonResponse.getInt("Result");
					message = jsonResponse.getString("Message");
					message = TextHelper.parseHtml(message);
					Log.i(TAG, "loadReasonClass result:" + result + " message "
							+ message);
					if (result == 1 && jsonResponse.has("data") == true) {
						JSONObject jsonDataTemp = jsonResponse
								.getJSONObject("data");
						if (jsonDataTemp != null) {
							// Each list is optional inside data; a missing or empty one leaves the
							// earlier Globals value in place rather than clearing it.
							if (jsonDataTemp.has("suspReason") == true) {
								JSONArray jsonSuspReason = jsonDataTemp
										.getJSONArray("suspReason");
								if (jsonSuspReason.length() > 0) {
									Globals.suspReason = jsonSuspReason;
								}
							}
							if (jsonDataTemp.has("attClass") == true) {
								JSONArray jsonAttClass = jsonDataTemp
										.getJSONArray("attClass");
								if (jsonAttClass.length() > 0) {
									Globals.attClass = jsonAttClass;
								}
							}
						}
					}

				} else {
					result = 0;
					message = Globals.GetLanguageItem("ServerErrorLabel",
							"Could not connect to the server");
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = Globals.GetLanguageItem("ServerErrorLabel",
						"Could not connect to the server");
			}

			// The count slots hold Globals.globalNewRec and globalOverRec as they already were,
			// since this request never writes them; loadSuspReasonOK receives those values.
			return new Object[] { (result == 1), message,
					Globals.globalNewRec, Globals.globalOverRec };
		}

		@Override
		protected void onPostExecute(Object[] params) {
			Log.i(TAG, "loadReasonClass onPostExecute");

			// Cleared before the callbacks so that a callback can call loadSuspReason again
			// without being turned away.
			mLoadSuspReason = null;

			boolean result = (Boolean) params[0];
			String message = params[1].toString();
			int newRec = (Integer) params[2];
			int overRec = (Integer) params[3];

			if (result) {
				caller.loadSuspReasonOK(newRec, overRec);
			} else {
				caller.loadSuspReasonNOK(message);
			}

		}

		@Override
		protected void onCancelled() {
			Log.i(TAG, "loadSuspReason onCancelled");
			mLoadSuspReason = null;
			caller.loadSuspReasonCanceled();
		}

	}

}
