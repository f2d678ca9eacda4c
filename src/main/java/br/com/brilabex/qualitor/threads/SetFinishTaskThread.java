/*
 * Marks a task as finished on the server in the background and reports back to an
 * ISetFinishTaskCaller on the main thread. setFinishTask starts the single worker, which sends
 * only taskId along with the login hash. itemCode is carried through the result array so that
 * onPostExecute can find the local record to overwrite in Globals.loadedRecords. The cache is then
 * saved and the caller's OK, NOK or Canceled callback fires.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFinishTaskThread
{
	private static final String TAG = "SetFinishTaskThread";
	/**
	 * Overwritten by each call, including calls ignored because a request is pending.
	 */
	private ISetFinishTaskCaller caller = null;
	
	/**
	 * Guard against overlapping requests; set before execute and cleared when the task ends or is
	 * cancelled.
	 */
	private SetFinishTask mSetFinishTask = null;
	
	Globals appDelegate = null;
	
	public void setFinishTask(ISetFinishTaskCaller iCaller, String itemCode, String taskId)
	{		
		caller = iCaller;
		
		Log.i(TAG, "SetFinishTask");
		
		if (mSetFinishTask != null)
		{
			return;
		}
		
		// Must be a Globals instance; its GetLanguageItem supplies the error message when the
		// server cannot be reached.
		appDelegate = (Globals) iCaller.getContext();
		
		mSetFinishTask = new SetFinishTask();
		mSetFinishTask.execute(itemCode, taskId);
	}
	
	private class SetFinishTask extends AsyncTask<String, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(String... args) 
		{
			Log.i(TAG, "SetFinishTask doInBackground");
			
			String itemCode = args[0];
			String taskId = args[1];
						
			JSONObject records = null;
			
			String message = "";
			boolean ok = false;
			int resultValue = 0;
			
			try 
			{
				JSONHelper jhelper = new JSONHelper();
				JSONObject params = new JSONObject();
				JSONObject result = new JSONObject();
				
				params.put("method", "SetFinishTask");
				
				params.put("hashLogin", Globals.globalHash);
				params.put("taskId", taskId);
				
				result = jhelper.GetJSON(params);
				
				if (result != null)
				{
					resultValue = result.getInt("Result");
					message = result.getString("Message");
					message = TextHelper.parseHtml(message);
					
					Log.i(TAG, "SetFinishTask result:" + resultValue + " message " + message);
					
					// Only the first element of data is used; an empty or absent array leaves
					// records null, and the caller still gets OK.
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
			
			// Any failure before Result is read keeps resultValue at 0, so ok is false and the NOK
			// callback receives the localized error.
			ok = (resultValue == 1);
			
			Object[] result = new Object[] { ok, message, itemCode, records };
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final Object[] result) 
		{
			// Reset before the callbacks, so a caller may issue another finish request from within
			// them.
			mSetFinishTask = null;
			
			Log.i(TAG, "SetFinishTask onPostExecute");
			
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
					// The server's returned object replaces the first local entry with the same
					// itemCode and is persisted; unreadable entries are skipped rather than ending
					// the search.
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
				
				caller.setFinishTaskOK();
			}
			else
			{
				caller.setFinishTaskNOK(message);
			}
		}
		
		@Override
		protected void onCancelled() 
		{
			// Runs in place of onPostExecute when the task is cancelled.
			mSetFinishTask = null;
			
			Log.i(TAG, "SetFinishTask onCancelled");
			
			caller.setFinishTaskCanceled();
		}
	}
}
