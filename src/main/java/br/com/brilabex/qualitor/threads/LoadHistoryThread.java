/*
 * Fetches the history of one ticket follow-up on a background thread and reports the outcome to an
 * ILoadHistoryCaller. loadHistory starts a LoadHistory task unless one is already running. The
 * task sends the request, then returns result, message and data as a three-slot array.
 * onPostExecute picks the OK or NOK callback from that array.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.R;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONObject;

public class LoadHistoryThread {
	private static final String TAG = "LoadHistoryThread";

	private ILoadHistoryCaller caller = null;
	private LoadHistory mLoadHistory = null;
    Globals appDelegate = null;

	public void loadHistory(ILoadHistoryCaller caller, String ticketId, String flwUpId)
	{
		this.caller = caller;
		Log.i(TAG,"LoadHistory");
		// A call made while a load is running is ignored, but the caller stored above is still
		// replaced.
		if (mLoadHistory != null) {
			return;
		}
        appDelegate = (Globals) caller.getContext();
		mLoadHistory = new LoadHistory();
		mLoadHistory.execute(ticketId, flwUpId);
	}

    private class LoadHistory extends AsyncTask<String, Void, Object[]> {

		@Override
		protected Object[] doInBackground(String... params) 
		{
			String ticketId = params[0];
			String flwUpId 	= params[1];
			int result 				= 0;
			String returnMessage 	= "";
			JSONObject returnData 	= null;
			Log.i(TAG,"LoadHistory doInBackground");
			try 
			{
				JSONObject jObject = new JSONObject();
				jObject.put("method", 		"LoadHistory");
				jObject.put("hashLogin", 	Globals.globalHash);
				jObject.put("takeCount", 	Globals.globalTakeCount);
				jObject.put("ticketId", 	ticketId);
				// Both ids are sent as given, with no check for null or empty values.
				jObject.put("flwUpId", 		flwUpId);
				
				JSONHelper jHelper = new JSONHelper();
				
				JSONObject jObj = jHelper.GetJSON(jObject);
				
				if (jObj != null){
					result 			= jObj.getInt("Result");
					returnMessage 	= TextHelper.parseHtml( jObj.getString("Message") );
					// Result 1 marks success. Unlike the other loads, "data" here is read as a
					// single JSONObject, not an array.
					if (result == 1){
						returnMessage 	= "";
						returnData 		= jObj.getJSONObject("data");
					}
				}
				else{
					result 			= 0;
					returnMessage 	= caller.getContext().getString(R.string.login_alert_error_default_message);
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				returnMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
			}

			// The slots are read by index in onPostExecute: Integer result, String message, then
			// JSONObject data or null.
			Object[] returned = { result, returnMessage, returnData};
			return returned;
		}
		
		@Override
		protected void onPostExecute(final Object[] returned) 
		{
			// The field is cleared before the callbacks, so a callback can call loadHistory again.
			mLoadHistory = null;
			Log.i(TAG,"LoadHistory onPostExecute");
			int result 		= (Integer) returned[0];
			String message 	= returned[1].toString();
			JSONObject data = (JSONObject) returned[2];
			if (result == 1) {
				caller.loadHistoryOK(data);
			} else {
				caller.loadHistoryNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			mLoadHistory = null;
			Log.i(TAG,"LoadHistory onCancelled");
			caller.loadHistoryCanceled();
		}
	}
	
}
