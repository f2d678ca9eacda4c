/*
 * Loads the customer list for a user name, optionally filtered, on a background thread and reports
 * the outcome to an ILoadCustomersCaller. The task field acts as a busy flag, so a call made while
 * a load is in flight is ignored. The background result travels as a three-slot array to
 * onPostExecute, which chooses between the OK and NOK callbacks.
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

public class LoadCustomersThread {
	private static final String TAG = "LoadCustomersThread";
	private ILoadCustomersCaller caller = null;
	private LoadCustomers mLoadCustomers = null;
	Globals appDelegate = null;

	/**
	 * This overload passes "" as the search text, which means no filter.
	 */
	public void loadCustomers(ILoadCustomersCaller caller, String userName) throws JSONException
	{
		loadCustomers(caller, userName, "");
	}

	public void loadCustomers(ILoadCustomersCaller caller, String userName, String searchStr) throws JSONException
	{
		this.caller = caller;
		Log.i(TAG,"loadCustomers");
		// Only one load runs per instance. The caller above has already been replaced, so the
		// running load reports to the new caller.
		if (mLoadCustomers != null) {
			return;
		}
        appDelegate = (Globals) caller.getContext();
		mLoadCustomers = new LoadCustomers();
		mLoadCustomers.execute(userName, searchStr);
	}
	
    private class LoadCustomers extends AsyncTask<String, Void, Object[]> {

		@Override
		protected Object[] doInBackground(String... params) 
		{
			String userName 		= params[0];
			String searchStr 		= params[1];
			
			int result 				= 0;
			String returnMessage 	= "";
			JSONArray returnData 	= null;
			Log.i(TAG,"LoadCustomers doInBackground");
			try 
			{
				JSONObject jObject = new JSONObject();
				jObject.put("method", "LoadCustomers");
				jObject.put("userName", userName);
				
				JSONHelper jHelper = new JSONHelper();
				
				// The request body holds only the method and userName. The search text is handed
				// to GetJSON as a separate argument, not put into the object.
				JSONObject jObj = jHelper.GetJSON(jObject, searchStr);
				
				if (jObj != null){
					result 			= jObj.getInt("Result");
					returnMessage 	= TextHelper.parseHtml( jObj.getString("Message") );
					// Only Result 1 is treated as success. In that case the message is blanked and
					// the customers are taken from the "data" array.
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

			Object[] returned = { result, returnMessage, returnData};
			return returned;
		}
		
		@Override
		protected void onPostExecute(final Object[] returned) 
		{
			Log.i(TAG,"LoadCustomers onPostExecute");
			// The field is cleared before the callbacks, so a new load can start from inside one
			// of them.
			mLoadCustomers = null;
			int result 		= (Integer) returned[0];
			String message 	= returned[1].toString();
			JSONArray data 	= (JSONArray) returned[2];
			if (result == 1) {
				caller.loadCustomersOK(data);
			} else {
				caller.loadCustomersNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			Log.i(TAG,"LoadCustomers onCancelled");
			// The busy flag is also cleared on cancellation, so the instance can start another
			// load afterwards.
			mLoadCustomers = null;
			caller.loadCustomersCanceled();
		}
	}
	
}
