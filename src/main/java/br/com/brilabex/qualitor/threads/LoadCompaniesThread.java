/*
 * Asks the server for the companies available to a user name on an AsyncTask and reports the
 * outcome to an ILoadCompaniesCaller. Both public overloads end in the three-argument
 * loadCompanies, which starts a task only when none is running. doInBackground sends only the
 * method and user name, with no login hash, passing demoCompany to JSONHelper.GetJSON. It packs
 * the Result code, message and data array, which onPostExecute reads on the UI thread to choose
 * the OK or NOK callback.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.R;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadCompaniesThread {
	private static final String TAG = "LoadCompaniesThread";
	
	/**
	 * Overwritten on each call, even one ignored because a load is running, so the latest caller
	 * gets the result.
	 */
	private ILoadCompaniesCaller caller = null;
	private LoadCompanies mLoadCompanies = null;	
	Globals appDelegate = null;
	
	public void loadCompanies(ILoadCompaniesCaller caller, String userName) throws JSONException {
		// The two-argument form passes an empty demoCompany.
		loadCompanies(caller, userName, "");
	}
	
	public void loadCompanies(ILoadCompaniesCaller caller, String userName, String demoCompany) throws JSONException {
		this.caller = caller;
		Log.i(TAG, "loadCompanies");
		if(this.mLoadCompanies != null)
			return;
		
		// Throws ClassCastException unless the caller's Context is the Globals application object.
		this.appDelegate = (Globals) caller.getContext();
		
		mLoadCompanies = new LoadCompanies();
		// params[0] is the user name and params[1] the demo company; doInBackground reads them in
		// this order.
		mLoadCompanies.execute(userName, demoCompany);
	}
	
	private class LoadCompanies extends AsyncTask<String, Void, Object[]> {
		@Override
		protected Object[] doInBackground(String... params) {			
			String userName = params[0];
			String demoCompany = params[1];
						
			Log.i(TAG, "LoadCompanies doInBackground");
						
			JSONArray dataResult = null;
			int result = 0;
			String errorMessage = "";
			
			try {			
				JSONHelper jsonHelper = null;
				JSONObject sender = new JSONObject();
				
				sender.put("method", "LoadCompanies");
				sender.put("userName", userName);
									
				jsonHelper = new JSONHelper();
				// Unlike the checklist loaders, this uses the two-argument GetJSON, which also
				// receives demoCompany.
				JSONObject responseObj = jsonHelper.GetJSON(sender, demoCompany);
				
				if(responseObj != null) {
					result = responseObj.getInt("Result");
					errorMessage = TextHelper.parseHtml(responseObj.getString("Message"));
					
					// Only Result 1 counts as success: the server message is cleared and the data
					// array returned.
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
			Log.i(TAG, "LoadCompanies onPostExecute");
			// Cleared before the callback, so the caller may start another load from within it.
			mLoadCompanies = null;
			
			int result = (Integer) results[0];
			String errorMessage = results[1].toString();
			JSONArray dataResult = (JSONArray) results[2];
						
			if(result == 1)
				caller.loadCompaniesOK(dataResult);
			else
				caller.loadCompaniesNOK(errorMessage);
			
		}
		
		@Override
		protected void onCancelled() {
			Log.i(TAG, "LoadCompanies onCancelled");
			// Runs in place of onPostExecute after cancellation.
			mLoadCompanies = null;
			caller.loadCompaniesCanceled();
		}
	}


}
