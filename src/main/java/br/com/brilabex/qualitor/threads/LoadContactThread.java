/*
 * Runs a contact search on the server and returns the matching records to a caller on the UI
 * thread. loadContact starts a background task only when none is running. The task sends a
 * LoadContact request with the stored login hash, the global take count and the search text, then
 * packs the outcome into a three-slot array. onPostExecute or onCancelled then clears the task and
 * reports to the caller.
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

public class LoadContactThread {
	private static final String TAG = "LoadContactThread";
	private ILoadContactCaller caller = null;
	/**
	 * Non-null while a search runs. While it is set, further calls are ignored until onPostExecute
	 * or onCancelled clears it.
	 */
	private LoadContact mLoadContact = null;
    Globals appDelegate = null;

	public void loadContact(ILoadContactCaller caller, String searchStr) throws JSONException
	{
		// Set before the busy check, so a search dropped as busy still redirects the running
		// search's reply to this caller.
		this.caller = caller;
		Log.i(TAG,"LoadContact");
		if (mLoadContact != null) {
			return;
		}
        appDelegate = (Globals) caller.getContext();
		mLoadContact = new LoadContact();
		mLoadContact.execute(searchStr);
	}

    private class LoadContact extends AsyncTask<String, Void, Object[]> {

		@Override
		protected Object[] doInBackground(String... params) 
		{
			String searchStr 		= params[0];
			int result 				= 0;
			String returnMessage 	= "";
			JSONArray returnData 	= null;
			Log.i(TAG,"LoadContact doInBackground");
			try 
			{
				JSONObject jObject = new JSONObject();
				jObject.put("method", 		"LoadContact");
				// The login hash and take count come from static Globals fields and are read when
				// the task runs, not when loadContact is called.
				jObject.put("hashLogin", 	Globals.globalHash);
				jObject.put("takeCount", 	Globals.globalTakeCount);
				jObject.put("searchStr", 	searchStr);
				
				JSONHelper jHelper = new JSONHelper();
				
				JSONObject jObj = jHelper.GetJSON(jObject);
				
				if (jObj != null){
					result 			= jObj.getInt("Result");
					returnMessage 	= TextHelper.parseHtml( jObj.getString("Message") );
					// Only Result 1 yields data and an empty message; otherwise the parsed server
					// Message is passed to loadContactNOK.
					if (result == 1){
						returnMessage 	= "";
						returnData 		= jObj.getJSONArray("data");
					}
				}
				else{
					result 			= 0;
					returnMessage 	= caller.getContext().getString(R.string.login_alert_error_default_message);
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				returnMessage 	= caller.getContext().getString(R.string.login_alert_error_default_message);
			}

			// The slots are result, message and data, with data null unless Result was 1;
			// onPostExecute casts them by these positions.
			Object[] returned = { result, returnMessage, returnData};
			return returned;
		}
		
		@Override
		protected void onPostExecute(final Object[] returned) 
		{
			mLoadContact = null;
			Log.i(TAG,"LoadContact onPostExecute");
			int result 	= (Integer) returned[0];
			String message 	= returned[1].toString();
			JSONArray data 	= (JSONArray) returned[2];
			if (result == 1) {
				caller.loadContactOK(data);
			} else {
				caller.loadContactNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			// Cancellation clears the task so that a new search can start, and reports to the
			// caller without any message.
			mLoadContact = null;
			Log.i(TAG,"LoadContact onCancelled");
			caller.loadContactCanceled();
		}
	}
	
}
