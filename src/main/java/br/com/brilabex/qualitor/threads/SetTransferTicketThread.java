/*
 * Asks the server to transfer a ticket to a user and team on a background thread. On success it
 * puts the returned ticket into the locally loaded records. `setTransferTicket` starts a single
 * `AsyncTask` and ignores calls while one runs. `itemCode` is not sent to the server; it travels
 * through the task only to find which entry of `Globals.loadedRecords` to replace. The caller
 * receives `setTransferTicketOK`, `setTransferTicketNOK` with the server or connection message, or
 * `setTransferTicketCanceled`.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTransferTicketThread {
	private ISetTransferTicketCaller caller = null;
	private SetTransferTicket mSetTransferTicket = null;
	
	/** Tag for usage in the logger */
	private static final String TAG = "SetTransferTicketThread";
	
	Globals appDelegate = null;

	public SetTransferTicketThread()
	{

	}
	
	public void setTransferTicket(ISetTransferTicketCaller caller, String itemCode, String ticketId, String userId, String teamId)
	{
		this.caller = caller;
		Log.i(TAG, "SetTransferTicket");
		
		if (mSetTransferTicket != null)
			return;
		appDelegate = (Globals) caller.getContext();
		
		mSetTransferTicket = new SetTransferTicket();
		// The order of this array must match the indices read in `doInBackground`: item code,
		// ticket id, user id, team id.
		mSetTransferTicket.execute(new String[] {itemCode, ticketId, userId, teamId});		
	}
		
	  private class SetTransferTicket extends AsyncTask<String, Void, Object[]>
	  {
			@Override
		    protected Object[] doInBackground(String... params)
			{
				Log.i(TAG, "SetTransferTicket doInBackground");
				String itemCode = params[0];
				String ticketId = params[1];
				String userId = params[2];
				String teamId = params[3];
				
				boolean result = false;
				String message = "";
				JSONObject data = null;
				try
				{
					JSONHelper jsonConn = new JSONHelper();
	    			JSONObject parameters = new JSONObject();
	    		
	    			parameters.put("method", "SetTransferTicket");
	    			parameters.put("hashLogin", Globals.globalHash);
	    			parameters.put("ticketId", ticketId);
	    			parameters.put("userId", userId);
	    			parameters.put("teamId", teamId);
	    				    			
	    			JSONObject json = jsonConn.GetJSON(parameters);		    		  		
	    		    if(json != null) {	    		
	    		        int resultJson = json.getInt("Result");
	    		        // Only a `Result` of 1 counts as success; any other value is a rejection
	    		        // whose message is passed on.
	    		        result = resultJson == 1 ? true : false;		        
	    		        message = json.getString("Message");
	    		        
	    		        message = TextHelper.parseHtml(message);
	    		        Log.i(TAG, "SetTransferTicket result:" + resultJson + " message " + message);	    		        
	    		        if (result == true) {
	    		        	if (json.has("data") && json.getJSONArray("data").length() > 0) {
	    		        		data = json.getJSONArray("data").getJSONObject(0);
	    		        	}
	    		        }
	    		    } else {
	    		    	result = false;	    		    	
	    		    	
	    		    	message = appDelegate.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
	    		    }
				}
				catch (Exception ex)
				{
					// `result` is still false here, so an exception is reported through
					// `setTransferTicketNOK` with the connection-error text.
					message = appDelegate.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
					ex.printStackTrace();
				}	    	
				
				// The layout is success flag, message, item code, returned ticket or null;
				// `onPostExecute` reads it by these positions.
				return new Object[] { new Boolean(result), message, itemCode, data }; 
			}
	
			protected void onPostExecute(Object[] args) {
				mSetTransferTicket = null;
				Log.i(TAG, "SetTransferTicket onPostExecute");
				
				Boolean result = new Boolean(false);
				result = ((Boolean) args[0]).booleanValue();
				String message = ((String) args[1]).toString();
				String itemCode = ((String) args[2]).toString();
				JSONObject data = null;
				if (args[3] != null)
					data = ((JSONObject) args[3]);
				
				if (result == true) {
					if (data != null) {	
						// The first record whose `itemCode` matches is replaced and saved, and the
						// loop stops there. Records that cannot be read stay null and are skipped.
						for (int k = 0; k < Globals.loadedRecords.length(); k++) {
							JSONObject record = null;
							try {
								record = Globals.loadedRecords.getJSONObject(k);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							
							try {
								if (record != null && record.has("itemCode") && record.getString("itemCode").equals(itemCode)) {								
									Globals.loadedRecords.put(k, data);									
									SaveLoadedRecordsCacheThread.saveLoadedRecords(caller.getContext());									
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}					
					}
					
					// Success is reported even when the server returned no ticket or no local
					// record matched; in that case nothing local is changed.
					caller.setTransferTicketOK();
				}
				else {
					caller.setTransferTicketNOK(message);
				}
			}
			
			@Override
			protected void onCancelled() {
				mSetTransferTicket = null;
				Log.i(TAG, "SetTransferTicket onCancelled");
				caller.setTransferTicketCanceled();
			}
	  }

}
