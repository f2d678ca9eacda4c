/*
 * Sends a ticket closure confirmation to the server on a background AsyncTask and reports the
 * outcome to an ISetConfirmClosureTicketCaller on the main thread. setConfirmClosureTicket starts
 * at most one request at a time. The worker builds the JSON request, sends it through
 * JSONHelper.GetJSON and packs the outcome into an array that onPostExecute unpacks. On success,
 * the first returned data object replaces the matching entry in the shared Globals.loadedRecords
 * array, and the cache is saved before the caller's OK callback.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetConfirmClosureTicketThread
{
	private static final String TAG = "SetConfirmClosureTicketThread";
	/**
	 * Replaced on every call, even while a request is running, so a running request reports to the
	 * most recent caller.
	 */
	private ISetConfirmClosureTicketCaller caller = null;
	
	/**
	 * Non-null from the moment a request is started until onPostExecute or onCancelled clears it;
	 * this is what blocks a second concurrent request.
	 */
	private SetConfirmClosureTicket mSetConfirmClosureTicket = null;
	
	Globals appDelegate = null;
	
	public void setConfirmClosureTicket(ISetConfirmClosureTicketCaller iCaller, String itemCode, String ticketId, String actionId, String actionDesc)
	{		
		caller = iCaller;
		
		Log.i(TAG, "SetConfirmClosureTicket");
		
		if (mSetConfirmClosureTicket != null)
		{
			return;
		}
		
		// The caller's context must be the Globals application object, or this cast throws
		// ClassCastException; it supplies localized error text on the worker thread.
		appDelegate = (Globals) iCaller.getContext();
		
		mSetConfirmClosureTicket = new SetConfirmClosureTicket();
		mSetConfirmClosureTicket.execute(itemCode, ticketId, actionId, actionDesc);
	}
	
	private class SetConfirmClosureTicket extends AsyncTask<String, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(String... args) 
		{
			Log.i(TAG, "SetConfirmClosureTicket doInBackground");
			
			String itemCode = args[0];
			String ticketId = args[1];
			String actionId = args[2];
			String actionDesc = args[3];
						
			JSONObject records = null;
			
			String message = "";
			boolean ok = false;
			int resultValue = 0;
			
			try 
			{
				JSONHelper jhelper = new JSONHelper();
				JSONObject params = new JSONObject();
				JSONObject result = new JSONObject();
				
				params.put("method", "SetConfirmClosureTicket");
				
				params.put("hashLogin", Globals.globalHash);
				params.put("ticketId", ticketId);
				params.put("actionId", actionId);
				params.put("actionDesc", actionDesc);
				
				result = jhelper.GetJSON(params);
				
				if (result != null)
				{
					resultValue = result.getInt("Result");
					message = result.getString("Message");
					message = TextHelper.parseHtml(message);
					
					Log.i(TAG, "SetConfirmClosureTicket result:" + resultValue + " message " + message);
					
					// A record is kept only from a successful response with a non-empty data
					// array. For example, Result 1 with data [{A},{B}] keeps A, while Result 1
					// with data [] leaves records null.
					if (resultValue == 1 && result.has("data") && result.getJSONArray("data").length() > 0)
					{
						records = result.getJSONArray("data").getJSONObject(0);
					}
				}
				else
				{
					message = appDelegate.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				
				message = appDelegate.GetLanguageItem("ServerErrorLabel", "Could not connect to the server");
			}			
			
			// ok depends only on resultValue, so a null response, or an exception before Result is
			// read, leaves it false with the localized server error label as message.
			ok = (resultValue == 1);
			
			// Positional layout read back by onPostExecute: [0] Boolean ok, [1] message, [2] the
			// itemCode passed in, [3] JSONObject or null.
			Object[] result = new Object[] { ok, message, itemCode, records };
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final Object[] result) 
		{
			// Cleared first, on the main thread, so the callbacks below may already start a new
			// request.
			mSetConfirmClosureTicket = null;
			
			Log.i(TAG, "SetConfirmClosureTicket onPostExecute");
			
			Boolean ok = false;
			String message = "";
			String itemCode = "";
			JSONObject records = null;
						
			ok = (Boolean) result[0];
			message = result[1].toString();
			itemCode = result[2].toString();
			
			if (result[3] != null)
				records = (JSONObject) result[3];

			if (ok)
			{
				if (records != null)
				{
					// Linear search of the shared array. Only the first entry whose itemCode
					// equals the request's itemCode is overwritten, the cache is saved once, and
					// the loop stops. Entries that cannot be read or lack itemCode are skipped;
					// with no match, nothing is replaced or saved.
					for (int i=0;i<Globals.loadedRecords.length();i++)
					{
						JSONObject record = null;
						
						try 
						{
							record = Globals.loadedRecords.getJSONObject(i);
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
						
						try 
						{
							if (record != null && record.has("itemCode"))
							{
								if (record.getString("itemCode").equals(itemCode))
								{
									//Replace the record
									
									Globals.loadedRecords.put(i, records);
									
									//Save cache
									SaveLoadedRecordsCacheThread.saveLoadedRecords(caller.getContext());
									
									break;
								}
							}
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
				}
				
				// Reached on success whether or not a record was replaced.
				caller.setConfirmClosureTicketOK();
			}
			else
			{
				caller.setConfirmClosureTicketNOK(message);
			}
		}
		
		@Override
		protected void onCancelled() 
		{
			// AsyncTask calls this instead of onPostExecute after cancellation, so the guard must
			// be reset here too.
			mSetConfirmClosureTicket = null;
			
			Log.i(TAG, "SetConfirmClosureTicket onCancelled");
			
			caller.setConfirmClosureTicketCanceled();
		}
	}
}
