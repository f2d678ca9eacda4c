/*
 * Fetches a ticket's additional info from the web service in the background and reports back to a
 * caller on the UI thread. loadTicketAddInfo starts one task at a time, and the task packs Result,
 * Message and data into a three-slot array that onPostExecute unpacks to pick the OK or NOK
 * callback.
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

public class LoadTicketAddInfoThread
{
	private final static String TAG = "LoadTicketAddInfoThread";
	
	Globals appDelegate = null;
	
	private ILoadTicketAddInfoCaller caller = null;
	
	private LoadTicketAddInfo mLoadTicketAddInfo = null;
	
	public void loadTicketAddInfo(ILoadTicketAddInfoCaller pCaller, String ticketId, String typeId, String catId)
	{
		// The caller is replaced even when a task is already running, so that running task reports
		// to the latest caller.
		caller = pCaller;

		Log.i(TAG, "loadTicketAddInfo");
		
		// A non-null task means a request is in flight, so repeat calls are dropped until
		// onPostExecute or onCancelled clears it.
		if(mLoadTicketAddInfo != null)
			return;
		
		appDelegate = (Globals) caller.getContext();
		
		mLoadTicketAddInfo = new LoadTicketAddInfo();
		mLoadTicketAddInfo.execute(ticketId, typeId, catId);
	}
	
	private class LoadTicketAddInfo extends AsyncTask<String, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(String... params)
		{
			String ticketId = params[0];
			String typeId = params[1];
			String catId = params[2];
			
			Log.i(TAG, "busca WS loadTicketAddInfo");
			
			JSONArray data = null;
			int result = 0;
			String resultMessage = "";
			
			try 
			{
				JSONObject json = new JSONObject();
				json.put("method", "loadTicketAddInfo");
				json.put("hashLogin", Globals.globalHash);
				json.put("ticketId", ticketId);
				json.put("typeId", typeId);
				json.put("catId", catId);
				
				JSONObject response = new JSONHelper().GetJSON(json);
				
				if (response != null)
				{
					result = response.getInt("Result");
					resultMessage = TextHelper.parseHtml(response.getString("Message"));

					// Only Result 1 counts as success: the message is blanked and data is read. If
					// data is missing, the exception path resets result to 0.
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
				result = 0;
			}

			// The slots are result, message and data, and data stays null unless Result was 1.
			return new Object[]{result, resultMessage, data};
		}

		@Override
		protected void onPostExecute(final Object[] results)
		{
			mLoadTicketAddInfo = null;
			
			int result = (Integer)results[0];
			String resultMessage = results[1].toString();
			JSONArray data = (JSONArray)results[2];			
			
			if(result == 1)
				caller.loadTicketAddInfoOK(data);
			else
				caller.loadTicketAddInfoNOK(resultMessage);
		}

		@Override
		protected void onCancelled()
		{
			mLoadTicketAddInfo = null;
			caller.loadTicketAddInfoCanceled();
		}
	}

}
