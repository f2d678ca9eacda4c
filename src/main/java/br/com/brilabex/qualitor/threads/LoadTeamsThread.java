/*
 * Fetches the list of teams for a ticket and search string on an AsyncTask and hands it to
 * ILoadTeamsCaller. mLoadTeams guards against a second concurrent request. doInBackground sends a
 * LoadTeams request with the login hash and take count. onPostExecute clears the guard, then calls
 * loadTeamsOK with the data array on Result 1, or loadTeamsNOK with a message otherwise.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.R;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadTeamsThread {

	private static final String TAG = "LoadTeamsThread";

	private ILoadTeamsCaller caller = null;

	private LoadTeams mLoadTeams = null;

	Globals appDelegate = null;

	public void loadTeams(ILoadTeamsCaller caller, String ticketId,
			String searchStr) {
		this.caller = caller;

		Log.i(TAG, "LoadTeams");

		// A call made while a task is running is ignored, but the caller field above has already
		// been replaced.
		if (this.mLoadTeams != null) {
			return;
		}

		// The caller's context must be the Globals application object for this cast.
		this.appDelegate = (Globals) caller.getContext();

		this.mLoadTeams = new LoadTeams();
		this.mLoadTeams.execute(ticketId, searchStr); // asynchronous
	}

	private class LoadTeams extends AsyncTask<String, Void, Object[]> {

		@Override
		protected Object[] doInBackground(String... params) {
			String ticketId = params[0];
			String searchStr = params[1];

			Log.i(TAG, "LoadTeams doInBackground");

			int result = 0;

			String message;
			JSONArray teamList = null;

			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("method", "LoadTeams");
				jsonObj.put("hashLogin", Globals.globalHash);
				jsonObj.put("ticketId", ticketId);
				jsonObj.put("takeCount", Globals.globalTakeCount);
				jsonObj.put("searchStr", searchStr);

				JSONHelper j = new JSONHelper();

				JSONObject jsonResponse = j.GetJSON(jsonObj);

				if (jsonResponse != null) {
					result = jsonResponse.getInt("Result");
					message = jsonResponse.getString("Message");
					message = TextHelper.parseHtml(message);
					// On success the message is cleared and the data array is taken. On any other
					// result the parsed server message is passed to loadTeamsNOK.
					if (result == 1) {
						message = "";
						teamList = jsonResponse.getJSONArray("data");
					}

				} else {
					result = 0;
					message = caller.getContext().getString(
							R.string.login_alert_error_default_message);
				}
			} catch (Exception e) {
				// Any exception, such as a missing Result, Message or data key, gives result 0
				// with the default localized error text.
				e.printStackTrace();
				result = 0;
				message = caller.getContext().getString(
						R.string.login_alert_error_default_message);
			}

			return new Object[] { result, message, teamList };
		}

		@Override
		protected void onPostExecute(Object[] params) {
			// Cleared first so the callbacks can start another load.
			mLoadTeams = null;
			Log.i(TAG, "LoadTeams onPostExecute");

			int result = (Integer) params[0];
			String message = params[1].toString();
			JSONArray teamList = (JSONArray) params[2];

			if (result == 1) {
				caller.loadTeamsOK(teamList);
			} else {
				caller.loadTeamsNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			mLoadTeams = null;
			Log.i(TAG, "LoadTeams onCancelled");
			// No result is delivered after cancellation; the caller is only told it was cancelled.
			caller.loadTeamsCanceled();
		}

	}

}
