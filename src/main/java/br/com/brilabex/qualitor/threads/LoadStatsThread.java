/*
 * Fetches record counts from the server off the UI thread and reports them to a caller. loadStats
 * starts a LoadStats task only when none is held in mLoadStats. The task sends the login hash,
 * copies newRec and overRec into Globals on success, and returns an array that onPostExecute
 * unpacks to call the OK or NOK callback.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadStatsThread {

	private static final String TAG = "LoadStatsThread";

	/**
	 * Replaced on every loadStats call, so a running task reports to the most recent caller.
	 */
	private ILoadStatsCaller caller = null;

	private LoadStats mLoadStats = null;

	Globals appDelegate = null;

	public void loadStats(ILoadStatsCaller caller) throws JSONException {
		this.caller = caller;

		Log.i(TAG, "loadStats");

		if (this.mLoadStats != null) {
			return;
		}

		this.mLoadStats = new LoadStats();
		this.mLoadStats.execute(); // asynchronous
	}

	private class LoadStats extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... param) {
			Log.i(TAG, "loadStats doInBackground");

			String message;
			// Stays 0 unless Result is read from a response, so a null response or an exception
			// before that point reports failure.
			int result = 0;

			try {
				JSONHelper j = new JSONHelper();

				JSONObject jsonObj = new JSONObject();
				JSONObject jsonData = new JSONObject();

				jsonObj.put("method", "LoadStats");
				jsonObj.put("hashLogin", Globals.globalHash);

				JSONObject jsonResponse = j.GetJSON(jsonObj);

				if (jsonResponse != null) {
					result = jsonResponse.getInt("Result");
					message = jsonResponse.getString("Message");
					message = TextHelper.parseHtml(message);
					Log.i(TAG, "LoadStats result:" + result + " message "
							+ message);
					// The Globals counts change only when Result is 1 and data exists; otherwise
					// the returned array carries their earlier values.
					if (result == 1 && jsonResponse.has("data") == true) {
						JSONObject jsonDataTemp = jsonResponse
								.getJSONObject("data");
						Globals.globalNewRec = jsonDataTemp.getInt("newRec");
						Globals.globalOverRec = jsonDataTemp.getInt("overRec");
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

			return new Object[] { (result == 1), message,
					Globals.globalNewRec, Globals.globalOverRec };
		}

		@Override
		protected void onPostExecute(Object[] params) {
			Log.i(TAG, "loadStats onPostExecute");

			// Cleared before the callbacks so that a callback can call loadStats again without
			// being turned away by the running-task check.
			mLoadStats = null;

			boolean result = (Boolean) params[0];
			String message = params[1].toString();
			int newRec = (Integer) params[2];
			int overRec = (Integer) params[3];

			if (result) {
				caller.loadStatsOK(newRec, overRec);
			} else {
				caller.loadStatsNOK(message);
			}

		}

		@Override
		protected void onCancelled() {
			Log.i(TAG, "loadStats onCancelled");
			mLoadStats = null;
			caller.loadStatsCanceled();
		}

	}

}
