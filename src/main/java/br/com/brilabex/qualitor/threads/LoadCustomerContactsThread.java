/*
 * Fetches a customer's contacts from the server on a background thread and reports the outcome to
 * an ILoadCustomerContactsCaller. loadCustomerContacts stores the caller and starts a
 * LoadCustomerContacts task. doInBackground builds and sends the request, then packs the outcome
 * into a three-slot array. onPostExecute unpacks that array and calls the OK or NOK callback.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import br.com.brilabex.qualitor.R;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadCustomerContactsThread {
	private static final String TAG = "LoadContactThread";
	/**
	 * This is replaced on every call, even while a request is running, so the running request
	 * reports to the most recent caller.
	 */
	private ILoadCustomerContactsCaller caller = null;
	private LoadCustomerContacts mLoadCustomerContacts = null;
    Globals appDelegate = null;

	public void loadCustomerContacts(ILoadCustomerContactsCaller caller, String customerId, String searchStr) throws JSONException
	{
		this.caller = caller;
		Log.i(TAG,"LoadCustomerContacts");
		// A non-null task means a request is in flight, so this call is dropped rather than
		// queued.
		if (mLoadCustomerContacts != null) {
			return;
		}
        appDelegate = (Globals) caller.getContext();
		mLoadCustomerContacts = new LoadCustomerContacts();
		mLoadCustomerContacts.execute(customerId, searchStr);
	}

    private class LoadCustomerContacts extends AsyncTask<String, Void, Object[]> {

		@Override
		protected Object[] doInBackground(String... params) 
		{
			String strCustomerId 	= params[0];
			String strSearchStr 	= params[1];
			
			int result 				= 0;
			String returnMessage 	= "";
			JSONArray returnData 	= null;
			Log.i(TAG,"LoadCustomerContacts doInBackground");
			try 
			{
				JSONObject jObject = new JSONObject();
				jObject.put("method", 		"LoadCustomerContacts");
				jObject.put("hashLogin", 	Globals.globalHash);
				jObject.put("customerId", 	strCustomerId);
				jObject.put("takeCount", 	Globals.globalTakeCount);
				// TextUtils.isEmpty is true for both null and "", so the filter key is sent only
				// when there is text.
				if (!TextUtils.isEmpty(strSearchStr)){
					jObject.put("searchStr", 	strSearchStr);
				}
				
				JSONHelper jHelper = new JSONHelper();
				
				JSONObject jObj = jHelper.GetJSON(jObject);
				
				if (jObj != null){
					result 			= jObj.getInt("Result");
					returnMessage 	= TextHelper.parseHtml( jObj.getString("Message") );
					// Result 1 means success: the server message is cleared and the contacts are
					// read from "data". Any other value keeps the message for the NOK callback.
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

			// The slot order is fixed because onPostExecute reads it by index: Integer result,
			// String message, then JSONArray data or null.
			Object[] returned = { result, returnMessage, returnData};
			return returned;
		}
		
		@Override
		protected void onPostExecute(final Object[] returned) 
		{
			// The field is cleared before the callbacks run, so a callback can start a new load
			// without being dropped as busy.
			mLoadCustomerContacts = null;
			Log.i(TAG,"LoadCustomerContacts onPostExecute");
			int result 		= (Integer) returned[0];
			String message 	= returned[1].toString();
			JSONArray data 	= (JSONArray) returned[2];
			if (result == 1) {
				caller.loadCustomerContactsOK(data);
			} else {
				caller.loadCustomerContactsNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			mLoadCustomerContacts = null;
			Log.i(TAG,"LoadCustomerContacts onCancelled");
			caller.loadCustomerContactsCanceled();
		}
	}
	
}
