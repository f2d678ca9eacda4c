/*
 * Posts a follow-up entry for a ticket to the server from a background AsyncTask and reports to an
 * ISetFollowUpCaller. setFollowUp passes eight strings positionally to the worker. The worker adds
 * the device position and address held in Globals at the moment it runs, then sends the request.
 * On success, onPostExecute swaps the first matching itemCode entry in Globals.loadedRecords for
 * the returned object, saves the cache, and calls setFollowUpOK; otherwise it passes the message
 * to setFollowUpNOK.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFollowUpThread
{
	private static final String TAG = "SetFollowUpThread";
	/**
	 * Reassigned on every call, so results from a pending request go to whichever caller called
	 * last.
	 */
	private ISetFollowUpCaller caller = null;
	
	/**
	 * Holds the pending task; a non-null value makes setFollowUp return without starting another
	 * request.
	 */
	private SetFollowUp mSetFollowUp = null;
	
	Globals appDelegate = null;
	
	public void setFollowUp(ISetFollowUpCaller iCaller, String itemCode, String ticketId, String followUpTypeId, 
			String description, String duration, String startDate, String endDate, String idSolution)
	{		
		caller = iCaller;
		
		Log.i(TAG, "setFollowUp");
		
		if (mSetFollowUp != null)
		{
			return;
		}
		
		// Cast requires the caller's context to be the Globals application object; this instance
		// provides the localized error text.
		appDelegate = (Globals) iCaller.getContext();
		
		mSetFollowUp = new SetFollowUp();
		// Order matters: doInBackground reads these back by index 0 to 7 in the same sequence.
		mSetFollowUp.execute(itemCode, ticketId, followUpTypeId, description, duration, startDate, endDate, idSolution);
	}
	
	private class SetFollowUp extends AsyncTask<String, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(String... args) 
		{
			Log.i(TAG, "SetFollowUp doInBackground");
			
			String itemCode = args[0];
			String ticketId = args[1];
			String followUpTypeId = args[2];
			String description = args[3];
			String duration = args[4];
			String startDate = args[5];
			String endDate = args[6];
			String idSolution = args[7];
						
			JSONObject records = null;
			
			String message = "";
			boolean ok = false;
			int resultValue = 0;
			
			try 
			{
				JSONHelper jhelper = new JSONHelper();
				JSONObject params = new JSONObject();
				JSONObject result = new JSONObject();
				
				params.put("method", "SetFollowUp");
				
				params.put("hashLogin", Globals.globalHash);
				params.put("ticketId", ticketId);
				params.put("followUpTypeId", followUpTypeId);
				params.put("description", description);
				params.put("duration", duration);
				params.put("startDate", startDate);
				params.put("endDate", endDate);
				params.put("idSolution", idSolution);
				// Location values are read from the shared Globals fields on the worker thread at
				// send time, not when setFollowUp was called.
				params.put("latitude", Globals.latitude);
				params.put("longitude", Globals.longitude);
				params.put("location", Globals.completeAddress);
				
				result = jhelper.GetJSON(params);
				
				if (result != null)
				{
					resultValue = result.getInt("Result");
					message = result.getString("Message");
					message = TextHelper.parseHtml(message);
					
					Log.i(TAG, "SetFollowUp result:" + resultValue + " message " + message);
					
					// The first object of a non-empty data array becomes the replacement record;
					// for example, Result 1 with data [] yields OK with no local update.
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
			
			// Stays false whenever GetJSON returned null or an exception was thrown before Result
			// was parsed, and the message is then the localized server error label.
			ok = (resultValue == 1);
			
			// Read back by position in onPostExecute: ok, message, itemCode, record or null.
			Object[] result = new Object[] { ok, message, itemCode, records };
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final Object[] result) 
		{
			// Cleared before any callback so the caller can immediately post another follow-up.
			mSetFollowUp = null;
			
			Log.i(TAG, "SetFollowUp onPostExecute");
			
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
					// Only the first entry with an equal itemCode is replaced, and the cache is
					// saved once for it. Unreadable entries or entries without itemCode are passed
					// over, and when no entry matches, nothing is persisted.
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
				
				caller.setFollowUpOK();
			}
			else
			{
				caller.setFollowUpNOK(message);
			}
		}
		
		@Override
		protected void onCancelled() 
		{
			// AsyncTask calls this instead of onPostExecute after cancellation, so the guard is
			// reset here too.
			mSetFollowUp = null;
			
			Log.i(TAG, "SetFollowUp onCancelled");
			
			caller.setFollowUpCanceled();
		}
	}
}
