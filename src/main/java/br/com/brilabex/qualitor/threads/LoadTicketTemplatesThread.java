/*
 * Fetches the list of ticket templates from the server on a background thread and hands it to the
 * caller. The request JSON carries the method name and Globals.globalHash and goes through
 * JSONHelper.GetJSON; the outcome travels as a result code, a message and a data array. On success
 * the templates are saved into the Globals application object before the caller's OK callback
 * runs; other outcomes reach the NOK or cancel callbacks. The task field allows only one load at a
 * time.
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

public class LoadTicketTemplatesThread
{
	private final static String TAG = "LoadTicketTemplatesThre";
	
	Globals appDelegate = null;
	
	private ILoadTicketTemplatesCaller caller = null;
	
	private LoadTicketTemplates mLoadTicketTemplates = null;
	
	public void loadTicketTemplates(ILoadTicketTemplatesCaller pCaller)
	{
		caller = pCaller;

		Log.i(TAG, "LoadTicketTemplates");
		
		// A load still running makes this a no-op, but the caller was already replaced, so the
		// running task reports to this newest caller.
		if(mLoadTicketTemplates != null)
			return;
		
		// The caller's context must be the Globals instance or this cast throws.
		appDelegate = (Globals) caller.getContext();
		
		mLoadTicketTemplates = new LoadTicketTemplates();
		mLoadTicketTemplates.execute();
	}
	
	private class LoadTicketTemplates extends AsyncTask<Void, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(Void... params)
		{
			Log.i(TAG, "LoadTicketTemplates doInBackground");
			
			JSONArray data = null;
			// Stays 0 on a null response or any exception, which onPostExecute treats as failure.
			int result = 0;
			String resultMessage = "";
			
			try 
			{
				JSONObject json = new JSONObject();
				json.put("method", "LoadTicketTemplates");
				json.put("hashLogin", Globals.globalHash);
				
				JSONObject response = new JSONHelper().GetJSON(json);
				
				if (response != null)
				{
					result = response.getInt("Result");
					resultMessage = TextHelper.parseHtml(response.getString("Message"));

					if (result == 1)
					{
						resultMessage = "";
						data = response.getJSONArray("data");							
					}
				}
				else
				{
					resultMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				resultMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
			}

			// onPostExecute reads these by index in this order; data is null unless result is 1.
			return new Object[]{result, resultMessage, data};
		}

		@Override
		protected void onPostExecute(final Object[] results)
		{
			// Cleared first so a callback may start another load.
			mLoadTicketTemplates = null;
			
			Log.i(TAG, "LoadTicketTemplates onPostExecute");
			
			int result = (Integer)results[0];
			String resultMessage = results[1].toString();
			JSONArray data = (JSONArray)results[2];			
			
			if(result == 1)
			{				
				// Stored before notifying, so the caller can read the templates back from Globals.
				appDelegate.saveTicketTemplates(data);
				
				caller.loadTicketTemplatesOK(data);
			}
			else
				caller.loadTicketTemplatesNOK(resultMessage);
		}

		@Override
		protected void onCancelled()
		{
			mLoadTicketTemplates = null;
			Log.i(TAG, "LoadTicketTemplates onCancelled");
			caller.loadTicketTemplatesCanceled();
		}
	}

}
