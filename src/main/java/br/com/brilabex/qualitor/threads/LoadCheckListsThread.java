/*
 * Requests a page of checklists matching a search string from the server on an AsyncTask and
 * reports the outcome to an ILoadCheckListsCaller. loadCheckLists starts a task only when none is
 * running. doInBackground sends the search text and lastRecord with the global hash and take
 * count, then packs the Result code, message and data array. onPostExecute runs on the UI thread
 * and picks the OK or NOK callback from that array. Clearing the task field on completion or
 * cancellation re-enables loading.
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

public class LoadCheckListsThread {
	private static final String TAG = "LoadCheckListsThread";
	
	/**
	 * Overwritten on each call, even while a load is running, so the latest caller receives the
	 * running task's result.
	 */
	private ILoadCheckListsCaller caller = null;
	private LoadCheckLists mLoadCheckLists = null;
	Globals appDelegate = null;
	
	public void loadCheckLists(ILoadCheckListsCaller caller, String strSearch, String lastRecord)
	{
		this.caller = caller;
		Log.i(TAG, "LoadCheckLists");
		if(this.mLoadCheckLists != null)
			return;
		
		// Throws ClassCastException unless the caller's Context is the Globals application object.
		this.appDelegate = (Globals) caller.getContext();
		
		mLoadCheckLists = new LoadCheckLists();
		// Argument order must match doInBackground: params[0] is the search text, params[1] the
		// last record marker.
		mLoadCheckLists.execute(strSearch, lastRecord);
	}
	
	private class LoadCheckLists extends AsyncTask<String, Void, Object[]> {
		@Override
		protected Object[] doInBackground(String... params) {			
			String strSearch = params[0];
			String lastRecord = params[1];
						
			Log.i(TAG, "LoadCheckLists doInBackground");
						
			JSONArray dataResult = null;
			int result = 0;
			String errorMessage = "";
			
			try {			
				JSONHelper jsonHelper = null;
				JSONObject sender = new JSONObject();
				
				sender.put("method", "LoadCheckLists");
				sender.put("hashLogin", Globals.globalHash);
				sender.put("takeCount", Globals.globalTakeCount);
				// Passed through unchanged; the server, not this class, decides how lastRecord
				// positions the next page.
				sender.put("lastRecord", lastRecord);
				sender.put("searchStr", strSearch);
				
				jsonHelper = new JSONHelper();
				JSONObject responseObj = jsonHelper.GetJSON(sender);
				
				if(responseObj != null) {
					result = responseObj.getInt("Result");
					errorMessage = TextHelper.parseHtml(responseObj.getString("Message"));
					
					// Only Result 1 counts as success; the server message is then dropped and the
					// data array kept.
					if(result == 1) {
						errorMessage = "";
						dataResult = responseObj.getJSONArray("data");
					}
				} else {
					// A null reply and any exception below both use the default error string from
					// resources.
					errorMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
				}			
			} catch(Exception e) {
				e.printStackTrace();
				errorMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
			}
			
			return new Object[] { result, errorMessage, dataResult };
		}
		
		@Override
		protected void onPostExecute(final Object[] results) {
			// Cleared before the callback, so the caller can immediately request the next page.
			mLoadCheckLists = null;
			Log.i(TAG, "LoadCheckLists onPostExecute");
			
			int result = (Integer) results[0];
			String errorMessage = results[1].toString();
			JSONArray dataResult = (JSONArray) results[2];
			
			if(result == 1)
				caller.loadCheckListsOK(dataResult);
			else 
				caller.loadCheckListsNOK(errorMessage);
			
		}
		
		@Override
		protected void onCancelled() {
			// Called in place of onPostExecute after cancellation.
			mLoadCheckLists = null;
			Log.i(TAG, "LoadCheckLists onCancelled");
			caller.loadCheckListsCanceled();
		}
	}

}
