/*
 * Moves a ticket through a workflow step on the server, sending ticketId, stageId, auxId and desc,
 * and reports to an ISetFlowCaller. setFlow launches one AsyncTask at a time. Its doInBackground
 * returns {ok, message, itemCode, record}, and onPostExecute uses them on the main thread. After a
 * successful call, the returned object replaces the Globals.loadedRecords entry with the same
 * itemCode and the cache is saved before setFlowOK.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFlowThread
{
	private static final String TAG = "SetFlowThread";
	/**
	 * Always the latest caller passed to setFlow, even if that call did not start a new request.
	 */
	private ISetFlowCaller caller = null;
	
	/**
	 * Single-flight guard: while non-null, further setFlow calls return without sending anything.
	 */
	private SetFlow mSetFlow = null;
	
	Globals appDelegate = null;
	
	public void setFlow(ISetFlowCaller iCaller, String itemCode, String ticketId, String stageId, String auxId, String desc)
	{		
		caller = iCaller;
		
		Log.i(TAG, "SetFlow");
		
		if (mSetFlow != null)
		{
			return;
		}
		
		// Requires the caller's context to be the Globals application; read later from the worker
		// thread for the error label.
		appDelegate = (Globals) iCaller.getContext();
		
		mSetFlow = new SetFlow();
		// The argument order here must match the indices read in doInBackground: 0 itemCode, 1
		// ticketId, 2 stageId, 3 auxId, 4 desc.
		mSetFlow.execute(itemCode, ticketId, stageId, auxId, desc);
	}
	
	private class SetFlow extends AsyncTask<String, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(String... args) 
		{
			Log.i(TAG, "SetFlow doInBackground");
			
			String itemCode = args[0];
			String ticketId = args[1];
			String stageId = args[2];
			String auxId = args[3];
			String desc = args[4];
			
			JSONObject records = null;
			
			String message = "";
			boolean ok = false;
			int resultValue = 0;
			
			try 
			{
				JSONHelper jhelper = new JSONHelper();
				JSONObject params = new JSONObject();
				JSONObject result = new JSONObject();
				
				params.put("method", "SetFlow");
				
				params.put("hashLogin", Globals.globalHash);
				params.put("ticketId", ticketId);
				params.put("stageId", stageId);
				params.put("auxId", auxId);
				params.put("desc", desc);
				
				result = jhelper.GetJSON(params);
				
				if (result != null)
				{
					resultValue = result.getInt("Result");
					message = result.getString("Message");
					message = TextHelper.parseHtml(message);
					
					Log.i(TAG, "SetFlow result:" + resultValue + " message " + message);
					
					// If Result is 1 but data is missing or empty, records stays null and only the
					// OK callback follows, with no local update.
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
			
			// True only when the server answered with Result exactly 1; a null response or a
			// thrown exception leaves 0.
			ok = (resultValue == 1);
			
			Object[] result = new Object[] { ok, message, itemCode, records };
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final Object[] result) 
		{
			// Cleared before the callbacks run, so they are free to start the next flow request.
			mSetFlow = null;
			
			Log.i(TAG, "SetFlow onPostExecute");
			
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
					// Stops at the first entry whose itemCode matches and saves the cache once. A
					// JSONException on one entry skips only that entry, and when nothing matches,
					// loadedRecords and the cache are left unchanged.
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
				
				// Called on success regardless of whether a local record was found.
				caller.setFlowOK();
			}
			else
			{
				caller.setFlowNOK(message);
			}
		}
		
		@Override
		protected void onCancelled() 
		{
			// Without this reset after cancellation, every later setFlow call would return
			// immediately.
			mSetFlow = null;
			
			Log.i(TAG, "SetFlow onCancelled");
			
			caller.setFlowCanceled();
		}
	}
}
