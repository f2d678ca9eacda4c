/*
 * Fetches the additional-information entries for a template on an AsyncTask and reports them to
 * ILoadTemplateAddInfCaller. mLoadTemplateAddInf allows only one request at a time and is cleared
 * when the task finishes or is cancelled. doInBackground sends a LoadTemplateAddInf request with
 * the login hash and template id. onPostExecute calls loadTemplateAddInfOK with the data array on
 * Result 1, or loadTemplateAddInfNOK with a message otherwise.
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

public class LoadTemplateAddInfThread {

	private static final String TAG = "LoadTemplateAddInfThread";

	private ILoadTemplateAddInfCaller caller = null;

	private LoadTemplateAddInf mLoadTemplateAddInf = null;

	Globals appDelegate = null;

	public void loadTemplateAddInf(ILoadTemplateAddInfCaller caller,
			String templateId) {
		this.caller = caller;

		Log.i(TAG, "LoadTemplateAddInf");

		// Repeated calls while a request is running are ignored.
		if (this.mLoadTemplateAddInf != null) {
			return;
		}

		// The cast requires the caller's context to be the Globals application object.
		this.appDelegate = (Globals) caller.getContext();

		this.mLoadTemplateAddInf = new LoadTemplateAddInf();
		this.mLoadTemplateAddInf.execute(templateId); // asynchronous
	}

	private class LoadTemplateAddInf extends AsyncTask<String, Void, Object[]> {

		@Override
		protected Object[] doInBackground(String... params) {
			String templateId = params[0];

			Log.i(TAG, "LoadTemplateAddInf doInBackground");

			int result = 0;

			String message;
			JSONArray additionalInf = null;

			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("method", "LoadTemplateAddInf");
				jsonObj.put("hashLogin", Globals.globalHash);
				jsonObj.put("templateId", templateId);

				JSONHelper j = new JSONHelper();

				JSONObject jsonResponse = j.GetJSON(jsonObj);

				if (jsonResponse != null) {
					result = jsonResponse.getInt("Result");
					message = jsonResponse.getString("Message");
					message = TextHelper.parseHtml(message);
					// Only Result 1 yields the data array and an empty message. Other results keep
					// the parsed server message for loadTemplateAddInfNOK.
					if (result == 1) {
						message = "";

						additionalInf = jsonResponse.getJSONArray("data");
					}

				} else {
					// A null response is reported like a failure, using the default localized
					// error string.
					result = 0;
					message = caller.getContext().getString(
							R.string.login_alert_error_default_message);
				}
			} catch (Exception e) {
				// Any exception, including a missing Result, Message or data key, ends as result 0
				// with the default error text.
				e.printStackTrace();
				result = 0;
				message = caller.getContext().getString(
						R.string.login_alert_error_default_message);
			}

			return new Object[] { result, message, additionalInf };
		}

		@Override
		protected void onPostExecute(Object[] params) {
			// Cleared before the callbacks so the caller may start a new request from them.
			mLoadTemplateAddInf = null;

			Log.i(TAG, "LoadTemplateAddInf onPostExecute");

			int result = (Integer) params[0];
			String message = params[1].toString();
			JSONArray additionalInf = (JSONArray) params[2];

			if (result == 1) {
				caller.loadTemplateAddInfOK(additionalInf);
			} else {
				caller.loadTemplateAddInfNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			mLoadTemplateAddInf = null;
			Log.i(TAG, "LoadTemplateAddInf onCancelled");
			// After cancellation the caller gets only this notification and no data.
			caller.loadTemplateAddInfCanceled();
		}

	}

}
