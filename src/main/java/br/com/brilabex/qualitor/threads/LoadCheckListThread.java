/*
 * Fetches one checklist by code from the server on an AsyncTask and reports the outcome to an
 * ILoadCheckListCaller. loadCheckList starts a task only when none is running. doInBackground
 * builds the JSON request and packs the reply into an array. onPostExecute unpacks that array on
 * the UI thread and picks the OK or NOK callback. The task field is cleared on completion or
 * cancellation, so the next call can start a new load.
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

public class LoadCheckListThread {
	private static final String TAG = "LoadCheckListThread";
	
	/**
	 * Replaced on every call, even one ignored because a load is running, so the result goes to
	 * the latest caller.
	 */
	private ILoadCheckListCaller caller = null;
	private LoadCheckList mLoadCheckList = null;
	Globals appDelegate = null;
	
	public void loadCheckList(ILoadCheckListCaller caller, String cklCode)
	{
		this.caller = caller;
		Log.i(TAG, "LoadCheckList");
		if(this.mLoadCheckList != null)
			return;
		
		// The caller's Context must be the Globals application object, or this cast throws
		// ClassCastException.
		this.appDelegate = (Globals) caller.getContext();
		
		mLoadCheckList = new LoadCheckList();
		mLoadCheckList.execute(cklCode);
	}
	
	private class LoadCheckList extends AsyncTask<String, Void, Object[]> {
		@Override
		protected Object[] doInBackground(String... params) {			
			String cklCode = params[0];
			Log.i(TAG, "LoadCheckList doInBackground");
						
			JSONArray dataResult = null;
			// Stays 0 unless the server sends a Result code; any value other than 1 ends in the
			// NOK callback.
			int result = 0;
			String errorMessage = "";
			
			try {			
				JSONHelper jsonHelper = null;
				JSONObject sender = new JSONObject();
				
				sender.put("method", "LoadCheckList");
				sender.put("hashLogin", Globals.globalHash);
				sender.put("takeCount", Globals.globalTakeCount);
				sender.put("cklId", cklCode);
														
				jsonHelper = new JSONHelper();
				JSONObject responseObj = jsonHelper.GetJSON(sender);
				
				if(responseObj != null) {
					result = responseObj.getInt("Result");
					errorMessage = TextHelper.parseHtml(responseObj.getString("Message"));
					
					if(result == 1) {
						errorMessage = "";
						dataResult = responseObj.getJSONArray("data");
					}
				} else {
					// A null reply and any exception below both fall back to the default error
					// string from resources.
					errorMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
				}			
			} catch(Exception e) {
				e.printStackTrace();
				errorMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
			}
			
			// onPostExecute reads this array by position: Integer result, String message, and
			// JSONArray data or null.
			return new Object[] { result, errorMessage, dataResult };
		}
		
		@Override
		protected void onPostExecute(final Object[] results) {
			// Cleared before the callback, so the caller may start another load from inside it.
			mLoadCheckList = null;
			Log.i(TAG, "LoadCheckList onPostExecute");
			
			int result = (Integer) results[0];
			String errorMessage = results[1].toString();
			JSONArray dataResult = (JSONArray) results[2];
			
			if(result == 1)
				caller.loadCheckListOK(dataResult);
			else
				caller.loadCheckListNOK(errorMessage);
			
		}
		
		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute when the task is cancelled.
			mLoadCheckList = null;
			Log.i(TAG, "LoadCheckList onCancelled");
			caller.loadCheckListCanceled();
		}
	}
}
