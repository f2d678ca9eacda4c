/*
 * Fetches the entries of one connection profile from the server and passes them to a caller on the
 * UI thread. loadConnectionProfile starts a background task only when none is running. The task
 * sends a LoadConnectionProfile request through JSONHelper and packs the outcome into a three-slot
 * array. onPostExecute or onCancelled then clears the running task and reports success, failure or
 * cancellation to the caller.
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

public class LoadConnectionProfileThread {
	private static final String TAG = "LoadConnectionProfileThread";
	private ILoadConnectionProfileCaller caller = null;
	/**
	 * Non-null while a request is in flight; cleared in onPostExecute and onCancelled so that the
	 * next call can start a new one.
	 */
	private LoadConnectionProfile mLoadConnectionProfile = null;
    Globals appDelegate = null;

    public void loadConnectionProfile(ILoadConnectionProfileCaller caller, String profileId)
	{
		// The caller is replaced before the busy check. A call made while a request runs therefore
		// starts nothing, but the running request reports to this newest caller.
		this.caller = caller;
		Log.i(TAG,"LoadConnectionProfile");
		if (mLoadConnectionProfile != null) {
			return;
		}
        appDelegate = (Globals) caller.getContext();
		mLoadConnectionProfile = new LoadConnectionProfile();
		mLoadConnectionProfile.execute(profileId);
	}

    private class LoadConnectionProfile extends AsyncTask<String, Void, Object[]> {

		@Override
		protected Object[] doInBackground(String... params) 
		{
			String profileId 		= params[0];
			int result 				= 0;
			String returnMessage 	= "";
			JSONArray returnData 	= null;
			Log.i(TAG,"LoadConnectionProfile doInBackground");
			try 
			{
				JSONObject jObject = new JSONObject();
				jObject.put("method", "LoadConnectionProfile");
				jObject.put("profileId", profileId);
				
				JSONHelper jHelper = new JSONHelper();
				
				JSONObject jObj = jHelper.GetJSON(jObject);
				
				if (jObj != null){
					// Result 1 means success. For any other value, the server's Message, passed
					// through TextHelper.parseHtml, becomes the error text.
					result 			= jObj.getInt("Result");
					returnMessage 	= TextHelper.parseHtml( jObj.getString("Message") );
					if (result == 1){
						returnMessage 	= "";
						returnData 		= jObj.getJSONArray("data");
					}
				}
				else{
					result 			= 0;
					// A null reply counts as failure and shows the app's default error message.
					returnMessage 	= caller.getContext().getString(R.string.login_alert_error_default_message);
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
				returnMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
			}

			// The slots are result, message and data, and data is null unless Result was 1;
			// onPostExecute reads them by these indices.
			Object[] returned = { result, returnMessage, returnData};
			return returned;
		}
		
		@Override
		protected void onPostExecute(final Object[] returned) 
		{
			mLoadConnectionProfile = null;
			Log.i(TAG,"LoadConnectionProfile onPostExecute");
			int result 		= (Integer) returned[0];
			String message 	= returned[1].toString();
			JSONArray data 	= (JSONArray) returned[2];
			if (result == 1) {
				caller.loadConnectionProfileOK(data);
			} else {
				caller.loadConnectionProfileNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			mLoadConnectionProfile = null;
			Log.i(TAG,"LoadConnectionProfile onCancelled");
			caller.loadConnectionProfileCanceled();
		}
	}
}
