/*
 * Searches users for a ticket on a background thread and passes the matching list to the caller.
 * The ticket id and search text go to AsyncTask.execute and are sent with the login hash and
 * Globals.globalTakeCount through JSONHelper.GetJSON. The reply becomes a result code, a message
 * and a data array, which the UI thread turns into the caller's OK, NOK or cancel callback. Only
 * one search runs at a time; unlike the template loader, nothing is stored in Globals.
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

public class LoadUsersThread
{
	private final static String TAG = "LoadUsersThread";
	
	Globals appDelegate = null;
	
	private ILoadUsersCaller caller = null;
	
	private LoadUsers mLoadUsers = null;
	
	public void loadUsers(ILoadUsersCaller pCaller, String ticketId, String searchStr)
	{
		caller = pCaller;

		Log.i(TAG, "LoadUsers");
		
		// A search already in flight drops this request, including its new search text; the
		// running one reports to the caller just set.
		if(mLoadUsers != null)
			return;
		
		appDelegate = (Globals) caller.getContext();
		
		mLoadUsers = new LoadUsers();
		// Order matters: doInBackground reads params[0] as the ticket id and params[1] as the
		// search text.
		mLoadUsers.execute(ticketId, searchStr);
	}
	
	private class LoadUsers extends AsyncTask<String, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(String... params)
		{
			String ticketId = params[0];
			String searchStr = params[1];
			
			Log.i(TAG, "LoadUsers doInBackground");
			
			JSONArray data = null;
			// Any path other than a reply with Result 1 leaves data null and a non-empty message,
			// normally.
			int result = 0;
			String resultMessage = "";
			
			try 
			{
				JSONObject json = new JSONObject();
				json.put("method", "LoadUsers");
				json.put("hashLogin", Globals.globalHash);
				json.put("ticketId", ticketId);
				// Limits how many users the server returns, using the shared Globals value.
				json.put("takeCount", Globals.globalTakeCount);
				json.put("searchStr", searchStr);
				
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

			// Read back by index in onPostExecute; keep this order.
			return new Object[]{result, resultMessage, data};
		}

		@Override
		protected void onPostExecute(final Object[] results)
		{
			// Reset before the callbacks so they can start another search.
			mLoadUsers = null;
			
			Log.i(TAG, "LoadUsers onPostExecute");
			
			int result = (Integer)results[0];
			String resultMessage = results[1].toString();
			JSONArray data = (JSONArray)results[2];			
			
			if(result == 1)
				caller.loadUsersOK(data);
			else
				caller.loadUsersNOK(resultMessage);
		}

		@Override
		protected void onCancelled()
		{
			mLoadUsers = null;
			Log.i(TAG, "LoadUsers onCancelled");
			caller.loadUsersCanceled();
		}
	}

}
